/*
 * Drives the sign-up screen. On request, the activity makes a six-digit code itself and sends it
 * by SOAP to an SMS web service on a background thread. The register button checks every field
 * locally, including that the typed code and mobile match the ones the code was sent to, before
 * queueing a Volley request through the application's shared response object. The reply reaches
 * OnHttpRequestSuccess, which branches on its "ret" value; on "ok" it opens the join/create
 * company screen with the entered credentials. The activity subscribes as a packet listener in
 * onCreate and unsubscribes in onDestroy.
 */
package cn.im.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.config.Constants;
import cn.im.app.MyApplication;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.util.CMTool;
import cn.im.view.EditTextWithDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 注册
 * 
 */
public class RegisterActivity extends BaseActivity implements IHttpRequest{
	
	private EditTextWithDel m_editMobile, m_editCode, m_editUsername, m_editPassword,
			m_editFirmPassword;
	
	private Button m_btnSendCode, m_btnRegister;
	
	private TextView m_textHeadTitle;
	private TextView m_textBack;

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	private RequestQueue m_queue;
	private MyApplication m_application;
	
	/** 发送验证码网络地址 */
	private final String SERVICE_URL = Constants.ServerUrl("http://sms.example/SendMsg/SendMsgWebService.asmx");
	private final String SERVICE_NS = "http://tempuri.org/";
	private final String SEND_CODE = "Send";
	/**
	 * Holds the SOAP send while it runs; the watcher thread in OnSendCode waits on it and reads
	 * its String result.
	 */
	private FutureTask<Object> m_futureTask;
	private String m_szMobile;      // 手机号
	private ProgressDialog m_progressDialog;
	
	private String m_szCode = "";  // 验证码
	/**
	 * Recorded with the code, so editing the mobile field after sending makes the register check
	 * fail even when the typed code is right.
	 */
	private String m_szCodeMobile;  // 验证码发往的手机号
	private String m_szUsername;   // 用户名
	private String m_szPassword;  // 密码
	private String m_szFirmPassword;  // 确认密码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		m_textHeadTitle = (TextView) findViewById(R.id.text_title);
		m_editMobile = (EditTextWithDel) findViewById(R.id.edit_mobile);
		m_editCode = (EditTextWithDel) findViewById(R.id.edit_verify_code);
		m_editUsername = (EditTextWithDel) findViewById(R.id.edit_username);
		m_editPassword = (EditTextWithDel) findViewById(R.id.edit_password);
		m_editFirmPassword = (EditTextWithDel) findViewById(R.id.edit_firm_password);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_btnSendCode = (Button) findViewById(R.id.btn_verify_code);
		m_btnRegister = (Button) findViewById(R.id.btn_register);
		m_application = (MyApplication) RegisterActivity.this.getApplication();
		m_queue = m_application.getmRequestQueue();
		
