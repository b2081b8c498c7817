/*
 * Lets the signed-in user type feedback and send it to the server, closing the page with a
 * slide-left animation on a confirmed reply. The submit label checks the text and hands it to
 * SumbitInfo, which queues a Volley request tagged submitfeedback. The reply comes back through
 * OnHttpRequestSuccess because onCreate registers this activity as a listener on the application's
 * m_responseSuccess. onDestroy both cancels any pending request with that tag and removes the
 * listener.
 */
package cn.im.personal.control;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements IHttpRequest {

	private TextView m_textTitle;
	private TextView m_textBack;
	private TextView m_textRight;
	private EditText m_editFeedBack;

	private RequestQueue m_queue;
	private MyApplication m_application;
	private ImsUserModel m_imsUserModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);

		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textRight = (TextView) findViewById(R.id.text_right);
		m_editFeedBack = (EditText) findViewById(R.id.text_feedback);

		m_textTitle.setText("意见反馈");
		m_textBack.setVisibility(View.VISIBLE);
		m_textRight.setVisibility(View.VISIBLE);
		m_textRight.setText("提交");

		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Registration must happen before any request is queued, or the reply has no listener to
		// reach this page; onDestroy undoes it.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		m_imsUserModel = m_application.m_IMCImpl.GetLocalUserModel();

		m_textRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String strText = m_editFeedBack.getText().toString();

				// Only a wholly empty box is refused; text made only of spaces is not empty and is
				// submitted.
				if (strText == null || strText.equals("")) {
					Toast.makeText(FeedBackActivity.this, "反馈信息不能为空", Toast.LENGTH_SHORT).show();
				} else {
					SumbitInfo(strText);

				}

			}
		});
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by the same tag that SumbitInfo sets stops Volley from delivering a reply
		// after the page is gone.
		m_queue.cancelAll("submitfeedback");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the close uses the same slide animation as the back label;
		// other keys keep their default handling.
		boolean bIs = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			bIs = super.onKeyDown(keyCode, event);
		}

		return bIs;
	}

	private void SumbitInfo(String strText) {
		// The user id is read again from the application at send time, not from the field filled
		// in onCreate.
		long ulUserid = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;

		JsonArrayRequest request = m_application.m_responseSuccess
				.FeedBack(ulUserid, strText);
		
		request.setTag("submitfeedback");
		m_queue.add(request);
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {

	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {

		String strResult = "";
		try {
			// Only the first element of the reply is examined, and only when its tag is
			// submitfeedback; a missing element or field throws into the catch below.
			JSONObject object = jsonArray.getJSONObject(0);
			if (object.getString("tag").equals("submitfeedback")) {
				strResult = object.getString("result");
				OnSuccess(strResult);
			} 

		} catch (Exception e) {
			e.printStackTrace();
			// strResult is still empty if the throw came before the result was read, so OnFailed
			// then finds no ret and shows nothing.
			OnFailed(strResult);
		}

	}
	private void OnSuccess(String strResult) throws JSONException {
	
		// The result only passes when it parses as a JSON array; anything else throws, and
		// OnHttpRequestSuccess then passes the same text to OnFailed.
		new JSONArray(strResult);
	}

	private void OnFailed(String strResult) {
		try {
			// A result such as {"ret":"ok"} reaches here, shows the success toast and closes the
			// page; any other ret leaves the page open with no message.
			JSONObject jObj = new JSONObject(strResult);
			String szRet = jObj.getString("ret");
			if(szRet  != null && szRet.equals("ok"))
			{
				Toast.makeText(this, "提交反馈信息成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
