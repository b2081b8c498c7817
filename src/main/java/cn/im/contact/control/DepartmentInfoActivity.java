/*
 * Shows one company's details and lets the user ask to join it. onCreate reads the department ID,
 * name, login fields and creation time from the intent, registers this activity as a packet
 * listener on m_responseSuccess, and queues a "departmentinfo" request; the submit button queues a
 * "departmentjoin" request. Both answers reach OnHttpRequestSuccess. A "result" that parses as a
 * JSON array is split into CmdPackets and routed by namespace and command, and a creator-info
 * packet fills the detail views. If that handling throws, the same result string is read by
 * OnFailed as an object with a "ret" field. Each exit path cancels the tagged requests it names
 * and unregisters the listener.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.login.LoginActivity;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.util.CMTool;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 部门详细信息
 */
public class DepartmentInfoActivity extends BaseActivity implements IHttpRequest{

	private TextView m_textTitle;
	private TextView m_textUsername;
	private TextView m_textBack;
	private TextView m_textMobile;
	private TextView m_textManager;
	private TextView m_textDescription;
	private TextView m_textTime;
	private ImageView m_imageHead;

	private RelativeLayout m_layoutManage;
	private RelativeLayout m_layoutTelephone;
	private Button m_btnSubmit;
	
	private MyApplication m_application;
	private RequestQueue m_queue;
	private String m_strTitle;
	private long m_ulDepartmentID;
	private String m_szPassword;
	private String m_szUserName;
	private String m_szRealName;
	private long m_ulTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_info);

		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textMobile = (TextView) findViewById(R.id.text_telphone);
		m_textManager = (TextView) findViewById(R.id.text_manager);
		m_textDescription = (TextView) findViewById(R.id.text_description);
		
		m_imageHead = (ImageView) findViewById(R.id.image_head);
		m_textUsername = (TextView) findViewById(R.id.text_user_name);
		m_textTime = (TextView) findViewById(R.id.text_time);
		
		m_layoutManage = (RelativeLayout) findViewById(R.id.layout_set_manager);
		m_layoutTelephone = (RelativeLayout) findViewById(
				R.id.layout_set_telphone);
		m_btnSubmit = (Button)  findViewById(
				R.id.btn_submit);
	
		// A missing "departmentid" extra gives 0, and that value is then sent in both the info and
		// join requests.
		m_ulDepartmentID = getIntent().getLongExtra("departmentid", 0);
		m_strTitle = getIntent().getStringExtra("name");
		m_szPassword = getIntent().getStringExtra("password");
		m_szUserName = getIntent().getStringExtra("username");
		m_szRealName = getIntent().getStringExtra("realname");
		m_ulTime = getIntent().getLongExtra("time", 0);
		
		m_textTitle.setText(m_strTitle);
		m_textBack.setVisibility(View.VISIBLE);
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Registration is what routes HTTP answers to OnHttpRequestSuccess. Each exit path below
		// removes it again: the back text, the back key and a successful join.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		m_textBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This path cancels only the info request, while the back key and a successful
				// join also cancel "departmentjoin".
				m_queue.cancelAll("departmentinfo");
				m_application.m_responseSuccess.RemovePacketNotifyListener(DepartmentInfoActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);

			}
		});

		m_btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				m_application.m_responseSuccess.AddPacketNotifyListener(DepartmentInfoActivity.this);
				// 加入部门
				JoinInCompany();
			}
		});
		GetMemberInfo();
	}
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {

	        boolean isExit = false;

	        // Returning true consumes the back key, so the default handling does not run after the
	        // custom finish and reverse animation.
	        if(keyCode == KeyEvent.KEYCODE_BACK){
	        	
	        	//回退时取消HTTP请求
	    		m_queue.cancelAll("departmentinfo");
	    		m_queue.cancelAll("departmentjoin");
	    		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	    		finish();
	    		overridePendingTransition(R.anim.in_from_left,
	    				R.anim.out_to_right);
	        	
	            isExit = true;

	        }else{

	            isExit = super.onKeyDown(keyCode, event);

	        }

	       return isExit;
	    }
	   
	   
	  /**
	    * 加入团队
	    */
	  private void JoinInCompany()
		{
			// The user name, password and real name come from intent extras and are null when
			// absent; the request is built by m_responseSuccess.
			JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.JoinInCompany(m_ulDepartmentID, m_szUserName , m_szPassword ,m_szRealName);
			jsonArrayRequest.setTag("departmentjoin");
			
			m_queue.add(jsonArrayRequest);	
			
		}

	/**
	 * 获取部门信息
	 * 
	 */
	private void GetMemberInfo() {

		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess
				.GetDepartmentInfo(m_ulDepartmentID);
		// The tag lets the cancelAll calls on the exit paths drop this request if it is still
		// pending.
		jsonArrayRequest.setTag("departmentinfo");

		m_queue.add(jsonArrayRequest);

	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {

		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		// Packets with any other namespace or command are ignored.
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_COMPANY_CREATOR_INFO")) {
				OnFetchUserInfo(InCmdPacket);
			}
		}
	}
	
	/**
	 * 
	 * 获取获取企业创建者信息
	 * 
	 * @param inCmdPacket
	 *            返回的数据
	 */
	private void OnFetchUserInfo(CmdPacket inCmdPacket) {

		// The name shown comes from the "name" intent extra, not from the packet.
		m_textUsername.setText(m_strTitle);
		m_textMobile.setText(inCmdPacket.GetAttrib("mobile"));// 设置手机号
		m_textManager.setText(inCmdPacket.GetAttrib("realname"));// 设置管理员姓名
		
		String des = inCmdPacket.GetAttrib("theme");

		// An empty "theme" attribute shows the stock "no company introduction" text instead.
		if(des.equals("")){
			m_textDescription.setText("暂无企业简介");
		}else{
			m_textDescription.setText(inCmdPacket.GetAttrib("theme"));
		}
		
		// The creation time comes from the "time" intent extra (0 when absent) and is formatted by
		// CMTool.
		m_textTime.setText("创建时间："+CMTool.getFormatedTime(m_ulTime));
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray JsonArrayResult) {

		String szResult = "";
		try {
			
			// Only the first element of the answer is read, and its "tag" decides whether it is
			// handled at all.
			JSONObject jsonObject = JsonArrayResult.getJSONObject(0);
			String tag = jsonObject.getString("tag");
			if (tag.equals("departmentinfo") || tag.equals("departmentjoin")) {
				szResult = jsonObject.getString("result");
				OnSuccess(szResult);
			}

		} catch (Exception e) {
			// Any exception in the block ends up here, including OnSuccess failing to parse the
			// result as an array. OnFailed then gets whatever szResult holds, which is still the
			// empty string if "result" was never read.
			e.printStackTrace();
			OnFailed(szResult);
		}
	}
	/*
	 * 处理返回的数据包
	 */
	private void OnSuccess(String szResult) throws JSONException {

		// Throws JSONException when the result is not a JSON array; it is not caught here, so it
		// reaches the catch in OnHttpRequestSuccess.
		JSONArray jsonResult = new JSONArray(szResult);

		for (int i = 0; i < jsonResult.length(); i++) {

			// A failure on one element is swallowed, so the remaining packets are still routed.
			try {
				String szContent = jsonResult.getString(i);
				CmdPacket InCmdPacket = new CmdPacket();
				InCmdPacket.SetString(szContent);

				OnC2SReceivedPacket(InCmdPacket);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * 处理加入结果
	 * 
	 * @param szResult
	 *            返回的结果
	 * 
	 */
	private void OnFailed(String szResult) {

		String szRet;
		try {
		
			// Expects an object such as {"ret":"ok"}, which shows the "joined, awaiting approval"
			// toast and returns to login; any other "ret" shows the join-failed toast.
			JSONObject jsonObject = new JSONObject(szResult);
			szRet = jsonObject.getString("ret");
			
			if (szRet != null && szRet.equals("ok")) {

				Toast.makeText(DepartmentInfoActivity.this, "成功加入,等待企业管理员审核", Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(DepartmentInfoActivity.this, LoginActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the
				// activities above it are cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				//加入成功后取消HTTP请求
	    		m_queue.cancelAll("departmentinfo");
	    		m_queue.cancelAll("departmentjoin");
	    		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	    		finish();
	    		overridePendingTransition(R.anim.in_from_left,
	    				R.anim.out_to_right);
	    		
			} else {
					
				Toast.makeText(DepartmentInfoActivity.this, "加入失败", Toast.LENGTH_SHORT).show();
					
			}
			
		} catch (JSONException e) {

			e.printStackTrace();
		}

		
	}
	
	/**
	 * Request errors are ignored; the screen stays as it is and shows no message.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}
	
}
