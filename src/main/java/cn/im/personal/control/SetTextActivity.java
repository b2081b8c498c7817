/*
 * Edits one profile field, or changes the password, depending on the short "SET_TYPE" intent
 * extra. PrepareUI sets the title, the prefilled value, the hint and the length limit, or shows
 * the password layout. An unknown type closes the screen at once. The submit text calls OnBtnOK,
 * which dispatches by type. Each setter copies the text into the local user model and queues a
 * SetUserInfo request tagged "setuserinfo". The password button checks its three fields and then
 * calls UpdatePassword. Replies come back through OnHttpRequestSuccess, and OnFailed closes the
 * screen when the server answers "ok".
 */
package cn.im.personal.control;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.util.CMTool;
import cn.im.util.DBMgr;
import cn.im.view.EditTextWithDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTextActivity extends BaseActivity implements IHttpRequest
{
	private MyApplication m_application;
	private RequestQueue m_queue;
	private TextView m_textTitle;
	private TextView m_textSubmit;
	private TextView m_textBack;
	private TextView m_textDescription;
	private EditTextWithDel m_editText;
	private EditTextWithDel m_editOldPassword;
	private EditTextWithDel m_editNewPassword;
	private EditTextWithDel m_editconfirmPassword;
	private LinearLayout m_layoutPassword;
	private Button m_btnPassword;
	private ImsUserModel m_imsUserModel;
	/**
	 * Read once from the intent in onCreate. It defaults to SET_NULL when the extra is absent.
	 */
	private short m_sSetType;
	/**
	 * Kept after the request is sent so that, once the server confirms, the stored login password
	 * can be replaced with it.
	 */
	private String m_strNew;
	
	/**
	 * These values are what callers put in the "SET_TYPE" extra. SET_USERINFO_CELLPHONE has no
	 * PrepareUI case, so that type closes the screen immediately.
	 */
	public static final short SET_NULL = -1;
	public static final short SET_USERINFO_THEME = 0;
	public static final short SET_USERINFO_NICKNAME = 1;
	public static final short SET_USERINFO_REALNAME = 2;
	public static final short SET_USERINFO_ADDRESS = 3;
	public static final short SET_USERINFO_TELEPHONE = 4;
	public static final short SET_USERINFO_CELLPHONE = 5;
	public static final short SET_USERINFO_EMAIL = 6;
	public static final short SET_USERINFO_PASSWORD = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_text);
		
		m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_imsUserModel = m_application.m_IMCImpl.GetLocalUserModel();
		m_sSetType = getIntent().getShortExtra("SET_TYPE", SET_NULL);
		
		m_editText = (EditTextWithDel)findViewById(R.id.set_editText);
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textSubmit = (TextView)findViewById(R.id.text_right);
		m_textBack = (TextView)findViewById(R.id.text_back);
		m_textDescription = (TextView)findViewById(R.id.text_description);
		m_layoutPassword = (LinearLayout)findViewById(R.id.layout_password);
		m_editOldPassword = (EditTextWithDel)findViewById(R.id.edit_old_password);
		m_editNewPassword = (EditTextWithDel)findViewById(R.id.edit_new_password);
		m_editconfirmPassword = (EditTextWithDel)findViewById(R.id.edit_confirm_password);
		m_btnPassword = (Button)findViewById(R.id.button_modify_password);
		
		// This is a placeholder title. PrepareUI replaces it for every valid type.
		m_textTitle.setText("昵称");
		m_textSubmit.setVisibility(View.VISIBLE);
		m_textBack.setVisibility(View.VISIBLE);
		
		m_textSubmit.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				OnBtnOK();	
			}
		});
		m_textBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_btnPassword.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				// The checks run in order: old password not empty, new password not empty, new
				// length 6 to 20 inclusive, confirmation not empty, confirmation equal to the new
				// password. For example, a new password "abc12" has length 5, so it shows the
				// length toast and sends nothing.
				String strOld = m_editOldPassword.getText().toString();
				m_strNew = m_editNewPassword.getText().toString();
				String strConfirm = m_editconfirmPassword.getText().toString();
				if(strOld == null || strOld.equals(""))
				{
					Toast.makeText(SetTextActivity.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
				}
				else 
				{
					if(m_strNew == null || m_strNew.equals(""))
					{
						Toast.makeText(SetTextActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if((m_strNew.length() < 6) || (m_strNew.length() > 20))
						{
							Toast.makeText(SetTextActivity.this, "密码长度不合适", Toast.LENGTH_SHORT).show();
						}
						else
						{
							if(strConfirm == null || strConfirm.equals(""))
							{
								Toast.makeText(SetTextActivity.this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
							}
							else if(!m_strNew.equals(strConfirm))
							{
								Toast.makeText(SetTextActivity.this, "新密码与确认密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
							}
							else
							{
								UpdatePassword(strOld,m_strNew);
							}
						}
					}	
				}
			}
		});
		
		PrepareUI();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed here and never reaches the superclass. Every other key is
		// passed on.
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		 
		return result;
	}
	private void PrepareUI()
	{
		switch (m_sSetType) 
		{
		case SET_USERINFO_THEME:
			m_textDescription.setText("请输入您的个人说明:");
			m_textTitle.setText("个性签名");
			// Prefills the field with the current value from the local user model.
			m_editText.setText(m_imsUserModel.m_strTheme);
			
			m_editText.setHint("请输入您的个人说明");
			// setFilters replaces any earlier filters, so this caps the input at 50 characters.
			m_editText.setFilters(new InputFilter[]{  
					new InputFilter.LengthFilter(50)
					});  
			break;
		case SET_USERINFO_REALNAME:
			m_textDescription.setText("请输入您的真实姓名:");
			m_textTitle.setText("编辑姓名");
			m_editText.setText(m_imsUserModel.m_strRealName);
			
			m_editText.setHint("请输入您的真实姓名");
			m_editText.setFilters(new InputFilter[]{  
					new InputFilter.LengthFilter(10)
					});  
			break;
		case SET_USERINFO_ADDRESS:
			m_textDescription.setText("请输入您的联系地址:");
			m_textTitle.setText("联系地址");
			m_editText.setText(m_imsUserModel.m_strAddress);
			
			m_editText.setHint("请输入您的联系地址");
			m_editText.setFilters(new InputFilter[]{  
					new InputFilter.LengthFilter(50)
					});  
			break;
		case SET_USERINFO_TELEPHONE:
			m_textDescription.setText("请输入您的联系方式:");
			m_textTitle.setText("联系电话");
			m_editText.setText(m_imsUserModel.m_strMobile);
			
			m_editText.setHint("请输入您的联系方式");
			// The phone keyboard is used only in telephone mode.
			m_editText.setInputType(InputType.TYPE_CLASS_PHONE);
			m_editText.setFilters(new InputFilter[]{  
					new InputFilter.LengthFilter(20)
					});  
			break;
		case SET_USERINFO_EMAIL:
			m_textDescription.setText("请输入您的邮箱:");
			m_textTitle.setText("邮箱绑定");
			m_editText.setHint("请输入您的邮箱");
			// An empty or null stored email leaves the field blank and shows the "not bound" hint
			// instead.
			if(m_imsUserModel.m_strEmail == null || m_imsUserModel.m_strEmail.equals(""))
			{
				m_editText.setHint("未绑定");
			}
			else
			{
				m_editText.setText(m_imsUserModel.m_strEmail);
			}
			m_editText.setFilters(new InputFilter[]{  
					new InputFilter.LengthFilter(50)
					});  
			break;
		case SET_USERINFO_PASSWORD:
			// Password mode hides the single text field and the submit text, so the password
			// button is the only way to send.
			m_textDescription.setText("请当前登录的帐号是:" + DBMgr.GetLastLoginUsername());
			m_textSubmit.setVisibility(View.GONE);
			m_editText.setVisibility(View.GONE);
			m_textTitle.setText("修改密码");
			m_layoutPassword.setVisibility(View.VISIBLE);
			break;
		// Unknown types, including SET_NULL and SET_USERINFO_CELLPHONE, close the screen.
		default:
			finish();
			break;
		}
	}
	private void OnBtnOK()
	{
		// SET_USERINFO_CELLPHONE and SET_USERINFO_PASSWORD do nothing here. The password path
		// starts from m_btnPassword instead.
		switch (m_sSetType) {
		case SET_USERINFO_THEME:
			OnSetTheme();
			break;
		case SET_USERINFO_REALNAME:
			OnSetRealName();
			break;
		case SET_USERINFO_ADDRESS:
			OnSetAddress();
			break;
		case SET_USERINFO_TELEPHONE:
			OnSetTelephone();
			break;
		case SET_USERINFO_CELLPHONE:

			break;
		case SET_USERINFO_EMAIL:
			OnSetEmail();
			break;
		case SET_USERINFO_PASSWORD:

			break;
		default:
			break;
		}
	}
	private void OnSetTheme()
	{
		// The local model is changed before the request is sent, and the screen closes without
		// waiting for the reply.
		m_imsUserModel.m_strTheme = m_editText.getText().toString();
		OnSetUserInfo(m_imsUserModel.m_strTheme,"theme");
		
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	private void OnSetRealName()
	{
		String szRealName = m_editText.getText().toString();
		// Only an exactly empty string is refused. A name made of spaces passes.
		if(szRealName.equals(""))
		{
			Toast toast = Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			m_imsUserModel.m_strRealName = szRealName;
			OnSetUserInfo(m_imsUserModel.m_strRealName,"realname");
			
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}	
	}
	private void OnSetTelephone()
	{
		m_imsUserModel.m_strMobile = m_editText.getText().toString();
		OnSetUserInfo(m_imsUserModel.m_strMobile,"phone");
		
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	private void OnSetAddress()
	{
		m_imsUserModel.m_strAddress = m_editText.getText().toString();
		OnSetUserInfo(m_imsUserModel.m_strAddress,"address");
		
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	private void OnSetEmail()
	{
		String strEmail = m_editText.getText().toString();
		// The check uses the trimmed text, but the untrimmed text is stored and sent. This path
		// does not close the screen; it waits for the reply handled in OnFailed.
		if(!CMTool.getIsEmail(strEmail.trim()))
		{
			Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
		}
		else
		{
			m_imsUserModel.m_strEmail = strEmail;
			OnSetUserInfo(m_imsUserModel.m_strEmail,"email");
		}
	}
	private void OnSetUserInfo(String strValue,String strType)
	{
		// The user id is read from the local user model at the moment of sending.
		long ulUserid = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		
		JsonArrayRequest request = m_application.m_responseSuccess.SetUserInfo(ulUserid, strValue, strType);
		request.setTag("setuserinfo");
		m_queue.add(request);
		
	}
	private void UpdatePassword(String strOldPassword,String strNewPassword)
	{
		long ulUserid = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		JsonArrayRequest request = m_application.m_responseSuccess.UpdatePassword(ulUserid, strOldPassword, strNewPassword);
		// Uses the same tag as profile updates, so the cancelAll in onDestroy covers both kinds of
		// request.
		request.setTag("setuserinfo");
		m_queue.add(request);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels any queued request with the "setuserinfo" tag when the screen is destroyed.
		m_queue.cancelAll("setuserinfo");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) 
	{
		JSONObject object=null;
		String strResult="";
		try
		{
			// Only a first object tagged "setuserinfo" is handled. If any step throws, strResult
			// is passed to OnFailed; it is still "" if the exception came before "result" was
			// read.
			object=jsonArray.getJSONObject(0);
			String strtag=object.getString("tag");
			if(strtag.equals("setuserinfo"))
			{
				strResult = object.getString("result");
				OnSuccess(strResult);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			OnFailed(strResult);
		}
	}
	private void OnSuccess(String strResult) throws JSONException
	{
		// Only parses the result as an array. When the result is a JSON object, this constructor
		// throws JSONException. OnHttpRequestSuccess catches it and passes the same strResult to
		// OnFailed.
		@SuppressWarnings("unused")
		JSONArray cmdArray = new JSONArray(strResult);
        
	}
	private void OnFailed(String strResult)
	{	
		JSONObject jsonObj;
		try {
			// The result is parsed as an object with a "ret" key. For {"ret":"ok"}, password mode
			// stores m_strNew for the last login user, then the screen returns result 100 and
			// closes. Any other value, or a parse error, leaves the screen open with no message.
			jsonObj = new JSONObject(strResult);
			String szRet = jsonObj.getString("ret");
			if(szRet!=null&&szRet.equals("ok"))
			{
				if (m_sSetType == SET_USERINFO_PASSWORD)
					DBMgr.UpdateLastLoginUser(DBMgr.GetLastLoginUsername(), m_strNew);
				setResult(100);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}
}
