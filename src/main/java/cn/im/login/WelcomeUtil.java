/*
 * Runs the welcome-screen login and loads the company contact data that follows it. UserLogin
 * checks the network. If there is a connection, it makes a session id, saves it, and either queues
 * a full "welcome" login request or shows the cached user at once and queues an "updateuser"
 * refresh. Responses come back through OnHttpRequestSuccess, which is registered as a listener in
 * the constructor, and are routed by their tag. Update results are split into CmdPackets, sorted
 * by command into the department, member and recent-user lists, then cached, followed by the TCP
 * login and removal of the listener. SetLoginInter must be called before UserLogin, because the
 * cached paths call JumpNextPage on that callback.
 */
package cn.im.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.im.app.MyApplication;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.data.ImsUserModel;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.util.CMTool;
import cn.im.util.CacheData;
import cn.im.util.DBMgr;
import cn.im.util.SetMgr;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeUtil implements IHttpRequest
{
	private Activity               m_activity;			
	private MyApplication          m_application;		
	private RequestQueue           m_queue;
	
	private WelcomeInter m_logInter;
	
	/**
	 * These three lists only grow as packets arrive, and nothing here clears them. CacheAllData
	 * writes whatever they hold at that moment.
	 */
	private List<ImsDepartmentData>        m_departmentList;
	private List<ImsUserModel>             m_departmentMemberList;
	private List<ImsUserModel>             m_recentUserList;
	
	private static final String TAG = "UserLoginUtil";
	
	/**
	 * CacheData is the persistent store for the user, contacts and address list. The cached login
	 * paths read from it instead of the server.
	 */
	private CacheData m_CacheData;
	
	public WelcomeUtil(Activity activity)
	{
		m_activity = activity;
		m_departmentList = new ArrayList<ImsDepartmentData>();
		m_departmentMemberList = new ArrayList<ImsUserModel>();
		m_recentUserList = new ArrayList<ImsUserModel>();
		m_application = (MyApplication)m_activity.getApplication();
		m_queue = m_application.getmRequestQueue();
		m_CacheData = new CacheData(activity);
		// Registering makes this object the receiver of HTTP responses. RemovePacketNotify undoes
		// it once an update has been processed.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
	}
	
	public void UserLogin(String strUserName , String strPassword)
	{
		///判断网络情况
		if(!CMTool.CheckNetwork(m_activity))
		{
		    Log.d(TAG, "网络不可用");
            UserNotOnline();
		}
		else
		{
		    Log.d(TAG, "网络可用");
            // A random UUID is 36 characters; removing its four dashes leaves 32 hex characters.
            // The value is saved under "config" so that TcpConnect can read the same session id
            // later.
            String strUUID = UUID.randomUUID().toString();
            if(strUUID != null && !strUUID.equals("")){
                strUUID = strUUID.replace("-", "");
            }
            SetMgr.PutString("config", strUUID); 
			UserOnLine(strUserName, strPassword, strUUID);
		}
	}
	
    /**
     * This works offline, so it continues only when saved credentials exist. Without them nothing
     * happens and JumpNextPage is not called.
     */
    public void UserNotOnline()
	{
		///判断是否有上次登录的账号
		boolean isNotFirstLogin = IsNotFirstLogin();
		if(isNotFirstLogin)
		{
			UserOutlineNotFirstLogin();
		}
	}
	
	private void UserOnLine(String strUsername, String strUserpwd, String ssid)
	{
	    ///判断是当前用户是不是刚退出，再登录
	    boolean isNotFirstLogin = IsNotFirstLogin();
	    // IsNotFirstLogin is true when saved credentials exist. In that case the cached user is shown
	    // at once and refreshed in the background. Otherwise a full login request is sent.
	    if(isNotFirstLogin)
	    {
	    ///刚退出
	        UserOnlineNotFirstLogin(strUsername,strUserpwd,ssid);
	    }
	    else
	    {
	    ///不是刚退出
	        UserOnlineFirstLogin(strUsername,strUserpwd,ssid);
	    }
	}
	
	/**
	 * 用户退出后，重新登录
	 */
	private void UserOnlineFirstLogin(String strUsername,String strUserpwd,String ssid)
	{
	    // The "welcome" tag sends the response to the Welcome activity, and it lets ClearCacheData
	    // cancel the request.
	    JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.UserLogin(strUsername, strUserpwd ,ssid);
        jsonArrayRequest.setTag("welcome");
        m_queue.add(jsonArrayRequest);
	}
	
	/**
	 * 用户保持登录状态
	 */
    private void UserOnlineNotFirstLogin(String strUsername,String strUserpwd,String ssid)
    {
        ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
        // The local user is set before JumpNextPage so the next page already has it. The server
        // refresh is queued after the page change.
        m_application.m_IMCImpl.SetLocalUserModel(imsUserModel);
        m_logInter.JumpNextPage();
        UpdateUserData(strUsername,strUserpwd,ssid);
        List<ImsUserModel> tmpList = m_CacheData.GetAddressList();
        
        // The cached address list replaces the contents of the shared list in place, so anyone
        // holding that list sees the change. The step is skipped if either list is null.
        if(m_application.m_IMCImpl.getUserModelList() != null && tmpList != null){
            m_application.m_IMCImpl.getUserModelList().clear();
            m_application.m_IMCImpl.getUserModelList().addAll(tmpList);
        }
    }
    
    public void TcpConnect(){
        // This reads the session id saved by UserLogin, or gets an empty string if none was saved.
        String ssid = SetMgr.GetString("config", "");
        m_application.Login(ssid, GetVerName(m_activity));
    }
    
    public String GetVerName(Context context){
        String verName = "";
        try {
           // If the package is not found, the exception is ignored and the empty version name is
           // returned.
           PackageInfo packageInfo = context.getPackageManager().getPackageInfo("cn.zh", 0);
           verName = packageInfo.versionName;
           
        } catch (PackageManager.NameNotFoundException e) {
           
        }
        return verName;
    }
    
    private void UpdateUserData(String strUserName,String strPassword,String ssid){
        ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
        // Without a cached user no request is queued, so from this path OnUpdateUser does not run
        // and neither the TCP login nor the listener removal happens.
        if(imsUserModel != null){
    	    long companyid = imsUserModel.m_ulCompanyID;
    	    JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetUpdateDataByCompanyID(ssid,companyid,strUserName,strPassword);
            jsonArrayRequest.setTag("updateuser");
            m_queue.add(jsonArrayRequest);
        }
    }
    
    public void GetDepartmentsAndUsersByCompanyid(){
        ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
        if(imsUserModel != null){
            long companyid = imsUserModel.m_ulCompanyID;
            long userid = imsUserModel.m_ulUserID;
            
            // The response goes through OnUpdateUser like an update, and after that through
            // JumpNextPage.
            JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetDepartmentsAndUsersByCompanyid(companyid,userid);
            jsonArrayRequest.setTag("GetDepartmentsAndUsersByCompanyid");
            m_queue.add(jsonArrayRequest);
        }
    }
	
	/**
	 * 上次登录的用户名和密码都不为空时返回true
	 */
	private boolean IsNotFirstLogin()
	{
		String lastLoginUsername = "" ;
		// Each DBMgr getter is called twice: once to test for null and once to read the value. A
		// null value counts as empty, so both stored values must be non-empty for this to return
		// true.
		if(DBMgr.GetLastLoginUsername() != null)
		{
			lastLoginUsername = DBMgr.GetLastLoginUsername();
		}
		
		String lastLoginUserpwd = "";
		if(DBMgr.GetLastLoginUserpwd() != null)
		{
			lastLoginUserpwd = DBMgr.GetLastLoginUserpwd();
		}
		
		if(!lastLoginUsername.equals("") && !lastLoginUserpwd.equals(""))
		{
			return true;
		}	
		
		return false;
	}
	
     public void UserOutlineNotFirstLogin()
        {
            ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
            m_application.m_IMCImpl.SetLocalUserModel(imsUserModel);
    		m_logInter.JumpNextPage();
        }
	
    public void SetLoginInter(WelcomeInter s)
	{
		m_logInter = s;
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) 
	{
		String szxns = InCmdPacket.GetXns();
		String szcmd = InCmdPacket.GetCmd();
		
		// Only the XNS_IM namespace is handled; any other namespace or command is ignored.
		if (szxns.equals("XNS_IM"))
		{
			if(szcmd.equals("FETCH_COMPANY_DEPARTMENTS"))
			{
				OnFetchCompanyDepartments(InCmdPacket);
			}
			else if(szcmd.equals("FETCH_COMPANY_USERS"))
			{
				OnFetchCompanyUsers(InCmdPacket);
			}
			else if(szcmd.equals("FETCH_USER_CONTACT"))
			{
				OnFetchUserContact(InCmdPacket);
			}	
			else if(szcmd.equals("FETCH_USER_LOGIN_JOIN"))
	        {
	            OnFetchUserLoginJoin(InCmdPacket);
	        }
		}
	}
	
	/**
	 * 获取部门
	 * @param inCmdPacket
	 */
	private void OnFetchCompanyDepartments(CmdPacket inCmdPacket)
	{
		ImsDepartmentData tmpDepartment = new ImsDepartmentData();
		// Each packet fills exactly one department object.
		m_application.m_IMCImpl.PopCmdPacketToImsDepartmentData(inCmdPacket, tmpDepartment);
		
		m_departmentList.add(tmpDepartment);
	}
	
	private void OnFetchCompanyUsers(CmdPacket inCmdPacket)
	{
		ImsUserModel userModel = new ImsUserModel();
		m_application.m_IMCImpl.PopCmdPacketToImsUserModel(inCmdPacket, userModel);
		
		m_departmentMemberList.add(userModel);
	}
	
	@SuppressWarnings("null")
    private void RemoveSameData(List<ImsUserModel> departmentMemberList){
			List<ImsUserModel> tmpList = new ArrayList<ImsUserModel>();
			Set<Long> tmpSet = new HashSet<Long>();
			for(int i = 0; i < departmentMemberList.size(); i++){
			    ImsUserModel imsUserModel = departmentMemberList.get(i);
			    long userid = imsUserModel.m_ulUserID;
			    if(!tmpSet.contains(userid)){
			        tmpList.add(imsUserModel);
			        tmpSet.add(userid);
			    }
			}
			
			m_CacheData.SetAddressList(tmpList);
           
            if(m_application.m_IMCImpl.getUserModelList() != null){
                m_application.m_IMCImpl.getUserModelList().clear();
                m_application.m_IMCImpl.getUserModelList().addAll(tmpList);
            }
	}
	
	private void OnFetchUserContact(CmdPacket inCmdPacket)
	{
		ImsUserModel userModel = new ImsUserModel();
		m_application.m_IMCImpl.PopCmdPacketToImsUserModel(inCmdPacket, userModel);
		
		m_recentUserList.add(userModel);
	}
	
	private void OnFetchUserLoginJoin(CmdPacket inCmdPacket)
	{
	    // Join packets are held in the shared pending-message list. A non-empty list makes
	    // CacheAllData send the update broadcast.
	    m_application.m_IMCImpl.GetUnOperationMsgList().add(inCmdPacket);
	}
	
	private void OnUpdateUser(JSONArray jsonArray)
    {
        for(int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                // Each array element is the text of one packet. A bad element is skipped without
                // notice, and the elements after it are still processed.
                String tmpBody = jsonArray.getString(i);
                
                CmdPacket  cmdPacket = new CmdPacket();
                cmdPacket.SetString(tmpBody);
                OnC2SReceivedPacket(cmdPacket);
            } 
            catch (Exception e) 
            {
            }
        }
        // Data is cached first, then the TCP login starts, then this object stops receiving
        // responses.
        CacheAllData();
        TcpConnect();
        RemovePacketNotify();
    }
	
	public void ClearCacheData(){
		m_CacheData.ClearAllData();
		
		// Cancelling all three tags stops late responses from reaching the handlers after the
		// cache has been cleared.
		m_queue.cancelAll("welcome");
        m_queue.cancelAll("updateuser");
        m_queue.cancelAll("GetDepartmentsAndUsersByCompanyid");
	}
	
	private void OnSuccess(String strResult,String tag) throws JSONException{
        // A JSONException here goes back to OnHttpRequestSuccess, which passes it on to OnFailed.
        JSONArray jsonArray = new JSONArray(strResult);
        if (tag != null && tag.equals("welcome")){
            ((Welcome)m_activity).OnHttpRequestSuccess(jsonArray);
        }else if(tag != null && tag.equals("updateuser")){
            OnUpdateUser(jsonArray);
        }else if(tag != null && tag.equals("GetDepartmentsAndUsersByCompanyid")){
        	OnUpdateUser(jsonArray);
        	m_logInter.JumpNextPage();
        }
    }
	
	/**
	 * Only a failed "welcome" request is reported. Failures of the update requests are dropped,
	 * and any exception from the cast is swallowed.
	 */
	private void OnFailed(String strResult,String tag){
        try {
            if (tag != null && tag.equals("welcome")){
                ((Welcome)m_activity).OnHttpRequestError(strResult);
            }
        } catch (Exception e) {
            
        }
    }
	
	private void CacheAllData()
	{
		// The size checks stop an empty result from overwriting data that is already cached.
		if(m_departmentList != null && m_departmentList.size() > 0){
		    m_CacheData.SetAllDepartment(m_departmentList);
		}
		
		if(m_departmentMemberList != null && m_departmentMemberList.size() > 0){
		    m_CacheData.SetAllMember(m_departmentMemberList);
			RemoveSameData(m_departmentMemberList);
			
		}
		
		if(m_recentUserList != null && m_recentUserList.size() > 0){
		    m_CacheData.SetRecentUser(m_recentUserList);
		}
		
		// Recent contacts or pending messages trigger a broadcast with bupdate=true to the
		// "cn.im.mainpagefragment" action.
		if(m_recentUserList.size() > 0 || m_application.m_IMCImpl.GetUnOperationMsgList().size() > 0 )
		{
			Intent intent = new Intent();
			intent.setAction("cn.im.mainpagefragment");
			intent.putExtra("bupdate", true);
			m_activity.sendBroadcast(intent);
		}
	}
	
    @Override
    public void OnHttpRequestSuccess(JSONArray jsonArray) {
        String tag = "";
        String message = "";
        try{
            // The response is expected to be an array whose first object has a "tag" and a
            // "result"; "result" holds the JSON array text. If reading fails before "tag" is read,
            // tag stays "" and OnFailed does nothing.
            JSONObject tmpObject = jsonArray.getJSONObject(0);
            tag = tmpObject.getString("tag");
            message = tmpObject.getString("result");
            OnSuccess(message, tag);
        } catch (Exception e) {
            e.printStackTrace();
            OnFailed(message, tag);
        }
    }

    @Override
    public void OnHttpRequestError(String szErrorMsg) {
        // This always asks the Welcome activity to show the error, whatever request failed. A
        // failed cast is ignored.
        try {
            ((Welcome)m_activity).OnHttpError();
        } catch (Exception e) {
            
        }
    }
    
    public void RemovePacketNotify(){
        m_application.m_responseSuccess.RemovePacketNotifyListener(this);
    }
	
	/**
	 * This callback is used to move on from the welcome screen once a user has been set.
	 */
	public interface WelcomeInter
	{
		void JumpNextPage();
	}
}
