/*
 * Shows the account-and-security screen for the local user model taken from the application's
 * m_IMCImpl: mobile number, bound email, and rows for changing the email or password. Both change
 * rows open SetTextActivity with a type code, and onActivityResult redraws the email when that
 * screen returns result code 100. The mobile row has a click listener that does nothing.
 */
package cn.im.personal.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;

public class AccountSecurityActivity extends BaseActivity {

	private TextView m_textHeadTitle;
	private TextView m_textBack;
	
	private RelativeLayout m_layoutSetEmail;
	private RelativeLayout m_layoutSetMobile;
	private RelativeLayout m_layoutSetPassword;
	
	private TextView m_textMobile;
	private TextView m_textEmail;
	private MyApplication m_application;
	/**
	 * Held so onActivityResult can read the email again from this same object; the result Intent
	 * is not read.
	 */
	private ImsUserModel m_imsUserModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_security);
		
		m_textHeadTitle = (TextView)findViewById(R.id.text_title);
		m_textBack = (TextView)findViewById(R.id.text_back);
		
		m_textEmail = (TextView)findViewById(R.id.text_email);
		m_textMobile = (TextView)findViewById(R.id.text_mobile);
		
		m_layoutSetEmail = (RelativeLayout)findViewById(R.id.layout_set_email);
		m_layoutSetMobile = (RelativeLayout)findViewById(R.id.layout_set_mobile);
		m_layoutSetPassword = (RelativeLayout)findViewById(R.id.layout_modify_password);
		
		m_textHeadTitle.setText("帐号与安全");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_application = (MyApplication) getApplication();
		m_imsUserModel = m_application.m_IMCImpl.GetLocalUserModel();
		m_textMobile.setText(m_imsUserModel.m_strMobile);
		
		// A null or empty email is shown as "未绑定" instead of a blank field.
		if (m_imsUserModel.m_strEmail != null && !m_imsUserModel.m_strEmail.equals("")) {

			m_textEmail.setText(m_imsUserModel.m_strEmail);
		} else {

			m_textEmail.setText("未绑定");
		}
		
		m_layoutSetMobile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});
		
		m_layoutSetEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				OnShowSetTextActivity(SetTextActivity.SET_USERINFO_EMAIL);
			}
		});
		
		m_layoutSetPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				OnShowSetTextActivity(SetTextActivity.SET_USERINFO_PASSWORD);
			}
		});
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	/***
	 * 打开修改页面
	 * @param sType - 修改类型
	 */
	private void OnShowSetTextActivity(short sType){
		
		Intent intent = new Intent(AccountSecurityActivity.this
				, SetTextActivity.class);
		// The type goes in as a short extra under the key "SET_TYPE".
		intent.putExtra("SET_TYPE", sType);
		// Request code 20 is not checked on return; only the result code is.
		startActivityForResult(intent, 20);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bResult = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Returning true consumes the back key so the base class does not handle it as well;
			// every other key goes to the base class.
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
		
		// Any other result code, including a cancelled screen, leaves the display as it was.
		if(resultCode == 100){
			
			if (m_imsUserModel.m_strEmail != null && !m_imsUserModel.m_strEmail.equals("")) {

				m_textEmail.setText(m_imsUserModel.m_strEmail);
				// The cache is updated and the toast shown only when the model now has a non-empty
				// email.
				m_application.GetCacheInstance().SetImsUserModel(m_imsUserModel);
				Toast.makeText(AccountSecurityActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
			} else {

				m_textEmail.setText("未绑定");
			}
		}
	}

}
