/*
 * Form for creating a sub-department under the department passed in the "id" and "name" extras.
 * The user types a name and can pick members through AddDepartmentMemberActivity in select mode.
 * Confirm sends CreateDepartment on the shared Volley queue, tagged "addsubdepartment". Picks come
 * back in onActivityResult as an "{index:id,...}" string, which is kept as-is and counted for
 * display. The reply reaches OnHttpRequestSuccess through the packet listener registered in
 * onCreate. A reply that is not an array goes to OnFailed, where ret "ok" closes with result 20
 * and "existed" reports a duplicate name.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.view.EditTextWithDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSubDepartmentActivity extends BaseActivity implements IHttpRequest{
	
	private TextView m_textHeadTitle;
	private TextView m_textRight;
	private TextView m_textBack;
	private TextView m_textDepartmentName;
	private TextView m_textCount;
	private RelativeLayout m_layoutDepart;
	private RelativeLayout m_layoutSelect;
	private EditTextWithDel m_editTeamName;
	
	//新部门名字
	private String m_strNewName;
	
	
	/**
	 * Parent department name from the "name" extra, shown read-only.
	 */
	private String m_strDepartmentName;
	
	/**
	 * Null until the picker returns; sent to the picker to preselect members and passed on to
	 * CreateDepartment.
	 */
	private String m_strMemberJson;
	
	/**
	 * Parent department ID from the "id" extra, default 0; also given to the picker.
	 */
	private long m_ulDepartmentID;
	
	private RequestQueue m_queue;
	private MyApplication m_application;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_department);  
		
		m_textHeadTitle = (TextView)findViewById(R.id.text_title);
		m_textRight = (TextView)findViewById(R.id.text_right);
		m_textBack = (TextView)findViewById(R.id.text_back);
		m_textCount = (TextView)findViewById(R.id.text_count);
		m_textDepartmentName = (TextView)findViewById(R.id.text_department_name);
		m_editTeamName = (EditTextWithDel)findViewById(R.id.edit_team_name);
		m_layoutDepart = (RelativeLayout)findViewById(R.id.layout_department);
		m_layoutSelect = (RelativeLayout)findViewById(R.id.layout_select);
		
		m_textHeadTitle.setText("添加子部门");
		m_textRight.setVisibility(View.VISIBLE);
		m_textBack.setVisibility(View.VISIBLE);
		
		m_strDepartmentName = getIntent().getStringExtra("name");
		m_ulDepartmentID = getIntent().getLongExtra("id", 0);
		m_textDepartmentName.setText(m_strDepartmentName);
		// Starts at 0 because no members have been picked yet.
		m_textCount.setText("0");
		
        m_application = (MyApplication)getApplication();
        m_queue = m_application.getmRequestQueue();
        m_application.m_responseSuccess.AddPacketNotifyListener(this);
        
        m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				m_queue.cancelAll("addsubdepartment");
				m_application.m_responseSuccess.RemovePacketNotifyListener(AddSubDepartmentActivity.this);
				
				finish();
				
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		
		m_textRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_strNewName = m_editTeamName.getText().toString();
				// Only an exactly empty name is rejected; a name of spaces passes.
				if(m_strNewName.equals("")) {
					Toast.makeText(AddSubDepartmentActivity.this, "名称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				
				CreateDepartment();
			}
		});
		
		m_layoutDepart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		
		m_layoutSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(AddSubDepartmentActivity.this,AddDepartmentMemberActivity.class);

				intent.putExtra("id", m_ulDepartmentID);
				intent.putExtra("json", m_strMemberJson);
				// Select mode makes the picker return its choice with result 200 instead of
				// posting it.
				intent.putExtra("select", true);
				
				// onActivityResult checks only the result code, not this request code 20.
				startActivityForResult(intent, 20);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

			}
		});
		
		
		
	}
	
	//创建部门
	private void CreateDepartment() {

		long ulUserID = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		long ulCompanyID = m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyID;
		// m_strMemberJson is still null here when no members were picked.
		JsonArrayRequest request = m_application.m_responseSuccess.CreateDepartment(ulUserID, m_ulDepartmentID, 
				ulCompanyID, m_strNewName, m_strMemberJson);
		
		request.setTag("addsubdepartment");
		m_queue.add(request);
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result 200 comes only from the picker's confirm, which always attaches the "json" extra.
		if (resultCode == 200) {
			//添加人数
			m_strMemberJson = data.getStringExtra("json");
			// Counts the comma-separated entries: "{0:7,1:12}" splits into two, so the count shows
			// 2.
			String [] arrayMember = m_strMemberJson.replace("{", "").replace("}", "").split(",");
			
			m_textCount.setText(arrayMember.length + "");

		}
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Stays "" if the tag or result lookup throws; OnFailed then only logs.
		String strResult = "";
		try {
			  JSONObject json = jsonArray.getJSONObject(0);
			  String tagString = json.getString("tag");

			  if(tagString.equals("addsubdepartment")){
				  strResult = json.getString("result");
				  OnSuccess(strResult);
			  }

	        } catch (Exception e) {
	            e.printStackTrace();
	            OnFailed(strResult);
	        }
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}
	
	private void OnSuccess(String strResult) throws JSONException {
		// an object result throws here and is then handled by OnFailed
		new JSONArray(strResult);
		
	}
	
	/**
	 * ret "ok" closes with result 20 and "existed" reports a duplicate name; any other value shows
	 * nothing. An input that is not a JSON object is only logged.
	 */
	private void OnFailed(String strResult) {
		try {
			JSONObject json = new JSONObject(strResult);
			String szRet = json.getString("ret");

			if (szRet != null && szRet.equals("ok")) {
				Toast.makeText(AddSubDepartmentActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
				setResult(20);
				finish();
				
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				
				m_queue.cancelAll("addsubdepartment");
				m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			}
			else if (szRet != null && szRet.equals("existed")) {
				Toast.makeText(AddSubDepartmentActivity.this, "存在同名部门!", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	      
	    boolean bResult = false;
	    // Back cancels the pending create request and deregisters before closing.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	m_queue.cancelAll("addsubdepartment");
	    	m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	    	
	    	finish();
	    	
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			
	        bResult = true;
	    } else {  
	        bResult = super.onKeyDown(keyCode, event);  
	    }
	      
	    return bResult;  
	} 
	
	@Override
	protected void onDestroy() {
		// Also when the screen goes other than by back or a create.
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		super.onDestroy();
	}
	

}
