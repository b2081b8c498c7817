/*
 * Lets the user rename one department. onCreate fills the edit box with the current name from the
 * intent and registers the screen for HTTP replies, and the right-hand title button sends the new
 * name unless it is empty. OnHttpRequestSuccess passes on only replies tagged "departmentupdate"
 * and hands them to OnFailed. When ret is "ok", OnFailed updates the cached name, returns the new
 * name with result code 20 and finishes.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.view.EditTextWithDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentUpdateNameActivity extends BaseActivity implements IHttpRequest{

	private TextView m_textBack;
	private TextView m_textHeadTitle;
	private TextView m_textRight;
	private EditTextWithDel m_editTeamName;
	
	private String m_strName;
	/**
	 * Name last submitted; OnFailed writes this value to the cache and the result, not the current
	 * text of the edit box.
	 */
	private String m_strNewName;
	private long m_ulDepartmentID;
	
	private MyApplication m_application;
	private RequestQueue m_queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_name);
		
		m_textHeadTitle = (TextView) findViewById(R.id.text_title);
		m_textRight = (TextView) findViewById(R.id.text_right);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_editTeamName = (EditTextWithDel) findViewById(R.id.edit_team_name);
		
		m_textHeadTitle.setText("编辑名称");
		m_strName = getIntent().getStringExtra("name");
		m_ulDepartmentID = getIntent().getLongExtra("departmentid", 0);
		m_editTeamName.setText(m_strName);
		m_textRight.setVisibility(View.VISIBLE);
		m_textBack.setVisibility(View.VISIBLE);
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Registered for the whole life of the screen, unlike the member screen, which registers
		// per delete; it is removed on back, after a successful rename and in onDestroy.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_textBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				m_queue.cancelAll("departmentupdate");
				m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentUpdateNameActivity.this);
				DepartmentUpdateNameActivity.this.finish();
				DepartmentUpdateNameActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_textRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				m_strNewName = m_editTeamName.getText().toString();
				// Only an exactly empty string is refused; a name made only of spaces is sent as
				// it is.
				if(m_strNewName.equals(""))
					Toast.makeText(DepartmentUpdateNameActivity.this,"名称不能为空",Toast.LENGTH_SHORT).show();
				else
					UpdateDepartmentName(m_strNewName);
			}
		});
		
	}

	private void UpdateDepartmentName(String strName){
		JsonArrayRequest jr = m_application.m_responseSuccess.UpdateDepartmentName(strName, m_ulDepartmentID);
		// Tag used by cancelAll on back and after a successful rename.
		jr.setTag("departmentupdate");
		m_queue.add(jr);
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if(szXNS.equals("XNS_IM")) {
			if(szCmd.equals("FETCH_USER_DEPARTMENT")) {
			}
		}
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		String strResult = "";
		JSONObject object;
		try
		{
			object = jsonArray.getJSONObject(0);
			// A reply whose first element has another tag is ignored without a toast; a missing
			// tag throws and reaches OnFailed with an empty result, which is only logged.
			if(object.getString("tag").equals("departmentupdate")){
				strResult = jsonArray.getJSONObject(0).getString("result");
				OnSuccess(strResult);
			}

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
	
	private void OnFailed(String strResult)
	{
		JSONObject jsonobj;
		String szRet = "";
		try {
			jsonobj = new JSONObject(strResult);
			szRet = jsonobj.getString("ret");
			if(szRet != null && szRet.equals("ok")){
				// The cache is updated before the screen finishes, so the name is already changed
				// there when the launching screen resumes.
				m_application.GetCacheInstance().UpdateDepartmentName(m_strNewName, m_ulDepartmentID);
				Toast.makeText(this,"更新成功",Toast.LENGTH_SHORT).show();
				
				Intent data = new Intent();
				data.putExtra("name", m_strNewName);
				// Result code 20 is the code that DepartmentManageMemberActivity.onActivityResult
				// treats as a change; the new name is passed in the "name" extra.
				setResult(20, data);
				DepartmentUpdateNameActivity.this.finish();
				DepartmentUpdateNameActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				m_queue.cancelAll("departmentupdate");
				m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			}else{
				Toast.makeText(this,"更新失败",Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		// Only a toast is shown: the listener stays registered and the screen stays open, so the
		// user can send the name again.
		Toast.makeText(this,"更新失败",Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		// Also when the screen goes other than by back or a rename.
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			m_queue.cancelAll("departmentupdate");
			m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentUpdateNameActivity.this);
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);  
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
}