		// Subscribes to replies from the shared request layer, so requests queued in Register are
		// answered in OnHttpRequestSuccess.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		// 设置文本
		m_textHeadTitle.setText("注册");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// Checks run in order (network, non-empty, CMTool.getIsMobile), each failure shows a toast
		// and stops, and only a number passing all three reaches OnSendCode.
		m_btnSendCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 网络不可用
				if(! CMTool.CheckNetwork(RegisterActivity.this)){
					Toast toast = Toast.makeText(RegisterActivity.this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
					toast.show();
				}else{
					String strMobile = m_editMobile.getText().toString();
					// 验证手机号是否为空
					if(strMobile == null || strMobile.equals("")){
						Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
					}
					// 验证手机号码是否合法
					else{
						if(!CMTool.getIsMobile(strMobile)){
							Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
						}else{
							OnSendCode(strMobile);
						}			
					}
				}
				
			}
		});
		
		// Each check stops at the first failure. Both passwords must be non-empty and at least 6
		// characters before they are compared, so "12345" in either field is reported as too short
		// rather than as a mismatch.
		m_btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				m_szMobile = m_editMobile.getText().toString();
				String strCode = m_editCode.getText().toString();
				m_szUsername = m_editUsername.getText().toString();
				m_szPassword = m_editPassword.getText().toString();
				m_szFirmPassword = m_editFirmPassword.getText().toString();
				if (m_szMobile == null || m_szMobile.equals("")) {
					Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if(!CMTool.getIsMobile(m_szMobile)){
						Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}else{
						// 验证码为空
						if(strCode == null || strCode.equals("")){
							Toast.makeText(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
						}else if(!strCode.equals(m_szCode) || !m_szMobile.equals(m_szCodeMobile)){
							Toast.makeText(RegisterActivity.this, "验证码不一致", Toast.LENGTH_SHORT).show();
						}else{			
							// 验证用户名是否为空
							if(m_szUsername == null || m_szUsername.equals("")){
								Toast.makeText(RegisterActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
							}
							// 验证密码是否为空
							else if(m_szPassword == null || m_szPassword.equals("")){
								Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
							}else if(m_szPassword.length() < 6){
								Toast.makeText(RegisterActivity.this, "您输入的密码过短", Toast.LENGTH_SHORT).show();
							}else if(m_szFirmPassword == null || m_szFirmPassword.equals("")){
								Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
							}else if(m_szFirmPassword.length() < 6){
								Toast.makeText(RegisterActivity.this, "您输入的密码过短", Toast.LENGTH_SHORT).show();
							}else{			
								if(!m_szFirmPassword.equals(m_szPassword)){
									Toast.makeText(RegisterActivity.this, "密码输入不一致", Toast.LENGTH_SHORT).show();
								}else{
									// 验证该手机号是否已经被注册
									Register();			
								}
							 }			
						}
					}
				}
			}
		});
	}
	
	/**
	 * 向系统发送注册请求，结果在 OnHttpRequestSuccess 中处理
	 */
	private void Register() {
		// The tag lets onDestroy and the success handler cancel outstanding requests of this kind
		// with cancelAll.
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.UserIsLogin(m_szMobile);
		jsonArrayRequest.setTag("userislogin");
		m_queue.add(jsonArrayRequest);
		// 监听回调
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Volley's cancelAll stops delivery of pending tagged replies once the activity is gone.
		m_queue.cancelAll("userislogin");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	private void OnSendCode(String strMobile){
		// The button is made clickable again when the send fails or when the 60-second countdown
		// in UpdateUITask ends.
		m_btnSendCode.setClickable(false);		
		// 得到手机号
		m_szMobile = m_editMobile.getText().toString().trim();
		// Tests the trimmed field text, not the strMobile argument, against 6 to 20 digits.
		if(!m_szMobile.matches("^\\d{6,20}$")){
			Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
			toast.setText("请填写正确的手机号");
			toast.show();
		}else{
			// 生成六位验证码
			m_szCode = String.format("%06d", new SecureRandom().nextInt(1000000)); 
			m_szCodeMobile = m_szMobile;
			// Wrapping the Callable in a FutureTask lets the watcher thread below fetch its
			// result, or the exception it threw, through get().
			m_futureTask = new FutureTask<Object>(new CallSendCode());
			Thread sendCodeThread = new Thread(m_futureTask);
			sendCodeThread.start();
			
			// 显示等待框
			m_progressDialog = new ProgressDialog(RegisterActivity.this);
			m_progressDialog.setMessage("注册中，请稍等...");
			m_progressDialog.setCancelable(false);
			m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.show();
			
			// 启动查询线程，查询情况并响应
			new Thread(){
				// Runs off the UI thread. It waits for the send to finish, dismisses the dialog,
				// and treats any reply containing "success" as sent.
				public void run(){
					while(m_futureTask.isDone() != true);
					m_progressDialog.dismiss();
					try{
						// Toast needs a Looper on the thread that creates it, so one is prepared
						// here and run by Looper.loop() in the finally block.
						Looper.prepare(); //定义一个Looper
						boolean bIsSuccess = false;
						String szRes = (String)m_futureTask.get();						
						if( szRes.contains("success")){
							bIsSuccess = true;
						}
						if(bIsSuccess){					
							Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("验证码已发送至您的手机，请注意查收");
							toast.show();
							
							// Starts the 60-second countdown that relabels the send button and
							// finally re-enables it.
							new UpdateUITask().execute();
						}else{
							Toast toast = Toast.makeText(RegisterActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("发送失败");
							toast.show();
							m_btnSendCode.setClickable(true);
						}
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(RegisterActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
						m_btnSendCode.setClickable(true);
						return;
					}finally{
						Looper.loop();
					}
				}
			}.start();
		}
	}

	/**
	 * Builds a JSON message holding the target mobile and the code text and sends it as the
	 * "jsonString" argument of a SOAP 1.2 "Send" call with .NET encoding. It returns the first
	 * property of the response body, or "0" when there is no response. An exception from ht.call
	 * passes through the FutureTask, so get() throws it and the watcher reports failure.
	 */
	private class CallSendCode implements Callable<Object>{
		public Object call() throws Exception {
			
			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;
			SoapSerializationEnvelope envelope = 
					new SoapSerializationEnvelope(SoapEnvelope.VER12);
			
			String jsonStr = "";
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("UserType", 0);
				jsonObject.put("SendUserId", 0);
				jsonObject.put("SendTime", "");
				jsonObject.put("ReceivePhoneNumber", m_szMobile);
				jsonObject.put("PlatForm", "Android");
				jsonObject.put("Content", "感谢您对易通的支持,您的验证码是:" + m_szCode);
				jsonStr = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			SoapObject soapObject=new SoapObject(SERVICE_NS, SEND_CODE);
			soapObject.addProperty("jsonString", jsonStr);
		    envelope.bodyOut = soapObject;  
		    envelope.dotNet = true;
		    ht.call(SERVICE_NS + SEND_CODE, envelope);
			String szRes = "0";
			if (envelope.getResponse() != null){
				SoapObject result = (SoapObject)envelope.bodyIn;
				szRes = result.getProperty(0).toString();
			}
			
			return szRes;
		}
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		try{
			JSONObject json = jsonArray.getJSONObject(0);
			String tagString = json.getString("tag");
			// 得到注册结果
			String strResult = json.getString("result");
			
			if(tagString.equals("userislogin")){
				try{
					JSONObject jsonResult = new JSONObject(strResult);
					String szRet = jsonResult.getString("ret");
					// 当前输入手机号注册成功
					if (szRet != null && szRet.equals("ok")) {
						// 注册成功
						Toast toast = Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT);
						toast.show();
						
						// Passes the mobile as the username, along with the password and the
						// entered name, and starts the screen with request code 20.
						Intent intent = new Intent(RegisterActivity.this, JoinCreateCompanyActivity.class);
						intent.putExtra("username", m_editMobile.getText().toString());
                        intent.putExtra("password", m_editPassword.getText().toString());
                        intent.putExtra("realname", m_editUsername.getText().toString());
						startActivityForResult(intent, 20);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						
						// After success the activity cancels leftover requests of this tag and
						// stops listening, so later replies no longer reach it.
						m_queue.cancelAll("userislogin");
						m_application.m_responseSuccess.RemovePacketNotifyListener(RegisterActivity.this);
					}
					// 当前输入手机号已经注册
					else if (szRet != null && szRet.equals("existed")) {
						Toast toast = Toast.makeText(RegisterActivity.this, "账号已存在,请直接登录!", Toast.LENGTH_SHORT);
						toast.show();						
					}
					else if (szRet != null && szRet.equals("waiting")) {						
						Toast toast = Toast.makeText(RegisterActivity.this, "账号已注册,企业管理员审核中,请等待!", Toast.LENGTH_SHORT);
						toast.show();
					}
					else if (szRet != null && szRet.equals("error")) {						
						Toast toast = Toast.makeText(RegisterActivity.this, "注册失败!", Toast.LENGTH_SHORT);
						toast.show();
					}
					else if (szRet != null && szRet.equals("refuse")) {						
						Toast toast = Toast.makeText(RegisterActivity.this, "账号已注册,企业管理员拒绝加入,请联系企业管理员!", Toast.LENGTH_SHORT);
						toast.show();
					}
				}catch(Exception e){
					e.printStackTrace();
				}	
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
		
	}
	
	
	/**
	 * Counts from 60 down to 1, sleeping one second before each publish, so the button reads
	 * 重新获取(60) through 重新获取(1). An interruption is only logged and the countdown continues.
	 */
	private class UpdateUITask extends AsyncTask<String , String , String> {

		@Override
		protected String doInBackground(String... params) {
			for (int nCount = 60; nCount != 0; --nCount) {
				try{
					Thread.sleep(1000);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				publishProgress(String.valueOf(nCount));
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after the last tick and restores the button's label and
			// clickability.
			m_btnSendCode.setClickable(true);
			m_btnSendCode.setText("点击获取");
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			m_btnSendCode.setText(String.format("重新获取(%s)", values[0]));
			super.onProgressUpdate(values);
		}
		
		
		
	}
}
