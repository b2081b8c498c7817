/*
 * Drives login for an activity: UserLogin checks the network, saves a fresh UUID in settings, and
 * either sends a server login or, when the typed credentials match the stored last-login pair,
 * jumps ahead with cached user data and requests an update in the background. Replies arrive in
 * OnHttpRequestSuccess, which reads the tag and result of the first JSON object and routes by tag.
 * Update results are split into command packets whose departments, members and contacts collect in
 * three lists; CacheAllData then stores them and TcpConnect opens the messaging connection.
 * SetLoginInter must be called before any path reaching JumpNextPage.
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

public class UserLoginUtil implements IHttpRequest
{
	private final static String TAG = "UserLoginUtil";	
	private Activity m_activity;
	private MyApplication m_application;
	private RequestQueue m_queue;
	/**
	 * These three lists are filled packet by packet by the fetch handlers and are never cleared in
	 * this class, so a second update on one instance appends to what the first collected.
	 */
	private List<ImsDepartmentData> m_departmentList;
	private List<ImsUserModel> m_departmentMemberList;
	private List<ImsUserModel> m_recentUserList;
	private CacheData m_CacheData;
	/**
	 * Set only through SetLoginInter; every path that calls JumpNextPage dereferences it.
	 */
	private LoginInter m_logInter;
	
	public interface LoginInter {
		void JumpNextPage();
	}
	
	public UserLoginUtil(Activity activity)
	{
		m_activity = activity;
		m_departmentList = new ArrayList<ImsDepartmentData>();
		m_departmentMemberList = new ArrayList<ImsUserModel>();
		m_recentUserList = new ArrayList<ImsUserModel>();
		m_application = (MyApplication)m_activity.getApplication();
		m_queue = m_application.getmRequestQueue();
		m_CacheData = new CacheData(m_activity);		
		// Registers for HTTP results; RemovePacketNotify is the matching removal.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
	}

	/**
	 * 登陆服务器
	 * */
	public void UserLogin(String strUserName, String strPassword)
	{
		// With no network, only a user with non-empty stored credentials proceeds, on cached data;
		// anyone else gets no page change and no callback.
		if (!CMTool.CheckNetwork(m_activity)) {
			Log.d(TAG, "网络不可用");
			UserNotOnline();
		} else {
			Log.d(TAG, "网络可用");
			String strUUID = UUID.randomUUID().toString();
			if(strUUID!=null && (!strUUID.equals("")))
			{	
				// Dropping the four dashes turns the 36-character UUID text into 32 hex
				// characters.
				strUUID=strUUID.replace("-","");
			}
			// Saved under key "config" so TcpConnect later sends the same value that the HTTP
			// requests receive as SSID.
			SetMgr.PutString("config", strUUID);
			
			UserOnLine(strUserName, strPassword, strUUID);
		}
	}
	
	/**
	 * 用户不在线
	 * */
	public void UserNotOnline() {
		boolean bNotFirstLogin = IsNotFirstLogin();
		if (bNotFirstLogin == true) {
			//non-first login
			UserOutlineNotFirstLogin();
		} 
	}

	/**
	 * 用户在线
	 * */
	private void UserOnLine(String strUsername, String strPassword, String strSSID) {
		// the cached user only stands in for the account and password saved at the last login
		boolean bNotFirstLogin = IsNotFirstLogin() && strUsername.equals(DBMgr.GetLastLoginUsername())
				&& strPassword.equals(DBMgr.GetLastLoginUserpwd());
		// Any difference from the stored pair, such as a changed password, forces a full server
		// login.
		if (bNotFirstLogin == true) {
			//non-first login
			UserOnlineNotFirstLogin(strUsername, strPassword, strSSID);
		} else {
			//first login
			UserOnlineFirstLogin(strUsername, strPassword, strSSID);
		}
	}
	
	/**
	 * 首次登陆, 请求登陆服务器
	 * */
	private void UserOnlineFirstLogin(String strUsername, String strPassword, String strSSID)
	{	
		// setTag here serves RequestQueue.cancelAll in ClearCacheData; replies are routed by the
		// "tag" field inside the returned JSON.
		JsonArrayRequest jReq = m_application.m_responseSuccess.UserLogin(strUsername, strPassword, strSSID);
		jReq.setTag("login");						
		m_queue.add(jReq);		
	}

	/**
	 * 使用缓存数据进入下一页, 并更新用户数据
	 * */
	private void UserOnlineNotFirstLogin(String strUsername, String strPassword, String strSSID)
	{
		// The page jump happens before the update is queued, so the next page starts on cached
		// data and OnUpdateUser refreshes caches and opens TCP later.
		ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
		m_application.m_IMCImpl.SetLocalUserModel(imsUserModel);
		m_logInter.JumpNextPage();
		
		UpdateUserData(strUsername, strPassword, strSSID);
		
		//联系人:更新缓存
		if (m_application.m_IMCImpl.getUserModelList() != null){
			// Contacts are refilled from the cached address list now; RemoveSameData replaces them
			// again when the update reply arrives.
			m_application.m_IMCImpl.getUserModelList().clear();
			//缓存联系人
			List<ImsUserModel> userlistList = m_CacheData.GetAddressList(); 
			if(userlistList != null){
				m_application.m_IMCImpl.getUserModelList().addAll(userlistList);
			}			
		}
	}	
	
	/**
	 * 连接通讯服务器
	 * */
	public void TcpConnect(){
		// Reads the UUID saved by UserLogin; if that never ran, the empty default is sent.
		String strUUID = SetMgr.GetString("config", "");
		//连接服务器
		m_application.Login(strUUID,GetVerName(m_activity));
	}
	
	/**
	 * 获取当前版本号
	 * */
	public String GetVerName(Context context) {
		String szVerName = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			// Queries the fixed package name "cn.zh"; when it is not found the exception is
			// swallowed and an empty version is returned.
			PackageInfo packInfo = packageManager.getPackageInfo("cn.zh", 0);
			szVerName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return szVerName;
	}
	
	/**
	 * 更新用户数据
	 * */
	private void UpdateUserData(String strUsername, String strPassword,
			String strSSID) {
		ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
		// Without a cached user there is no company ID, so no update is sent and caches and the
		// TCP connection are not refreshed on this path.
		if (imsUserModel != null) {
			long ulCompanyID = imsUserModel.m_ulCompanyID;
			JsonArrayRequest jReq = m_application.m_responseSuccess.GetUpdateDataByCompanyID(strSSID, ulCompanyID, strUsername, strPassword);
			jReq.setTag("updateuser");						
			m_queue.add(jReq);		
		}
	}
	
	/**
	 * Requests departments and users of the cached user's company; the reply runs OnUpdateUser and
	 * then JumpNextPage, and nothing is sent when no user is cached.
	 */
	public void GetDepartmentsAndUsersByCompanyid(){
		ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
		if(imsUserModel != null){
			long ulCompanyID = imsUserModel.m_ulCompanyID;
			long ulUserID = imsUserModel.m_ulUserID;
			JsonArrayRequest jReq = m_application.m_responseSuccess.GetDepartmentsAndUsersByCompanyid(ulCompanyID, ulUserID);
			jReq.setTag("GetDepartmentsAndUsersByCompanyid");						
			m_queue.add(jReq);
		}
	}
	
	/**
	 * 判断上次登陆帐号和密码是否为空
	 * */
	private boolean IsNotFirstLogin() {
		// Null and empty are treated alike; true only when both stored username and password are
		// non-empty.
		String strUsername = "";
		if (DBMgr.GetLastLoginUsername() == null) {
			strUsername = "";
		} else {
			strUsername = DBMgr.GetLastLoginUsername();
		}

		String strPassword = "";
		if (DBMgr.GetLastLoginUserpwd() == null) {
			strPassword = "";
		} else {
			strPassword = DBMgr.GetLastLoginUserpwd();
		}
		
		if (!strUsername.equals("") && !strPassword.equals("")) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 服务器保持离线
	 * */
	public void UserOutlineNotFirstLogin() {
		// Offline path: installs the cached user as local user and moves on with no server contact
		// and no later refresh.
		ImsUserModel imsUserModel = m_CacheData.getImsUserModel();
		m_application.m_IMCImpl.SetLocalUserModel(imsUserModel);
		m_logInter.JumpNextPage();	
	}
	
	
	
	public void SetLoginInter(LoginInter inter){
		m_logInter = inter;
	}
	
	/**
	 * 接收成功 
	 * 分类
	 * */ 
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only XNS_IM packets with one of four commands are handled; any other packet is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_COMPANY_DEPARTMENTS")) {
				OnFetchCompanyDepartments(InCmdPacket);
			}else if (szCmd.equals("FETCH_COMPANY_USERS")) {
				OnFetchCompanyUsers(InCmdPacket);
			}else if(szCmd.equals("FETCH_USER_CONTACT")){
				OnFetchUserContact(InCmdPacket);
			}else if(szCmd.equals("FETCH_USER_LOGIN_JOIN")){
				OnFetchUserLoginJoin(InCmdPacket);
			}
		}
	}
	
	/**
	 * 机构信息
	 * */
	private void OnFetchCompanyDepartments(CmdPacket inCmdPacket) {
		ImsDepartmentData departmentData = new ImsDepartmentData();
		m_application.m_IMCImpl.PopCmdPacketToImsDepartmentData(inCmdPacket, departmentData);
		// One entry per packet; the list reaches the cache in CacheAllData.
		m_departmentList.add(departmentData);
	}
	
	
	
	/**
	 * 机构成员
	 * */
	private void OnFetchCompanyUsers(CmdPacket inCmdPacket) {
		ImsUserModel model  = new ImsUserModel();			
		m_application.m_IMCImpl.PopCmdPacketToImsUserModel(inCmdPacket, model);			
		m_departmentMemberList.add(model);
	}
	
	/**
	 * 个人常用联系人
	 * */
	private void OnFetchUserContact(CmdPacket inCmdPacket) {
		ImsUserModel imsUserModel = new ImsUserModel();
		m_application.m_IMCImpl.PopCmdPacketToImsUserModel(inCmdPacket, imsUserModel);
		m_recentUserList.add(imsUserModel);
	}
	
	/**
	 * 重复数据
	 * */	
	private void RemoveSameData(List<ImsUserModel> userModelList) {
		List<ImsUserModel> list = new ArrayList<ImsUserModel>();
		Set<Long> userIds = new HashSet<Long>();
		// Keeps the first model per user ID in original order, e.g. IDs 5, 7, 5, 9 give 5, 7, 9;
		// the result replaces both the cached address list and the in-memory contact list.
		for (int pos = 0; pos < userModelList.size(); ++pos) {
			//去除相同的联系人数据
			ImsUserModel userModel = userModelList.get(pos);
			long ulUserID = userModel.m_ulUserID;
			if (!userIds.contains(ulUserID)) {
				list.add(userModel);
				userIds.add(ulUserID);
			}
		}
		m_CacheData.SetAddressList(list);
		
		if (m_application.m_IMCImpl.getUserModelList() != null){
			m_application.m_IMCImpl.getUserModelList().clear();
			m_application.m_IMCImpl.getUserModelList().addAll(list);
		}		
	}
	
	private void OnFetchUserLoginJoin(CmdPacket inCmdPacket)
	{
		// A non-empty queue here makes CacheAllData send the main-page update broadcast.
		m_application.m_IMCImpl.GetUnOperationMsgList().add(inCmdPacket);
	}

	
	/**
	 * 更新用户数据
	 * */
	private void OnUpdateUser(JSONArray result) {
		// Each element is a serialized command string; one that fails to parse or dispatch is
		// skipped without stopping the rest.
		for (int i = 0; i < result.length(); i++) {
			try {
				String strCMD = result.getString(i);
				CmdPacket inCmdPacket=new CmdPacket();
				inCmdPacket.SetString(strCMD);				
				OnC2SReceivedPacket(inCmdPacket);
			} catch (Exception e)
			{
			}
		}
		
		// Runs after all elements are dispatched so the lists are complete before caching and
		// before the TCP connection starts.
		CacheAllData();
		//开始连接通讯服务器
		TcpConnect();
		
	}
	
	/**
	 * 清除缓存数据, 取消请求
	 * */
	public void ClearCacheData()
	{
		m_CacheData.ClearAllData();
		// These tags must match those set when queuing, or the pending requests are not cancelled.
		m_queue.cancelAll("login");
		m_queue.cancelAll("updateuser");
		m_queue.cancelAll("GetDepartmentsAndUsersByCompanyid");
	}
	
	private void OnSuccess(String strResult, String tagString) throws JSONException
	{
		// strResult is itself JSON array text; a parse error propagates to OnHttpRequestSuccess,
		// which treats it as failure.
		JSONArray result = new JSONArray(strResult);
		if (tagString != null && tagString.equals("login")) {
			((LoginActivity)m_activity).OnHttpRequestSuccess(result);
		}else if(tagString != null && tagString.equals("updateuser")){
			OnUpdateUser(result);
		}else if(tagString != null && tagString.equals("GetDepartmentsAndUsersByCompanyid")){
			OnUpdateUser(result);
			// This tag also moves the caller to the next page once caching and TCP connect are
			// done.
			m_logInter.JumpNextPage();
		}		
	}
	
	private void OnFailed(String strResult, String tagString)
	{
		try {
			// Only a failed login is reported; failures of the other two requests are dropped.
			if (tagString != null && tagString.equals("login")) {
				((LoginActivity)m_activity).OnHttpRequestError(strResult);
			}			
		}
		catch (Exception e) {
		}		
	}
	
	private void CacheAllData(){
		//大机构
		if (m_departmentList != null && m_departmentList.size() > 0) {
			m_CacheData.SetAllDepartment(m_departmentList);
		}

		//大机构成员
		if (m_departmentMemberList != null && m_departmentMemberList.size() > 0) {
			m_CacheData.SetAllMember(m_departmentMemberList);
			
			//缓存联系人
			RemoveSameData(m_departmentMemberList);
		}
		
		//最近联系人
		if (m_recentUserList != null && m_recentUserList.size() > 0) {
			m_CacheData.SetRecentUser(m_recentUserList);
		}
		
		//通知主页更新
		if(m_recentUserList.size() > 0 || m_application.m_IMCImpl.GetUnOperationMsgList().size() > 0)
		{
			Intent intent = new Intent();
			intent.setAction("cn.im.mainpagefragment"); 
			intent.putExtra("bupdate", true);
			m_activity.sendBroadcast(intent);				
		}
	}
	

	@Override
	public void OnHttpRequestSuccess(JSONArray result) {
		String tagString="";
		String strResult="";
		try {
			// Only the first element is read and must hold string fields "tag" and "result"; any
			// exception, including from OnSuccess, goes to OnFailed with whatever was read, so a
			// missing tag runs no handler.
			JSONObject jObj=result.getJSONObject(0);
			tagString = jObj.getString("tag");
			strResult = jObj.getString("result");
			OnSuccess(strResult, tagString);
		} catch (Exception e) {
			e.printStackTrace();
			OnFailed(strResult, tagString);
		}
	}

	/**
	 * Network-level errors for every request tag go straight to the activity, without tag routing.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		((LoginActivity)m_activity).OnHttpError();		
	}

	/**
	 * Call when the instance is done so it stops receiving HTTP results.
	 */
	public void RemovePacketNotify() {
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
}
