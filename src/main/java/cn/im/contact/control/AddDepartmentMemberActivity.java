/*
 * Shows a pinyin-sorted list of users fetched for the department given in the "id" extra, with a
 * letter side bar for jumping, and lets the user pick members. On confirm, the picks are either
 * returned to the caller as an "{index:id,...}" string (select mode, result 200) or posted to the
 * server to join the department. Both requests go on the shared Volley queue with tags, and their
 * replies arrive in OnHttpRequestSuccess because onCreate registers the activity as a packet
 * listener. A user-list reply becomes CmdPackets, then ImsUserModel rows in m_data, which are then
 * sorted. An add reply is handled by OnFailed, which updates the member cache and closes with
 * result 20.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.UserContactAdapter;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.util.CharacterParser;
import cn.im.util.PinyinComparator;
import cn.im.view.SideBarView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDepartmentMemberActivity extends BaseActivity implements IHttpRequest {
	
	private ListView sortListView;
	private SideBarView sideBar;
	private TextView dialog;
	private UserContactAdapter adapter;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	/**
	 * Rows shown by the adapter; handed to it in onCreate, so OnSuccess appends and sorts in place
	 * and then only calls notifyDataSetChanged.
	 */
	private List<ImsUserModel> m_data;
	private MyApplication m_application;
	/**
	 * From the "id" extra, default 0; used for the fetch, the add request and the department ID
	 * stamped on cached copies.
	 */
	private long m_ulDepartmentID;
	/**
	 * A prior selection in the "{0:id,1:id}" form, used to preselect rows.
	 */
	private String m_strSelectJson;
	/**
	 * When true, confirm hands the selection back to the caller instead of sending the add
	 * request.
	 */
	private boolean m_bSelect;
	
	private TextView m_textHeadTitle;
	private TextView m_textRight;
	private TextView m_textBack;
	
	//已选择的成员列表
	private ArrayList<Long> m_listSelectMemberID;
	
	/**
	 * Requests are tagged "usersdepartmember" or "addmember" so the close paths can drop them with
	 * cancelAll.
	 */
	private RequestQueue m_queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_department_member);   
		
		m_textHeadTitle = (TextView)findViewById(R.id.text_title);
		m_textRight = (TextView)findViewById(R.id.text_right);
		m_textBack = (TextView)findViewById(R.id.text_back);

		m_textHeadTitle.setText("添加成员");
		m_textRight.setVisibility(View.VISIBLE);
		m_textBack.setVisibility(View.VISIBLE);
		
        m_application = (MyApplication)getApplication();
        
        m_queue = m_application.getmRequestQueue();
         
        // Each close path below removes this listener again before finishing.
        m_application.m_responseSuccess.AddPacketNotifyListener(this);
        

        m_ulDepartmentID = getIntent().getLongExtra("id", 0);
        m_bSelect = getIntent().getBooleanExtra("select", false);
        m_strSelectJson = getIntent().getStringExtra("json");
        
        // A null or empty extra leaves m_listSelectMemberID null, so nothing is preselected and
        // confirm shows the empty-selection toast until SetMemberIDList supplies a list.
        if (m_strSelectJson != null && !m_strSelectJson.equals("")) {
        	StringToList(m_strSelectJson);
        }
        
        
	    //取得CharacterParser实例
	    characterParser = CharacterParser.getInstance();
	    pinyinComparator = new PinyinComparator();
 
	    //与右边的A-Z字母对应
	    sideBar = (SideBarView) findViewById(R.id.sidrbar);
	    dialog = (TextView) findViewById(R.id.dialog);
	    sideBar.setTextView(dialog);
	    sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// -1 means no row carries that letter, so the list is not scrolled.
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView.setSelection(position);
				}
				
			}
		});
 
	    sortListView = (ListView) findViewById(R.id.country_lvcountry);
	    m_data = new ArrayList<ImsUserModel>();
	    adapter = new UserContactAdapter(this, m_data, true);
	    
	    // Relies on StringToList having run above, before the adapter is attached.
	    if (m_listSelectMemberID != null) {
	    	adapter.UpdateListSelectMemberID(m_listSelectMemberID);
	    }
	    		
	    sortListView.setAdapter(adapter);
        
        //获取用户列表
        GetUsers();
        
        m_textBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The back arrow cancels only the list fetch, then deregisters and closes.
				m_queue.cancelAll("usersdepartmember");
				m_application.m_responseSuccess.RemovePacketNotifyListener(AddDepartmentMemberActivity.this);
				
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				
			}
		});
        
        m_textRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Covers both no prior selection (null) and everything deselected.
				if (m_listSelectMemberID == null || m_listSelectMemberID.size() == 0) {
					Toast.makeText(AddDepartmentMemberActivity.this, "请选择要添加的成员", Toast.LENGTH_SHORT).show();
					return;
				}
				StringBuffer jsonString = new StringBuffer();  
	                  
	                jsonString.append("{");  
	                // Keys are list indexes and values the IDs, with no comma after the last one;
	                // for IDs 7 and 12 this builds "{0:7,1:12}", the form StringToList and
	                // AddSubDepartmentActivity split apart.
	                for (int i = 0; i < m_listSelectMemberID.size(); i++) {
	                	if (m_listSelectMemberID.size() - 1 == i) {
	                        jsonString.append(String.format("%s:%s", i + "", m_listSelectMemberID.get(i)));  
	                	}
	                	else {
	                        jsonString.append(String.format("%s:%s,", i + "", m_listSelectMemberID.get(i)));  
	                	}

	                } 
	                jsonString.append("}");
	                
	                if (m_bSelect) {
						Intent intent = new Intent();
						intent.putExtra("json", jsonString.toString());
						// 200 is the result code AddSubDepartmentActivity checks in
						// onActivityResult.
						setResult(200, intent);
						m_queue.cancelAll("usersdepartmember");
						m_application.m_responseSuccess.RemovePacketNotifyListener(AddDepartmentMemberActivity.this);
						finish();
						overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
					}
					else {
						// The activity stays open until the reply reaches OnHttpRequestSuccess.
						AddMembers(jsonString.toString());
					}

	                                 

			}
		});
        
        
	}
	
    /**
     * Replaces the list that confirm serializes; the adapter is not given the new list here.
     */
    public void SetMemberIDList(ArrayList<Long> list) {
    	m_listSelectMemberID = list;
    }
    
    //添加成员
    private void AddMembers(String strMemberJson) {
    	long ulCompanyID = m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyID;
        JsonArrayRequest request = m_application.m_responseSuccess.AddMembers(m_ulDepartmentID, ulCompanyID, strMemberJson);
      	request.setTag("addmember");
      	m_queue.add(request);
    }
	
	/**
	 * Strips the braces, splits on commas and keeps the part after each colon: "{0:7,1:12}" gives
	 * [7, 12]. A piece without a colon or with a non-numeric ID throws, uncaught here.
	 */
	private void StringToList(String strJson) {
		m_listSelectMemberID = new ArrayList<Long>();
        String [] arrayMember = strJson.replace("{", "").replace("}", "").split(",");
        for (String s : arrayMember) {
        	String arrayID[] = s.split(":");
        	m_listSelectMemberID.add(Long.parseLong(arrayID[1]));
        }
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	      
	    // Back cancels both tagged requests, unlike the back arrow; other keys get default
	    // handling.
	    boolean bResult = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	m_queue.cancelAll("usersdepartmember");
	    	m_queue.cancelAll("addmember");
	    	m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	    	
	    	finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	        
	        bResult = true;
	    } else {  
	        bResult = super.onKeyDown(keyCode, event);  
	    }
	      
	    return bResult;  
	} 
	
	
    private void GetUsers() {
        long ulUserID = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
        long ulCompanyID = m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyID;
        
    	// Sent asynchronously; its rows arrive later through OnHttpRequestSuccess and OnSuccess.
    	JsonArrayRequest request = m_application.m_responseSuccess.GetUsersDepartmentOthers(ulUserID, ulCompanyID, m_ulDepartmentID);
    
    	request.setTag("usersdepartmember");
    	m_queue.add(request);
    }
    
	//隐藏字母
	public void HideTextView() {
		// Null until onCreate has found the side bar.
		if(sideBar != null) {
			sideBar.HideTextView();
		}
		

	}
	
  //响应返回的包
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        // Only XNS_IM / FETCH_COMPANY_MEMBER packets become rows; any other packet is ignored.
        if(	szXNS.equals("XNS_IM")
            &&szCmd.equals("FETCH_COMPANY_MEMBER")){
            OnFetchCompany(InCmdPacket);
        }
	}
	
	private void OnFetchCompany(CmdPacket InCmdPacket) {
		ImsUserModel data = new ImsUserModel();
		m_application.m_IMCImpl.PopCmdPacketToImsUserModel(InCmdPacket,data);
		// The section key is the first pinyin letter of the real name, e.g. a spelling starting
		// "zhang" files under "Z". A digit, any other character or an empty name goes under "#".
		String sortString = (characterParser.getSelling(data.m_strRealName) + "#").substring(0, 1).toUpperCase();  
		  
        // 正则表达式，判断首字母是否是英文字母  
		 if (sortString.matches("[A-Z]")) {
			 data.setSortLetters(sortString.toUpperCase());
		 }
		 else {
			 data.setSortLetters("#");
		 }
		 m_data.add(data);

	}
	
	/**
	 * Each array element is a packet string; a failure on one element is swallowed and skips only
	 * that element. A strResult that is not a JSON array throws out to OnHttpRequestSuccess, which
	 * passes it to OnFailed.
	 */
	private void OnSuccess(String strResult) throws JSONException {
		JSONArray dataArray = new JSONArray(strResult);
		
		 for(int i=0;i<dataArray.length();i++){
			 try {
				 String szContent = dataArray.getString(i);
		         CmdPacket InCmdPacket = new CmdPacket();
		         InCmdPacket.SetString(szContent);
		         OnC2SReceivedPacket(InCmdPacket);
			 }
			 catch (Exception e) {
			 }
	         

	     } 
		 
		 // Sorting happens once after the whole batch is added, then the list is refreshed.
		 Collections.sort(m_data, pinyinComparator);
		 
		 if(adapter != null) {
			 adapter.notifyDataSetChanged();
		 }
		 
	
	}
	
	/**
	 * Reached with the add reply, because it fails to parse as an array. ret "ok" updates the
	 * cache and closes; any other value shows the failure toast. An input that is not a JSON
	 * object, such as "", is only logged.
	 */
	private void OnFailed(String strResult) {
		try {
			JSONObject json = new JSONObject(strResult);
			String szRet = json.getString("ret");

			if (szRet != null && szRet.equals("ok")) {
				
				List<ImsUserModel> listAll = m_application.GetCacheInstance().GetAllMember();
				
				//将选择的用户添加进缓存
				List<ImsUserModel> listAdd = new ArrayList<ImsUserModel>();
				// With no cached member list, nothing is added and the cache is left untouched.
				if (listAll != null) {
					// One copy for each chosen ID, though a member of several departments is
					// listed once for each.
					for (Long l: m_listSelectMemberID) {
						for (ImsUserModel user : listAll) {
							if(user.m_ulUserID == l) {
								// The clone, not the cached user, gets the new department ID, so
								// the existing entry keeps its old one.
								ImsUserModel userModel = (ImsUserModel) user.clone();
								userModel.m_ulDepartmentID = m_ulDepartmentID;
								listAdd.add(userModel);
								break;
							}
						}
					}
				}
				
				//更新列表缓存
				if (listAll != null && !listAdd.isEmpty()) {
					// Appends to the list taken from the cache, then stores it back with
					// SetAllMember.
					listAll.addAll(listAdd);
					m_application.GetCacheInstance().SetAllMember(listAll);
				}
				
				Toast.makeText(AddDepartmentMemberActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				// Result 20 tells the caller the add succeeded.
				setResult(20);
				finish();
				
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				
				m_queue.cancelAll("usersdepartmember");
				m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			}
			else {
				Toast.makeText(AddDepartmentMemberActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Stays "" if the tag or result lookup throws, so OnFailed then gets "" and only logs.
		String strResult = "";
		try {
			  JSONObject json = jsonArray.getJSONObject(0);
			  String tagString = json.getString("tag");

			  if(tagString.equals("usersdepartmember")){
				  strResult = json.getString("result");
				  OnSuccess(strResult);
			  }
			  else if (tagString.equals("addmember")) {
				  strResult = json.getString("result");
				  OnSuccess(strResult);
			  }
			  
	        } catch (Exception e) {
	            e.printStackTrace();
	            OnFailed(strResult);
	        }
	}
	

	/**
	 * Transport errors show nothing and leave the activity open.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}
	

}
