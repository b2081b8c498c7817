/*
 * Creates a team: the user enters a name and builds a member list that starts with the cached
 * current user. The add row opens AddMemberActivity with the current list, and a result code of
 * 200 replaces the list with the returned selection. The create row turns the member IDs into a
 * string and queues a Volley request tagged "createdepartment", built by the application's
 * m_responseSuccess. The activity registers with m_responseSuccess in onCreate to receive
 * responses and removes itself when back closes it, after a successful create, and in onDestroy.
 */
package cn.im.personal.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.DepartmentCreateAdapter;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.view.ListViewUtil;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentCreateActivity extends BaseActivity implements IHttpRequest {

	private TextView m_textHeadTitle;
	private TextView m_textBack;
	private EditText m_editTeamName;
	private ListView m_listDepartmentMember;
	private RelativeLayout m_layoutAddMember;
	private RelativeLayout m_layoutCreateDepartment;
	private List<ImsUserModel> m_data;
	private DepartmentCreateAdapter m_adapter;
	/**
	 * The cached model supplies the first member and the parent department ID. CreateDepartment
	 * takes the user and company IDs from m_IMCImpl's local model instead.
	 */
	private ImsUserModel imsUserModel;
	private MyApplication m_application;
	private RequestQueue m_queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_create);
		
		m_textHeadTitle = (TextView)findViewById(R.id.text_title);
		m_textBack = (TextView)findViewById(R.id.text_back);
		m_editTeamName = (EditText)findViewById(R.id.edit_team_name);
		m_listDepartmentMember = (ListView)findViewById(R.id.list_department_member);
		m_layoutAddMember = (RelativeLayout)findViewById(R.id.layout_add_member);
		m_layoutCreateDepartment = (RelativeLayout)findViewById(R.id.layout_create_department);
		
		m_textHeadTitle.setText("创建团队");
		m_textBack.setVisibility(View.VISIBLE);
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Registers for responses before any request can be sent; every exit path later calls
		// RemovePacketNotifyListener.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		m_data = new ArrayList<ImsUserModel>();
		imsUserModel = m_application.GetCacheInstance().getImsUserModel();
		m_data.add(imsUserModel);
		m_adapter = new DepartmentCreateAdapter(this, m_data);
		m_listDepartmentMember.setAdapter(m_adapter);
		// Repeated each time the member list is replaced, so the list's height tracks its rows.
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember);
		
		m_layoutAddMember.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(DepartmentCreateActivity.this
						, AddMemberActivity.class);
				// The current list becomes the initial selection in AddMemberActivity; request
				// code 10 is not checked on return.
				intent.putExtra("data", (Serializable)m_data);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Cancelling by tag drops a pending create request before the listener is removed
				// and the screen closes.
				m_queue.cancelAll("createdepartment");//取消网络回调
	    		m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentCreateActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutCreateDepartment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String strDepartmentName = m_editTeamName.getText().toString();
				
				// Only an empty name is rejected; a name of only spaces is accepted.
				if (strDepartmentName == null || strDepartmentName.equals("")) {
					Toast.makeText(DepartmentCreateActivity.this, "团队名称不能为空", Toast.LENGTH_SHORT).show();
				} else {

					List<Long> listSelectMemberID = new ArrayList<Long>();
					
					// IDs are collected in list order, so their index matches the member's
					// position.
					for (ImsUserModel imsMember : m_data) {
						listSelectMemberID.add(imsMember.m_ulUserID);
					}
					StringBuffer jsonString = new StringBuffer();
					jsonString.append("{");
					for (int i = 0; i < listSelectMemberID.size(); i++) {

						// The last entry gets no trailing comma. IDs 5 and 9 give "{0:5,1:9}",
						// with the index keys unquoted.
						if (listSelectMemberID.size() - 1 == i) {

							jsonString.append(String.format("%s:%s", i + "", listSelectMemberID.get(i)));
						} else {

							jsonString.append(String.format("%s:%s,", i + "", listSelectMemberID.get(i)));
						}
					}
					jsonString.append("}");

					long ulDepartmentID = imsUserModel.m_ulCompanyDepartmentId;
					CreateDepartment(ulDepartmentID, strDepartmentName, jsonString.toString());
				}
			}
		});
		
		
	}
	
	/***
	 * 建立部门
	 * @param ulDepartmentID
	 * @param strDepartmentName
	 * @param strMembers
	 */
	private void CreateDepartment(long ulDepartmentID, String strDepartmentName, String strMembers) {
		
		long ulUserID = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		long ulCompanyID = m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyID;
		// The tag set below lets cancelAll find this request when the screen closes.
		JsonArrayRequest request = m_application.m_responseSuccess.CreateDepartment(ulUserID, ulDepartmentID, ulCompanyID, strDepartmentName, strMembers);
		request.setTag("createdepartment");
		m_queue.add(request);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bResult = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			
			m_queue.cancelAll("createdepartment");//取消网络回调
    		m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentCreateActivity.this);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bResult = true;
		}
		else{
			
			bResult = super.onKeyDown(keyCode, event);
		}
		
		return bResult;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == 200){
			
			// Replaces m_data itself, so the next create sends the returned selection rather than
			// the old list.
			m_data = (List<ImsUserModel>)data.getSerializableExtra("dataselect");
			m_adapter.SetList(m_data);
			m_adapter.notifyDataSetChanged();
			ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember);
		}
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		
		String strResult = "";
		try{
			
			// An empty array makes this throw, and the catch passes an empty string to OnFailed.
			// Parsing that string then throws as well, and the error is only printed.
			JSONObject object = jsonArray.getJSONObject(0);
			
			// Responses with a different tag are ignored.
			if (object.getString("tag").equals("createdepartment")) {
				
				strResult = object.getString("result");
				// When "result" is a JSON object, the array parse in OnSuccess throws. The catch
				// then passes the same string to OnFailed, which reads its "ret" field. A result
				// that parses as an array gets no further handling.
				OnSuccess(strResult);
			}
		}
		catch(Exception e){
			
			e.printStackTrace();
			OnFailed(strResult);
		}
	}
	
	private void OnSuccess(String strResult) throws JSONException{
		
		JSONArray jsonArray = new JSONArray(strResult);
	}
	
	private void OnFailed(String strResult) {
		
		try {
			JSONObject object = new JSONObject(strResult);
			// "ok" shows a success toast and closes the screen, "existed" shows an already-exists
			// toast, and any other value shows a failure toast.
			String szRet = object.getString("ret");
			if (szRet != null && szRet.equals("ok")) {
				
				Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
				m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentCreateActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} else if (szRet != null && szRet.equals("existed")){
				
				Toast.makeText(this, "企业已存在!", Toast.LENGTH_SHORT).show();
			} else {
				
				Toast.makeText(this, "创建失败", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Request errors produce no message and leave the screen open.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also removes the listener when the activity is destroyed without going through a back
		// path.
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
}
