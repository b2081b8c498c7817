/*
 * Pages through the company's joined-user records and shows them in a list. GetJoinedUserList
 * queues a Volley request tagged "joineduser" for the next page of m_nRowCount rows, starting at
 * m_nStartCount. It runs once in onCreate and again whenever scrolling stops on the last loaded
 * row. OnHttpRequestSuccess parses each entry of the result into a CmdPacket and routes it through
 * OnC2SReceivedPacket, which appends FETCH_USER_JOINED_LIST packets to m_data, the same list the
 * adapter reads. Leaving cancels pending tagged requests and removes the activity from the
 * packet-notify listeners.
 */
package cn.im.message.control;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.main.BaseActivity;
import cn.im.message.adapter.InviteRecordAdapter;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteRecordListActivity extends BaseActivity implements IHttpRequest 
{
	private TextView           m_textTitle;
	private TextView 		   m_textBack;
	private ListView           m_listView;
	private MyApplication      m_application;
	private RequestQueue       m_queue;
	private List<Object>       m_data;
	/**
	 * Offset of the next page. It advances by m_nRowCount when a request is queued, not when one
	 * succeeds.
	 */
	private int				   m_nStartCount = 0;
	private int				   m_nRowCount   = 8; 
	private InviteRecordAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_record_list);
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textBack  = (TextView)findViewById(R.id.text_back);
		m_listView  = (ListView)findViewById(R.id.list_invite);
		m_textTitle.setText("加入记录");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_application = (MyApplication)getApplication();
		m_queue       = m_application.getmRequestQueue();
		// This registers for packet callbacks. Both back paths and onDestroy remove it.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_data    = new ArrayList<Object>();
		m_adapter = new InviteRecordAdapter(this, m_data);
		m_listView.setAdapter(m_adapter);
		//滚动到底部时取下一页
		m_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int nScrollState) {
				// Fires only when scrolling stops with the last loaded row visible; for example,
				// with 8 rows loaded, seeing position 7 requests the page at offset 8.
				if (nScrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == m_data.size() - 1) {
					GetJoinedUserList();
				}
			}

			@Override
			public void onScroll(AbsListView view, int nFirst, int nVisible, int nTotal) {
			}
		});
		
		GetJoinedUserList();
		
		//返回键单击事件
		m_textBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Cancels pending requests with this tag before finishing, then stops receiving
				// packet notifications.
				m_queue.cancelAll("joineduser");
				m_application.m_responseSuccess.RemovePacketNotifyListener(InviteRecordListActivity.this);
				InviteRecordListActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_queue.cancelAll("joineduser");
			m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Removes the listener here as well, covering a destroy that does not come through either
		// back path.
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		super.onDestroy();
	}
	
	private void GetJoinedUserList()
	{
		long ulCompanyID   = m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyID;
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetJoinedUserList(m_nStartCount, m_nRowCount,
																			ulCompanyID);
		// The offset grows before the request is sent, so successive calls ask for offsets 0, 8,
		// 16 even if an earlier request is still pending or has failed.
		m_nStartCount += m_nRowCount;
		// The tag lets cancelAll("joineduser") drop this request when the user leaves.
		jsonArrayRequest.setTag("joineduser");
		m_queue.add(jsonArrayRequest);
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		// Only XNS_IM packets carrying FETCH_USER_JOINED_LIST are kept; others are ignored.
		if(szXNS.equals("XNS_IM"))
		{
			if(szCmd.equals("FETCH_USER_JOINED_LIST"))
			{
				OnFetchUserJoniedList(InCmdPacket);
			}
		}
	}
	
	private void OnFetchUserJoniedList(CmdPacket InCmdPacket)
	{
		// Appends to the list the adapter holds, so the notifyDataSetChanged in OnSuccess shows
		// the new rows.
		m_data.add(InCmdPacket);
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray)
	{
		JSONObject jsonObject;
		String strResult = "";
		
		try 
		{
			// Only the first element is read. Its "tag" must be "joineduser", and its "result"
			// holds a JSON array text of packets. Any exception, such as an empty array, a missing
			// key or bad JSON, goes to OnFailed with whatever result text was read so far.
			jsonObject = jsonArray.getJSONObject(0);
			String szTag = jsonObject.getString("tag");
			if(szTag.equals("joineduser"))
			{
				strResult = jsonObject.getString("result");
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
		JSONArray array = new JSONArray(strResult);
		for(int i=0; i < array.length(); i++)
		{
			try
			{
				// Each element is read as a string and parsed into a CmdPacket; a malformed
				// element is skipped and the loop continues with the rest.
				String objectString = array.getString(i);
				
				CmdPacket cmd = new CmdPacket();
				cmd.SetString(objectString);
				//处理命令
				OnC2SReceivedPacket(cmd);
			}
			catch (Exception e) 
			{
			
			}
		}
		
		// The adapter is notified once after the whole page has been appended, not once per row.
		if(m_adapter != null)
		{
			m_adapter.notifyDataSetChanged();
		}
	}
	
	private void OnFailed(String strResult)
	{
		
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		
	}
}
