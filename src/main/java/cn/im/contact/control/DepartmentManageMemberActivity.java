/*
 * Shows the direct sub-departments and the members of one department, taken from the shared cache,
 * and lets the user remove a member from that department. onCreate reads the department ID and
 * title from the intent. GetDepartment then filters the cached departments by parent ID and the
 * cached members by department ID into the two lists the adapters show. A confirmed delete stores
 * the row position, registers this screen for HTTP replies and queues a tagged request. The reply
 * runs through OnHttpRequestSuccess to OnFailed, which updates the cache and removes the row,
 * while returning from either add screen with result code 20 rebuilds both lists.
 */
package cn.im.contact.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.DepartmentAdapter;
import cn.im.contact.adapter.DepartmentManageAdapter;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.util.CacheData;
import cn.im.view.ListViewUtil;
import cn.im.view.ShowProgressDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentManageMemberActivity extends BaseActivity implements IHttpRequest{
	private TextView m_textBack;
	private TextView m_textHeadTitle;
	private ListView m_listDepartment;
	private ListView m_listDepartmentMember;
	private LinearLayout m_layoutLine;
	private LinearLayout m_layoutAddDepartment;
	private LinearLayout m_layoutAddMember;
	
	private DepartmentAdapter m_adapter;
	private DepartmentManageAdapter m_adapterManage;
	
	private String m_strTitle;
	/**
	 * Department whose children and members are shown; it is 0 when the intent has no
	 * "departmentid" extra.
	 */
	private long m_ulDepartmentID;
	/**
	 * Sub-departments whose m_ulParentID equals m_ulDepartmentID, bound to m_adapter.
	 */
	private List<ImsDepartmentData> m_data;
	/**
	 * Full member list from the cache, kept so OnFailed can clear the removed member's department
	 * in this same list and write it back.
	 */
	private List<ImsUserModel> m_userModelList;
	
	/**
	 * Members of this department, bound to m_adapterManage; DeleteMember indexes this list with
	 * the position it receives.
	 */
	private List<ImsUserModel> m_dataPeople;
	
	private RequestQueue m_queue;
	private MyApplication m_application;
	private CacheData m_cacheData;
	private int m_nPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_manage_member);
		
		m_textHeadTitle = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		
		m_strTitle = getIntent().getStringExtra("name");
		m_ulDepartmentID = getIntent().getLongExtra("departmentid", 0);
		m_textHeadTitle.setText(m_strTitle);
		m_textBack.setVisibility(View.VISIBLE);
		
		m_listDepartment = (ListView)findViewById(R.id.list_department);
		m_listDepartmentMember = (ListView)findViewById(R.id.list_department_member);
		m_layoutLine = (LinearLayout)findViewById(R.id.layout_line);
		m_layoutAddDepartment = (LinearLayout)findViewById(R.id.layout_add_department);
		m_layoutAddMember = (LinearLayout)findViewById(R.id.layout_add_member);
		
		m_data = new ArrayList<ImsDepartmentData>();
		m_dataPeople = new ArrayList<ImsUserModel>();
		
		m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
		// 统一的缓存操作对象
		m_cacheData = m_application.GetCacheInstance();
		
		// Runs before the adapters exist, so its notifyDataSetChanged calls are skipped by their
		// null checks; the adapters are then built over the lists it has already filled.
		GetDepartment();
		
		m_adapter = new DepartmentAdapter(this, m_data, null);
		m_adapterManage = new DepartmentManageAdapter(this, m_dataPeople);
		
		//向ListView添加数据
		m_listDepartment.setAdapter(m_adapter);
		m_listDepartmentMember.setAdapter(m_adapterManage);
		
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartment); 
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember); 
		
		// The divider is hidden when either list is empty; GetDepartment only ever makes it
		// visible, so the hiding is done here.
		if(m_data.size() == 0 || m_dataPeople.size() == 0)
			m_layoutLine.setVisibility(View.GONE);
		
		//返回
		m_textBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancels pending loads and deletes by their tags and drops the reply listener
				// before finishing, the same steps the back key takes in onKeyDown.
				m_queue.cancelAll("department");
				m_queue.cancelAll("deletedepartment");
				m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentManageMemberActivity.this);
				DepartmentManageMemberActivity.this.finish();
				DepartmentManageMemberActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutAddMember.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DepartmentManageMemberActivity.this,AddDepartmentMemberActivity.class);
				intent.putExtra("id", m_ulDepartmentID);
				// Request code 20; onActivityResult does not look at the request code and reloads
				// only when the result code is 20.
				DepartmentManageMemberActivity.this.startActivityForResult(intent, 20);
				DepartmentManageMemberActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}			
		});
		
		m_layoutAddDepartment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DepartmentManageMemberActivity.this,AddSubDepartmentActivity.class);
				intent.putExtra("id", m_ulDepartmentID);
				intent.putExtra("name", m_strTitle);
				DepartmentManageMemberActivity.this.startActivityForResult(intent, 20);
				DepartmentManageMemberActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	/**
	 * Asks for confirmation before removing the member at nPosition in m_dataPeople; nothing is
	 * sent if the dialog is cancelled.
	 */
	public void DeleteMember(final int nPosition){
		AlertDialog.Builder builder = new AlertDialog.Builder(DepartmentManageMemberActivity.this);
		builder.setTitle("删除");
		builder.setMessage("确定删除?");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Kept in a field because the delete reply arrives later. OnFailed uses the position
				// of the member whose delete was confirmed, both to find the cached member and to
				// remove the row.
				m_nPosition = nPosition;
				// Registered only when a delete is confirmed; OnFailed and OnHttpRequestError
				// unregister it once the reply arrives.
				m_application.m_responseSuccess.AddPacketNotifyListener(DepartmentManageMemberActivity.this);
				
				//删除组内成员
				long ulUserID = m_dataPeople.get(m_nPosition).m_ulUserID;
				// The company and company-department IDs come from the logged-in user, not from
				// the member being removed.
				long ulCompanyID = m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyID;
				long ulCompanyDepartmentID = m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyDepartmentId;
				JsonArrayRequest jr = m_application.m_responseSuccess.DeleteDepartmentMember(ulUserID, m_ulDepartmentID, ulCompanyID, ulCompanyDepartmentID);
				// This tag lets the back button and the back key cancel the request with
				// cancelAll.
				jr.setTag("deletedepartment");
				m_queue.add(jr);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}
	
	/**
	 * Appends to m_data and m_dataPeople without clearing them, so a reload must clear both first,
	 * as onActivityResult does. Example: with m_ulDepartmentID 5, a cached department with parent
	 * 5 goes into m_data and a member with department 5 into m_dataPeople; a null list from the
	 * cache leaves the matching list empty.
	 */
	private void GetDepartment(){
		ShowProgressDialog.show(DepartmentManageMemberActivity.this);
		List<ImsDepartmentData> list;
		list = m_cacheData.GetAllDepartment();
		m_userModelList = m_cacheData.GetAllMember();
		if(list != null){
			for(ImsDepartmentData data:list){
				if(data.m_ulParentID == m_ulDepartmentID)
					m_data.add(data);
			}
		}
		
		if(m_userModelList != null){
			for(ImsUserModel data:m_userModelList){
				if(data.m_ulDepartmentID == m_ulDepartmentID)
					m_dataPeople.add(data);
			}
		}
		
		ShowProgressDialog.cancleDialog();
		if(m_data.size() != 0 && m_dataPeople.size() != 0)
			m_layoutLine.setVisibility(View.VISIBLE);
		
		if(m_adapter != null)
			m_adapter.notifyDataSetChanged();
		if(m_adapterManage != null)
			m_adapterManage.notifyDataSetChanged();
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartment); 
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			m_queue.cancelAll("department");
			m_queue.cancelAll("deletedepartment");
			m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentManageMemberActivity.this);
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);  
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		super.onActivityResult(nRequestCode, nResultCode, data);
		// Result code 20 from either add screen means the cache changed; both lists are cleared
		// because GetDepartment only appends.
		if(nResultCode == 20){
			m_data.clear();
			m_dataPeople.clear();
			GetDepartment();
		}
	}

	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		String strResult = "";
		try
		{
			// Only the first element is read; if it is missing or has no "result", strResult stays
			// empty, OnFailed cannot parse it, and the error is only logged without a toast.
			strResult = jsonArray.getJSONObject(0).getString("result");
			
			OnSuccess(strResult);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			OnFailed(strResult);
		}
	}

	// A result that is not a JSON array (the {"ret":...} object) throws here and is handled by OnFailed
	private void OnSuccess(String strResult) throws JSONException{		
		new JSONArray(strResult);
	}
	
	/**
	 * Handles the {"ret":...} reply to a delete. When ret is "ok", it gives the member no
	 * department in the cached member list, saves that list and removes the row at m_nPosition.
	 * Any other ret shows a failure toast.
	 */
	private void OnFailed(String strResult)
	{
		ShowProgressDialog.cancleDialog();
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		JSONObject jsonobj;
		String szRet = "";
		try {
			jsonobj = new JSONObject(strResult);
			szRet = jsonobj.getString("ret");
			if(szRet != null && szRet.equals("ok")){
				Toast.makeText(DepartmentManageMemberActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
				
				// m_userModelList is null when the cache had no members at load time, so it is
				// fetched again here.
				if(m_userModelList == null)
					m_userModelList = m_application.GetCacheInstance().GetAllMember();
				for(ImsUserModel data:m_userModelList){
					if(data.equals(m_dataPeople.get(m_nPosition))){
						// Department 0 keeps the member off this screen on a later reload, because
						// GetDepartment keeps only members whose department equals
						// m_ulDepartmentID (for example 5).
						data.m_ulDepartmentID = 0;
						break;
					}
				}
				
				m_application.GetCacheInstance().SetAllMember(m_userModelList);
				
				// The row is removed after the cache lookup, because that lookup still reads the
				// entry at m_nPosition.
				m_dataPeople.remove(m_nPosition);
				m_adapterManage.notifyDataSetChanged();
				ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartment); 
				ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember); 
			}else{
				Toast.makeText(DepartmentManageMemberActivity.this,"删除失败",Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		// Every transport error is reported as a failed delete, since the delete is the only place
		// this screen registers for replies.
		ShowProgressDialog.cancleDialog();
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		Toast.makeText(DepartmentManageMemberActivity.this,"删除失败",Toast.LENGTH_SHORT).show();
	}
	
	
}
