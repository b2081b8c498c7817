/*
 * Lets the user search companies by name and pick one to join. Each edit of the search box sends a
 * tagged search request through the shared request queue. The reply reaches OnHttpRequestSuccess,
 * and its result string is a JSON array of packet strings. Each string is parsed into a CmdPacket
 * and passed to OnC2SReceivedPacket, which turns company packets into rows of m_data, the list the
 * adapter shows. The activity registers itself as a packet listener in onCreate and removes itself
 * through the back label or onDestroy; a tapped row opens the department screen with the login
 * details passed on.
 */
package cn.im.message.control;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.control.DepartmentInfoActivity;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.main.BaseActivity;
import cn.im.message.adapter.JoinCompanyAdapter;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.view.EditTextWithDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *<p>Description: 加入公司</p>
 */
public class JoinCompanyActivity extends BaseActivity implements IHttpRequest
{
	private RequestQueue m_queue;
	private MyApplication m_application;
	private ListView m_listCompany;
	private JoinCompanyAdapter m_adapter;
	private List<ImsDepartmentData> m_data;
	private TextView m_textHeadTitle,m_textBack;
	private EditTextWithDel m_editSearch;
	private String m_szUserName,m_szPassword, m_szRealName;
	/**
	 * Start offset and row count passed to every search. Neither is changed, so each search asks
	 * from offset 0 for 8 rows.
	 */
	private int m_nStartCount=0;
	private int m_nRowCount=8;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_company);
		m_textHeadTitle=(TextView) findViewById(R.id.text_title);
		m_textBack=(TextView) findViewById(R.id.text_back);
		m_editSearch=(EditTextWithDel) findViewById(R.id.edit_search);
		m_listCompany=(ListView) findViewById(R.id.list_company);
		m_textBack.setVisibility(View.VISIBLE);
		m_textHeadTitle.setText("加入公司");
		// The login details arrive as extras and are only forwarded to the next screen; realname
		// may be null.
		m_szPassword=getIntent().getStringExtra("password");
		m_szUserName=getIntent().getStringExtra("username");
		m_szRealName=getIntent().getStringExtra("realname");
		
		m_application=(MyApplication)getApplication();
		m_queue=m_application.getmRequestQueue();
		// Paired with RemovePacketNotifyListener in the back-label handler and in onDestroy.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_data=new ArrayList<ImsDepartmentData>();
		// The adapter holds the same list object as m_data, so OnSuccess can refill m_data in
		// place and notify to redraw.
		m_adapter=new JoinCompanyAdapter(this, m_data);
		m_listCompany.setAdapter(m_adapter);
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Drops any search still in flight so its reply does not arrive after the screen
				// closes.
				m_queue.cancelAll("company");
				m_application.m_responseSuccess.RemovePacketNotifyListener(JoinCompanyActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strName=m_editSearch.getText().toString().trim();
				// Every edit, including clearing the field, sends a new search. Earlier requests
				// are cancelled, so only the reply to the current text fills the list.
				RequestCompany(strName);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		m_listCompany.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the row position; it indexes m_data directly because the adapter shows
				// that list unchanged.
				ImsDepartmentData imsDepartmentData=m_data.get(arg2);
				Intent intent=new Intent(JoinCompanyActivity.this, DepartmentInfoActivity.class);
				intent.putExtra("departmentid", imsDepartmentData.m_ulDepartmentID);
				intent.putExtra("name", imsDepartmentData.m_strDepartmentName);
				intent.putExtra("username", m_szUserName);
				intent.putExtra("password", m_szPassword);
				intent.putExtra("time", imsDepartmentData.m_ulDepartmentCreateTime);
				if(m_szRealName != null)
				{
					intent.putExtra("realname", m_szRealName);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
	}
	/**
	 * Earlier requests tagged 'company' are cancelled before the new one is queued, so at most one
	 * search is pending. The same tag lets OnHttpRequestSuccess recognise the reply.
	 */
	private void RequestCompany(String strName)
	{
		JsonArrayRequest request=m_application.m_responseSuccess.SearchCompany(strName, m_nStartCount, m_nRowCount);
		request.setTag("company");
		m_queue.cancelAll("company");
		m_queue.add(request);
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		m_queue.cancelAll("company");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key only finishes here; the cancel and unregister happen in onDestroy.
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Only XNS_IM packets with the FETCH_USER_COMPANY command add rows; any other packet is
		// ignored.
		if(szXNS.equals("XNS_IM"))
		{
			if(szCmd.equals("FETCH_USER_COMPANY"))
			{
				OnFetchUserCompany(InCmdPacket);
			}
		}
	}
	private void OnFetchUserCompany(CmdPacket incPacket)
	{
		// A company is kept in a department record: companyname, companyid and createtime fill the
		// name, id and create time that a row click passes on.
		ImsDepartmentData imsDepartmentData=new ImsDepartmentData();
		imsDepartmentData.m_strDepartmentName=incPacket.GetAttrib("companyname");
		imsDepartmentData.m_ulDepartmentID=incPacket.GetAttribUL("companyid");
		imsDepartmentData.m_ulDepartmentCreateTime=incPacket.GetAttribUL("createtime");
		m_data.add(imsDepartmentData);
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray)
	{
		String strResult="";
		try 
		{
			// Only the first element is read, and its tag must be 'company'. An empty array or a
			// missing key throws, which lands in OnFailed with an empty result and leaves the list
			// as it was.
			JSONObject jsonObject=jsonArray.getJSONObject(0);
			if(jsonObject.getString("tag").equals("company"))
			{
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
		// Parsed before clearing, so a result that is not a JSON array throws and keeps the old
		// rows.
		JSONArray jsonArray=new JSONArray(strResult);
		String strItem="";
		// Each reply replaces the whole list rather than appending to it.
		m_data.clear();
		for(int i=0;i<jsonArray.length();i++)
		{
			// A string that fails to parse as a packet is skipped, and the remaining strings are
			// still read.
			try {
				strItem=jsonArray.getString(i);
				CmdPacket cmdPacket=new CmdPacket();
				cmdPacket.SetString(strItem);
				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {
			}
		}
		if(m_adapter != null)
			m_adapter.notifyDataSetChanged();
	}
	private void OnFailed(String strResult)
	{
		
	}
}
