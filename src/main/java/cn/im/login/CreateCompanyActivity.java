/*
 * Collects a company name and description and sends them as a volley request tagged
 * "createcompany", together with the username, password and real name passed in by the launching
 * screen. Replies reach OnHttpRequestSuccess through the listener registered on m_responseSuccess
 * in onCreate. That method hands the result string to OnSuccess and, when that throws, to
 * OnFailed, which reads the ret field. Back navigation and a successful create cancel the tagged
 * requests and remove the listener.
 */
package cn.im.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCompanyActivity extends BaseActivity implements IHttpRequest
{	
	private MyApplication m_application;
	private RequestQueue m_queue ;
	
	private TextView m_textTitle;
	private TextView m_textBack;
	
	private EditText m_editName;
	private EditText m_editDescription;
	
	private Button m_btnCreate;	
	private String m_strCompanyName;
	private String m_strDescription;
	/**
	 * Username, password and real name come from the launching intent's extras and are null when
	 * an extra is missing; they are only forwarded to CreateCompany.
	 */
	private String m_szUserName;
	private String m_szPassword;
	private String m_szRealName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_company);
		
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textBack = (TextView)findViewById(R.id.text_back);
		
		m_editDescription = (EditText)findViewById(R.id.text_description);
		m_editName = (EditText)findViewById(R.id.text_name);
		
		m_btnCreate = (Button)findViewById(R.id.btn_create);
		
		m_szPassword = getIntent().getStringExtra("password");
		m_szUserName = getIntent().getStringExtra("username");
		m_szRealName = getIntent().getStringExtra("realname");
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// This registration is what routes replies to OnHttpRequestSuccess; back navigation, a
		// successful create and onDestroy each remove it again.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_textTitle.setText("创建企业");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_queue.cancelAll("createcompany");
				m_application.m_responseSuccess.RemovePacketNotifyListener(CreateCompanyActivity.this);
				CreateCompanyActivity.this.finish();
				CreateCompanyActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				m_strCompanyName = m_editName.getText().toString();
				m_strDescription = m_editDescription.getText().toString();
				
				// Only an empty name is rejected, so a name made of spaces passes; the description
				// may be empty.
				if(m_strCompanyName != null && !m_strCompanyName.equals(""))
				{
					CreateCompany();
				}
				else
				{
					Toast.makeText(CreateCompanyActivity.this, "企业名称不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 页面返回事件处理函数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_queue.cancelAll("createcompany");
			m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
		}
		else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
	private void CreateCompany()
	{
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.CreateCompany(m_szUserName, m_szPassword, m_szRealName,
																						  m_strCompanyName, m_strDescription);
		// This tag is what the cancelAll("createcompany") calls on back and on success match.
		jsonArrayRequest.setTag("createcompany");
		m_queue.add(jsonArrayRequest);
	}
	
	/**
	 * 结果若不是JSON数组则抛出异常，由OnFailed按JSON对象解析
	 */
	private void OnSuccess(String strResult) throws JSONException
	{
		// An array result returns here with no toast or navigation; only a non-array result moves
		// on to OnFailed, through the thrown exception.
		new JSONArray(strResult);	
	}
	
	private void OnFailed(String strResult) 
	{
		try {
			JSONObject jsonObject = new JSONObject(strResult);
		
			String szRet = jsonObject.getString("ret");
			// A ret of "ok" means the company was made. "existed", any other value, or a missing
			// ret field (which throws into the catch) ends in a toast, and the user stays on this
			// screen.
			if(szRet != null && szRet.equals("ok"))
			{
				Toast.makeText(CreateCompanyActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
				
				Intent loginIntent = new Intent(this, LoginActivity.class);
				// CLEAR_TOP finishes the activities above an existing LoginActivity in the task,
				// so the user returns to that login screen instead of getting a new one stacked on
				// top.
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(loginIntent);
				
				m_queue.cancelAll("createcompany");
				m_application.m_responseSuccess.RemovePacketNotifyListener(this);
				
				this.finish();
				this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			else if(szRet != null && szRet.equals("existed"))
			{
				Toast.makeText(CreateCompanyActivity.this, "企业已存在!", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(CreateCompanyActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CreateCompanyActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		String  strTag = "";
		String szResult = "";
		try {
			// Only the first element is read; its tag decides whether the reply belongs to this
			// screen, and replies with other tags are ignored.
			JSONObject jsonTempObject = jsonArray.getJSONObject(0);
			strTag = jsonTempObject.getString("tag");
			if(strTag.equals("createcompany"))
			{
				szResult = jsonTempObject.getString("result");
				OnSuccess(szResult);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// Reached when OnSuccess throws, with szResult holding the result text. Also reached
			// when the tag or result can't be read, and then szResult is whatever was assigned
			// before the failure.
			OnFailed(szResult);
		}
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}

}
