/*
 * Shows pending join requests and sends the user's agree or reject decision for each. The list
 * comes from the pending message list of m_IMCImpl and holds CmdPacket objects. AgreeOrDisagree
 * queues the join id and sends a tagged request. When a reply with that tag arrives, the oldest
 * queued id is taken, so replies are paired with ids in the order they arrive. A reply whose
 * result is an object with ret 'ok' removes the matching packet and shows a success toast; other
 * replies show a failure or timeout toast.
 */
package cn.im.message.control;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.main.BaseActivity;
import cn.im.message.adapter.SystemMessageAdapter;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *<p>Description: 验证信息展示Activity</p>
 */
public class SystemMessageActivity extends BaseActivity implements IHttpRequest
{
	private RequestQueue m_queue;
	private ListView m_listView;
	private MyApplication m_application;
	private TextView m_textBack,m_textTitle;
	private SystemMessageAdapter m_adapter;
	private List<Object> m_data;
	/**
	 * Join id of the reply being handled, taken from the pending ids in the order of the
	 * AgreeOrDisagree calls.
	 */
	private long m_ulJoinID=0;
	/**
	 * Join ids awaiting a reply, oldest first. AgreeOrDisagree appends to it and each tagged reply
	 * removes the head.
	 */
	private List<Long> m_listJoinID=new ArrayList<Long>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		m_textTitle=(TextView) findViewById(R.id.text_title);
		m_textBack=(TextView) findViewById(R.id.text_back);
		m_listView=(ListView) findViewById(R.id.list_system_message);
		m_textTitle.setText("待审核");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_application=(MyApplication) getApplication();
		m_queue=m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_data=new ArrayList<Object>();
		// The list returned here replaces the one made on the line above, and OnFailed reads its
		// items as CmdPacket.
		m_data=m_application.m_IMCImpl.GetUnOperationMsgList();
		m_adapter=new SystemMessageAdapter(this, m_data);
		m_listView.setAdapter(m_adapter);
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_queue.cancelAll("agreeordisagree");
				m_application.m_responseSuccess.RemovePacketNotifyListener(SystemMessageActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_queue.cancelAll("agreeordisagree");
			m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy()
	{
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		super.onDestroy();
	}
	/**
	 *<p>Description: 同意或拒绝申请</p>
	 *@param ulJoinID 申请ID
	 *@param nState 处理状态
	 */
	public void AgreeOrDisagree(long ulJoinID,int nState)
	{
		// The id is queued before sending, so it is in place when the reply is matched.
		m_listJoinID.add(ulJoinID);
		long ulUserID=m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		JsonArrayRequest request= m_application.m_responseSuccess.AgreeOrDisagree(ulUserID, ulJoinID, nState);
		request.setTag("agreeordisagree");
		m_queue.add(request);
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) 
	{
		String strResult="";
		try 
		{
			JSONObject jsonObject=jsonArray.getJSONObject(0);
			if(jsonObject.getString("tag").equals("agreeordisagree"))
			{
				// With no id queued, 0 is used, and then no packet matches unless one has join id
				// 0.
				m_ulJoinID=m_listJoinID.isEmpty() ? 0 : m_listJoinID.remove(0);
				strResult=jsonObject.getString("result");
				OnSuccess(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			OnFailed(strResult);
		}
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg) 
	{
		
	}
	private void OnSuccess(String strResult) throws JSONException
	{
		// Only checks that the result parses as a JSON array. A result that is a JSON object
		// throws instead, and the catch in OnHttpRequestSuccess passes that string to OnFailed,
		// which is where an 'ok' reply is handled.
		new JSONArray(strResult);
	}
	private void OnFailed(String strResult)
	{
		try 
		{
			JSONObject jsonObject=new JSONObject(strResult);
			// getString throws when ret is missing, which leads to the timeout toast below. So
			// does a result that is not a JSON object, such as the empty string.
			String szRet=jsonObject.getString("ret");
			if(szRet != null&&szRet.equals("ok"))
			{
				Toast.makeText(this, "操作成功!", Toast.LENGTH_SHORT).show();
				CmdPacket cmdPacket=null;
				// Finds the first packet whose joinid equals the id taken for this reply. For
				// example, the reply for id 42 removes the row with joinid 42 and leaves the
				// others.
				for(Object object:m_data)
				{
					CmdPacket packet=(CmdPacket) object;
					long ulJoinID=packet.GetAttribUL("joinid");
					if(ulJoinID==m_ulJoinID)
					{
						cmdPacket=packet;
						break;
					}
				}
				if(cmdPacket != null)
				{
					m_data.remove(cmdPacket);
					m_adapter.SetData(m_data);
					m_adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, "操作失败!", Toast.LENGTH_SHORT).show();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Toast.makeText(this, "网络超时", Toast.LENGTH_SHORT).show();
		}
	}
}
