/*
 * Lets the user pick male or female for the local user model, marking the stored choice with the
 * accept drawable and the other option with the arrow. A tap on the option that differs from the
 * stored value writes 0 (male) or 1 (female) into the model and queues a Volley request tagged
 * setusergender. Either option tap, the back text or the back key then closes the screen with the
 * same slide animation. The activity registers itself as a packet listener in onCreate, and in
 * onDestroy it unregisters and cancels its tagged requests.
 */
package cn.im.personal.control;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class SetGenderActivity extends BaseActivity implements IHttpRequest{
	private RelativeLayout m_maleLayout, m_femaleLayout;
	private ImageView m_maleImage, m_femaleImage;	
	private TextView m_textBack,m_textHeaderTitle;
	
	private MyApplication m_application;
	private RequestQueue m_queue;
	/**
	 * Local user model from the application; the option handlers change its m_sGender in place
	 * before sending the request.
	 */
	private ImsUserModel m_imsUserModel;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_gender);
		
		this.m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(SetGenderActivity.this);
		this.m_imsUserModel = m_application.m_IMCImpl.GetLocalUserModel();
		
		this.m_maleLayout = (RelativeLayout) findViewById(R.id.userset_male_layout);
		this.m_femaleLayout = (RelativeLayout) findViewById(R.id.userset_female_layout);
		
		this.m_maleImage = (ImageView) findViewById(R.id.set_male_image);
		this.m_femaleImage = (ImageView) findViewById(R.id.set_female_image);
		
		this.m_textBack = (TextView) findViewById(R.id.text_back);	
		this.m_textHeaderTitle = (TextView) findViewById(R.id.text_title);
		
		m_textHeaderTitle.setText("性别");
		// Any value other than 0 is drawn as female, so a stored 1 ticks the female row.
		if(m_imsUserModel.m_sGender == 0){
			this.m_maleImage.setImageResource(R.drawable.accept);
			this.m_femaleImage.setImageResource(R.drawable.right_arrow);
		}else{
			this.m_maleImage.setImageResource(R.drawable.right_arrow);
			this.m_femaleImage.setImageResource(R.drawable.accept);
		}
		
		this.m_maleLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only a change from 1 to 0 updates the images and sends a request; with 0 or any
				// other value stored, the tap just closes the screen.
				if(m_imsUserModel.m_sGender == 1){
					m_imsUserModel.m_sGender = 0;
					m_maleImage.setImageResource(R.drawable.accept);
					m_femaleImage.setImageResource(R.drawable.right_arrow);
					OnSetUserInfo("0");
				}
				SetGenderActivity.this.finish();
				SetGenderActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		this.m_femaleLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Mirror of the male handler: only a stored 0 becomes 1 and is sent.
				if(m_imsUserModel.m_sGender == 0){
					m_imsUserModel.m_sGender = 1;
					m_maleImage.setImageResource(R.drawable.right_arrow);
					m_femaleImage.setImageResource(R.drawable.accept);
					OnSetUserInfo("1");
				}
				SetGenderActivity.this.finish();
				SetGenderActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		this.m_textBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				SetGenderActivity.this.finish();
				SetGenderActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
	}


	/**
	 * Sends the new value under the field name gender for the local user id; the tag is what
	 * onDestroy cancels.
	 */
	private void OnSetUserInfo(String strValue){
		long ulUserid = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		JsonArrayRequest request = this.m_application.m_responseSuccess.SetUserInfo(ulUserid, strValue, "gender");
		request.setTag("setusergender");
		m_queue.add(request);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels queued requests with this tag and removes the listener added in onCreate, so the
		// registration does not outlive the activity.
		m_queue.cancelAll("setusergender");
		m_application.m_responseSuccess.RemovePacketNotifyListener(SetGenderActivity.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRes;
		// The back key closes with the same slide-out animation as the back text; other keys get
		// the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			SetGenderActivity.this.finish();
			SetGenderActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		 	bRes = true;
		}else{
			bRes = super.onKeyDown(keyCode, event);
	    }
      return bRes;
   }


	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		
	}


	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}
}
