/*
 * Lets the user edit a member's address, mobile, telephone, email and real name, starting from the
 * ImsUserModel passed in under "data". The edits are sent as a tagged request through the
 * application's shared request queue. The activity registers as a packet listener on the
 * application's response object, so replies reach OnHttpRequestSuccess. A reply whose "ret" is
 * "ok" returns the model under "usermodel" with result code 20. Each of the three paths that
 * finish the screen first cancels requests with this screen's tag and removes the listener.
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
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.view.EditTextWithDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageUserInfoActivity extends BaseActivity implements IHttpRequest
{

	private TextView m_textTitle;
	private TextView m_textBack;
	private TextView m_textRight;
	private EditTextWithDel m_editAddress;
	private EditTextWithDel m_editMobile;
	private EditTextWithDel m_editTelephone;
	private EditTextWithDel m_editEmail;
	private EditTextWithDel m_editUserName;
	private RelativeLayout m_layoutMore;
	
	private MyApplication m_application;
	/**
	 * Read from the starting intent and changed in place by UpdateMemberInfo and onActivityResult;
	 * the same object is handed back as the result.
	 */
	private ImsUserModel m_imsUserModel;
	private RequestQueue m_queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_user_info);
		
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textBack = (TextView)findViewById(R.id.text_back);
		m_textRight = (TextView)findViewById(R.id.text_right);
		m_editAddress = (EditTextWithDel)findViewById(R.id.edit_address);
		m_editMobile = (EditTextWithDel)findViewById(R.id.edit_mobile);
		m_editTelephone = (EditTextWithDel)findViewById(R.id.edit_telephone);
		m_editEmail = (EditTextWithDel)findViewById(R.id.edit_email);
		m_editUserName = (EditTextWithDel)findViewById(R.id.edit_username);
		m_layoutMore = (RelativeLayout)findViewById(R.id.layout_more_mobile);
		
		
		m_textTitle.setText("编辑资料");
		m_textBack.setVisibility(View.VISIBLE);
		m_textRight.setVisibility(View.VISIBLE);
		m_textRight.setText("完成");
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Replies reach OnHttpRequestSuccess only while this listener is registered, so every path
		// that closes the screen removes it first.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_imsUserModel = (ImsUserModel) getIntent().getSerializableExtra("data");
		
		if (null != m_imsUserModel)
		{
			m_editAddress.setText(m_imsUserModel.m_strAddress);
			m_editMobile.setText(m_imsUserModel.m_strMobile);
			m_editTelephone.setText(m_imsUserModel.m_strTelephone);
			m_editEmail.setText(m_imsUserModel.m_strEmail);
			m_editUserName.setText(m_imsUserModel.m_strRealName);
		}
		
		
		m_textBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent data=new Intent();
				Bundle bundle=new Bundle();
				// Returns the model as it stands, including values UpdateMemberInfo copied into it
				// even if the server never confirmed them.
				bundle.putParcelable("usermodel", m_imsUserModel);
				data.putExtras(bundle);
				setResult(20, data);
				
				// Cancelling and unregistering before finishing keeps a late reply from being
				// handled by a closed screen.
				m_queue.cancelAll(UserInfoUpdate_Tag);
				m_application.m_responseSuccess.RemovePacketNotifyListener(ManageUserInfoActivity.this);
				ManageUserInfoActivity.this.finish();
				ManageUserInfoActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_textRight.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//监听回复消息
				m_application.m_responseSuccess.AddPacketNotifyListener(ManageUserInfoActivity.this);	
				
				// Registers again because opening the more-contacts screen removes the listener,
				// and the reply to this update must still arrive.
				UpdateMemberInfo();
			}
		});
		
		m_layoutMore.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ManageUserInfoActivity.this,MoreContactsActivity.class);
				// MoreContactsActivity gets the contacts string, user id and name, and its answer
				// comes back through onActivityResult with result code 100.
				intent.putExtra("contacts", m_imsUserModel.m_strContacts);
				intent.putExtra("userid", m_imsUserModel.m_ulUserID);
				intent.putExtra("name", m_imsUserModel.m_strRealName);
				startActivityForResult(intent, 100);
				ManageUserInfoActivity.this.overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				
				m_queue.cancelAll(UserInfoUpdate_Tag);
				m_application.m_responseSuccess.RemovePacketNotifyListener(ManageUserInfoActivity.this);
			}
		});
		
	}
	

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {    
        	Intent data=new Intent();
        	Bundle bundle=new Bundle();
			bundle.putParcelable("usermodel", m_imsUserModel);
			data.putExtras(bundle);
			setResult(20, data);
			
			
			m_queue.cancelAll("userinfoupdate");
			m_application.m_responseSuccess.RemovePacketNotifyListener(ManageUserInfoActivity.this);
			ManageUserInfoActivity.this.finish();
			ManageUserInfoActivity.this.overridePendingTransition(
					R.anim.in_from_left, R.anim.out_to_right);
            return true;  
        } else {  
            return super.onKeyDown(keyCode, event);  
        }  
          
    }  
	
	private void UpdateMemberInfo()
	{
		String strEmail = m_editEmail.getText().toString();
		String strAddress = m_editAddress.getText().toString();
		String strMobile = m_editMobile.getText().toString();
		String strTelephone = m_editTelephone.getText().toString();
		String strName = m_editUserName.getText().toString();
		// Name, mobile and telephone are required and checked in that order; only the first empty
		// one gets a toast, and no request is sent. Email and address may be empty.
		if (strName.equals(""))
		{
			Toast.makeText(this, "名字不能为空", Toast.LENGTH_SHORT).show();
		}
		else if (strMobile.equals(""))
		{
			Toast.makeText(this, "手机不能为空", Toast.LENGTH_SHORT).show();
		}
		else if (strTelephone.equals(""))
		{
			Toast.makeText(this, "电话不能为空", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The model changes before the server answers, so after a failed update these values
			// are still in the model that the back paths return.
			m_imsUserModel.m_strAddress = strAddress;
			m_imsUserModel.m_strEmail = strEmail;
			m_imsUserModel.m_strMobile = strMobile;
			m_imsUserModel.m_strTelephone = strTelephone;
			m_imsUserModel.m_strRealName = strName;

			
			JsonArrayRequest requst = m_application.m_responseSuccess.UpdateMemberInfo(
					m_imsUserModel.m_ulUserID, strName, strMobile, strTelephone, strEmail,
					strAddress);
			// The tag lets the exit paths remove this request with m_queue.cancelAll.
			requst.setTag(UserInfoUpdate_Tag);
			m_queue.add(requst);

		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// MoreContactsActivity finishes with result code 100 and its comma-joined list under
		// "contacts". Storing that list here makes it part of the "usermodel" result.
		if(resultCode==100){
			String strContacts=data.getStringExtra("contacts");
			m_imsUserModel.m_strContacts=strContacts;
		}
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray meg)
	{
		String strResult = "";
		try
		{
			// Only the first object is read, and only when its "tag" matches, so replies for other
			// requests on the shared listener are ignored. For a result of {"ret":"ok"}, OnSuccess
			// throws and OnFailed reads the status.
			JSONObject json = meg.getJSONObject(0);
			if(json.getString("tag").equals(UserInfoUpdate_Tag)){
				strResult = json.getString("result");
				OnSuccess(strResult);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// If the reply itself cannot be read, strResult is still empty, so OnFailed's parse
			// throws and only a trace is printed.
			OnFailed(strResult);
		}
	}
	
	/**
	 * MoreContactsActivity uses a different tag value, which lets the tag check above tell their
	 * replies apart.
	 */
	private static final String UserInfoUpdate_Tag = "userinfoupdate"; 
	// A result that is not a JSON array throws here and is then read as a status object by OnFailed
	private void OnSuccess(String strResult) throws JSONException
	{
		new JSONArray(strResult);
	}
	
	private void OnFailed(String strResult)
	{
		try
		{
			// Only a "ret" of "ok" counts as success. Any other value shows the failure toast, and
			// a missing "ret" throws and is only printed.
			JSONObject json = new JSONObject(strResult);
			String szRet = json.getString("ret");
			if(szRet != null && szRet.equals("ok"))
			{
				Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
				
				Intent data=new Intent();
	        	Bundle bundle=new Bundle();
				bundle.putParcelable("usermodel", m_imsUserModel);
				data.putExtras(bundle);
				setResult(20, data);
				finish();
				ManageUserInfoActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
				
				m_queue.cancelAll(UserInfoUpdate_Tag);
				m_application.m_responseSuccess.RemovePacketNotifyListener(ManageUserInfoActivity.this);
			}
			else 
				Toast.makeText(this, "更新失败", Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
	}
	
}
