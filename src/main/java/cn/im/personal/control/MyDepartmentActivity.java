/*
 * Shows the departments the signed-in user has joined and opens a department's own page when one
 * is tapped. onCreate builds an adapter over the shared m_data list and sends one request tagged
 * mydepartment. The reply is unwrapped in OnHttpRequestSuccess, each element is turned into a
 * CmdPacket and routed through OnC2SReceivedPacket, and matching packets append departments to
 * m_data before the list is refreshed. Leaving by the back label or back key cancels the request
 * and removes the listener; onDestroy removes the listener again.
 */
package cn.im.personal.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.DepartmentAdapter;
import cn.im.contact.control.DepartmentActivity;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.util.CacheData;
import cn.im.view.ListViewUtil;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyDepartmentActivity extends BaseActivity implements IHttpRequest{
	
	private ListView m_listDepartment;
	private TextView m_textHeadTitle;
	private TextView m_textBack;
	private TextView m_textEmpty;
	
	/**
	 * The adapter holds this same list, so rows appear only after items are added and
	 * notifyDataSetChanged is called.
	 */
	private List<ImsDepartmentData> m_data;
	private DepartmentAdapter m_adapter;
	private CacheData m_cache;
	
	private MyApplication m_application ;
	private RequestQueue m_queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_department);
		m_listDepartment = (ListView) findViewById(R.id.list_department);
		m_textHeadTitle = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textEmpty = (TextView) findViewById(R.id.text_empty);
		
		m_textHeadTitle.setText("我的部门");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		
		m_data = new ArrayList<ImsDepartmentData>();
		m_cache = new CacheData(this);
		m_adapter = new DepartmentAdapter(this, m_data, m_cache);
		m_listDepartment.setAdapter(m_adapter);
		
		// The list starts empty, so until the reply arrives the empty view set just below is what
		// the user sees.
		GetDepartment();
		
		m_listDepartment.setEmptyView(m_textEmpty);
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Cancel and unregister before finish so a late reply cannot add rows to a closing
				// page.
				m_queue.cancelAll("mydepartment");
				m_application.m_responseSuccess.RemovePacketNotifyListener(MyDepartmentActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_listDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position and indexes m_data directly, giving the new page its
				// title and department id.
				String strName = m_data.get(arg2).m_strDepartmentName;
				Intent intent = new Intent(MyDepartmentActivity.this, DepartmentActivity.class);
				intent.putExtra("title", strName);
				intent.putExtra("departmentid", m_data.get(arg2).m_ulDepartmentID);
				MyDepartmentActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bIs = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Mirrors the back label so both exits do the same cleanup and animation.
        	m_queue.cancelAll("mydepartment");
        	m_application.m_responseSuccess.RemovePacketNotifyListener(MyDepartmentActivity.this);
        	finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else {
            bIs = super.onKeyDown(keyCode, event);
        }

        return bIs;
    }
	
	private void GetDepartment(){
		long ulUserID = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		JsonArrayRequest request = m_application.m_responseSuccess.GetUserJoinDepartment(ulUserID);
		request.setTag("mydepartment");
		m_queue.add(request);
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {

		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {

			// Any other namespace or command is ignored, so only FETCH_MY_JOIN_DEPARTMENT packets
			// become rows.
			if (szCmd.equals("FETCH_MY_JOIN_DEPARTMENT")) {
				OnFetchUserJoinDepartment(InCmdPacket);
			} 
		}
	}

	private void OnFetchUserJoinDepartment(CmdPacket InCmdPacket) {
		ImsDepartmentData data = new ImsDepartmentData();
		// The packet's fields are copied into a fresh data object, which is then appended, so each
		// packet adds one row.
		m_application.m_IMCImpl.PopCmdPacketToImsDepartmentData(InCmdPacket,
				data);
		m_data.add(data);
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}

	/**
	 * 逐条解析返回的命令包，然后刷新列表
	 */
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// 回复包装为 [{"tag","result"}]，只取本页 tag 的 result
		try {
			// A reply whose first element carries another tag, or which cannot be read, leaves the
			// list untouched.
			if (!jsonArray.getJSONObject(0).getString("tag").equals("mydepartment")) {
				return;
			}
			// The result field is itself JSON text; it is parsed again to get the array of packet
			// strings, for example ["pkt1","pkt2"] giving two loop passes.
			jsonArray = new JSONArray(jsonArray.getJSONObject(0).getString("result"));
		} catch (Exception e) {
			return;
		}
		// Each element of the result is read as a command packet string. An element that throws is
		// skipped, and the remaining elements still load.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String obj = jsonArray.getString(i);

				CmdPacket cmdPacket = new CmdPacket();

				cmdPacket.SetString(obj);

				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {

			}
		}
		
		if( m_adapter  != null)
		{
			// One refresh after the loop, not per packet, so the list redraws once however many
			// departments arrive.
			m_adapter.notifyDataSetChanged();
		}
		// The ListView height is recomputed from its rows, which is needed when it sits inside a
		// scrolling parent that would otherwise size it wrongly.
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartment);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also covers exits that do not go through either back path.
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
}
