/*
 * Resets a password by phone verification in two steps. The send-code button checks the network
 * and the number, then OnSendCode makes a random six-digit code and sends it by SMS through a SOAP
 * web service on a background FutureTask. A second thread waits for that task, reports the outcome
 * and starts a 60-second countdown before the button works again. The register button compares the
 * entered code and number with those the code was sent to, checks both passwords, and sends a
 * volley request tagged "resetpassword". Its reply comes back through OnHttpRequestSuccess via the
 * listener registered on m_responseSuccess.
 */
package cn.im.login;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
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

public class FindPasswordActivity extends BaseActivity implements IHttpRequest{
	private MyApplication m_application;
	private RequestQueue m_queue ;
    public static final String SMS_RECEIVED_ACTION="android.provider.Telephony.SMS_RECEIVED";
	
    private TextView m_textHeadTitle;
    private EditTextWithDel m_editMobile;
    private EditTextWithDel m_editCode;
    private EditTextWithDel m_editPassword;
    private EditTextWithDel m_editFirmPassword;
    private TextView m_textBack;
    private Button m_btnSendCode;
    private Button m_btnRegister;
    private String m_szMobile;
    private String m_szPassword;
    private String m_szFirmPassword;
	
	
    //短信发送相关
	private final String SERVICE_URL=Constants.ServerUrl("http://sms.example/SendMsg/SendMsgWebService.asmx");
	private final String SERVICE_NS="http://tempuri.org/";
	private final String SEND_CODE="Send";
	/**
	 * Carries the SOAP call's result, or its exception, from the sending thread to the watcher
	 * thread in OnSendCode.
	 */
	private FutureTask<Object> m_futureTask;
	/**
	 * Holds the last generated code; the register check compares the typed code with it.
	 */
	private String m_szCode="";
	private String m_szCodeMobile;  // 验证码发往的手机号
	private ProgressDialog m_progressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		m_textHeadTitle = (TextView) findViewById(R.id.text_title);
		m_editMobile = (EditTextWithDel) findViewById(R.id.edit_mobile);
		m_editCode = (EditTextWithDel) findViewById(R.id.edit_verify_code);
		m_editPassword = (EditTextWithDel) findViewById(R.id.edit_password);
		m_editFirmPassword = (EditTextWithDel) findViewById(R.id.edit_firm_password);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_btnSendCode = (Button) findViewById(R.id.btn_verify_code);
		m_btnRegister = (Button) findViewById(R.id.btn_register);
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_textHeadTitle.setText("找回密码");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FindPasswordActivity.this.finish();
				FindPasswordActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnSendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!CMTool.CheckNetwork(FindPasswordActivity.this))
				{
					Toast netToast = Toast.makeText(FindPasswordActivity.this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
					netToast.show();
				}
				else
				{
					String strMobile = m_editMobile.getText().toString();
					if(strMobile != null && !strMobile.equals(""))
					{
						if(!CMTool.getIsMobile(strMobile))
						{
							Toast.makeText(FindPasswordActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show(); 
						}
						else
						{
							OnSendCode(strMobile);
						}
					}
					else
					{
						Toast.makeText(FindPasswordActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show(); 
					}
				}
			}
		});
		
		m_btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_szMobile = m_editMobile.getText().toString();
				String strCode = m_editCode.getText().toString();
				m_szPassword = m_editPassword.getText().toString();
				m_szFirmPassword = m_editFirmPassword.getText().toString();
				
				// Checks run in order and stop at the first failure: number present and valid,
				// code present, code and number equal to the last ones sent, password present and
				// at least 6 characters, then the confirmation present, long enough and equal.
				// Before any code is sent m_szCodeMobile is null, so the code check always fails.
				if(m_szMobile != null && !m_szMobile.equals(""))
				{
					if(!CMTool.getIsMobile(m_szMobile))
					{
						Toast.makeText(FindPasswordActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show(); 
					}
					else if(strCode == null || strCode.equals(""))
					{
						Toast.makeText(FindPasswordActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show(); 
					}
					else if(!strCode.equals(m_szCode) || !m_szMobile.equals(m_szCodeMobile))
					{
						// A correct code typed after the phone number was changed is rejected here
						// too, so a new number needs a new code.
						Toast.makeText(FindPasswordActivity.this, "验证码不一致", Toast.LENGTH_SHORT).show(); 
					}
					else if(m_szPassword != null && !m_szPassword.equals(""))
					{
						if(m_szPassword.length()<6)
						{
							Toast.makeText(FindPasswordActivity.this, "您输入的密码过短", Toast.LENGTH_SHORT).show(); 
						}
						else if(m_szFirmPassword != null && !m_szFirmPassword.equals(""))
						{
							if(m_szFirmPassword.length()<6)
							{
								Toast.makeText(FindPasswordActivity.this, "您输入的密码过短", Toast.LENGTH_SHORT).show(); 
							}
							else if(!m_szFirmPassword.equals(m_szPassword))
							{
								Toast.makeText(FindPasswordActivity.this, "密码输入不一致", Toast.LENGTH_SHORT).show(); 
							}
							else
							{
								ResetPassword();
							}
						}
						else
						{
							Toast.makeText(FindPasswordActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show(); 
						}
					}
					else
					{
						Toast.makeText(FindPasswordActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show(); 
					}
				}
				else
				{
					Toast.makeText(FindPasswordActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show(); 
				}
			}
		});
	}
	
	private void ResetPassword()
	{
		// Sends the mobile and the new password as a request tagged "resetpassword", the tag that
		// onDestroy, the back key and the success reply cancel.
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.ResetUserPassword(m_szMobile, m_szPassword);
		jsonArrayRequest.setTag("resetpassword");
		m_queue.add(jsonArrayRequest);
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy is the only cleanup when the user leaves through the title bar's back text,
		// whose handler only finishes.
		m_queue.cancelAll("resetpassword");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	/**
	 * Builds the SMS as JSON with the target number and the code in its content, wraps it as the
	 * jsonString parameter of a SOAP 1.2 Send call, and returns the first property of the reply
	 * body as text, or "0" when there is no response.
	 */
	private class CallSendCode implements Callable<Object>
	{
		@Override
		public Object call() throws Exception {
			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			String jsonStr = "";
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("UserType", 0);
				jsonObject.put("SendUserId", 0);
				jsonObject.put("SendTime", "");
				jsonObject.put("ReceivePhoneNumber", m_szMobile);
				jsonObject.put("PlatForm", "Android");
				jsonObject.put("Content", "验证码" + m_szCode);
				jsonStr = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SoapObject soapObject = new SoapObject(SERVICE_NS, SEND_CODE);
			soapObject.addProperty("jsonString", jsonStr);
			envelope.bodyOut = soapObject;
			// dotNet makes ksoap2 encode the parameter in the form ASP.NET web services expect.
			envelope.dotNet = true;

			// The SOAP action is SERVICE_NS followed by SEND_CODE; the call blocks this background
			// thread until the service replies or throws.
			ht.call(SERVICE_NS + SEND_CODE, envelope);

			String szRes = "0";
			if (envelope.getResponse() != null) {
				SoapObject result = (SoapObject) envelope.bodyIn;
				szRes = result.getProperty(0).toString();
			}
			return szRes;
		}
	}
	
	private void OnSendCode(String strMobile)
	{
		//检查手机号码是否正确
		m_btnSendCode.setClickable(false);
		// The strMobile argument is not used; the number is read again from the field, trimmed,
		// and must be 6 to 20 digits.
		m_szMobile = m_editMobile.getText().toString().trim();
		if(!m_szMobile.matches("^\\d{6,20}$"))
		{
			Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText("请填写正确的手机号");
			toast.show();
		}
		else
		{
		 	//产生随机数
			m_szCode = String.format("%06d", new SecureRandom().nextInt(1000000));
			// The code above is 0 to 999999 padded by %06d, so 42 becomes "000042"; storing the
			// number with it lets register reject a code sent to another number.
			m_szCodeMobile = m_szMobile;
			//处理发送短信网络操作
			m_futureTask = new FutureTask<Object>(new CallSendCode());
			// The SOAP call runs on its own thread because Android forbids network access on the
			// UI thread.
			Thread sendCodeThread = new Thread(m_futureTask);
			sendCodeThread.start();
			
			//弹出进度条
			m_progressDialog = new ProgressDialog(this);
			m_progressDialog.setMessage("注册中，请稍等...");
			// The dialog can't be cancelled, so the user can't act until the watcher thread
			// dismisses it.
			m_progressDialog.setCancelable(false);
			m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.show();
			
			new Thread()
			{
				// On this watcher thread the loop below spins until the FutureTask is done, so
				// get() doesn't block; it either returns the reply or throws the call's failure
				// wrapped in an ExecutionException.
				public void run()
				{
					while(!m_futureTask.isDone());
					m_progressDialog.dismiss();
					
					try {
						// This thread gets a Looper so that Toast and AsyncTask can be created on
						// it; Looper.loop in finally then runs its queue so the toasts appear, and
						// it does not return.
						Looper.prepare();
						String szRes = (String)m_futureTask.get();
						boolean bIsSuccess = false;
						// Any reply containing "success" counts as sent; the "0" returned when
						// there is no response does not.
						if(szRes.contains("success"))
							bIsSuccess = true;
						if(bIsSuccess)
						{
							Toast toast = Toast.makeText(FindPasswordActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("验证码已发送至您的手机，请注意查收");
							toast.show();
							new UpdateUITask().execute();
						}
						else
						{
							Toast toast = Toast.makeText(FindPasswordActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("发送失败");
							toast.show();
							// On failure the button is enabled again at once; on success it stays
							// disabled until UpdateUITask finishes.
							m_btnSendCode.setClickable(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(FindPasswordActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
						m_btnSendCode.setClickable(true);
					}
					finally{
					 	Looper.loop();
				    }
				}
			}.start();
		 }
	}
	
    /**
     * 更新UI的任务
     * */
    private class UpdateUITask extends AsyncTask<String, String, String>{
        
        @Override
        protected String doInBackground(String... params) {
           
            // Each step sleeps first and then publishes, so the label shows 60 after one second
            // and 1 after sixty seconds; an interrupted sleep only shortens that step.
            for (int nCount = 60;nCount != 0;nCount--) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(String.valueOf(nCount));
            } 
            return null;
             
        }
        
        protected void onPostExecute(String result) {
            // Runs after the countdown and restores the button so a new code can be requested.
            m_btnSendCode.setClickable(true);
            m_btnSendCode.setText("点击获取");
            super.onPostExecute(result);
        }
        
        protected void onProgressUpdate(String... values) {
            m_btnSendCode.setText(String.format("重新获取(%s)", values[0]));
            
            super.onProgressUpdate(values);
        }
        
    }

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		try
		{
			JSONObject jsonTempObject = jsonArray.getJSONObject(0);
			String tagString=jsonTempObject.getString("tag");
			String strResult = jsonTempObject.getString("result");
			// Replies with other tags are ignored; a reset reply carries a JSON object whose ret
			// field is "ok" on success.
			if(tagString.equals("resetpassword"))
			{
				try {
					JSONObject jsonObject = new JSONObject(strResult);
				
					String szRet = jsonObject.getString("ret");
					if(szRet != null && szRet.equals("ok"))
					{
						Toast toast = Toast.makeText(FindPasswordActivity.this, "修改成功,请重新登录!", Toast.LENGTH_SHORT);
						toast.show();
						FindPasswordActivity.this.finish();
						FindPasswordActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						m_queue.cancelAll("resetpassword");
						m_application.m_responseSuccess.RemovePacketNotifyListener(FindPasswordActivity.this);
					}
					else
					{
						Toast toast = Toast.makeText(FindPasswordActivity.this, "密码修改失败,请重试!", Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (Exception e) {
					// Parse errors are only printed, and the user gets no toast.
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}
	
	/**
	 *  页面返回事件处理函数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Unlike the title bar's back text, the back key also cancels the pending reset and
			// removes the listener itself.
			m_queue.cancelAll("resetpassword");
			m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			bRet = true;
		}
		else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
}
