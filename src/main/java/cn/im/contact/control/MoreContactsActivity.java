/*
 * Shows and edits a user's extra contact entries, which arrive as one comma-separated string under
 * "contacts". The list is uploaded when editing ends with changes. m_list backs the adapter and
 * m_listOrigion keeps the last saved copy. When the edit toggle switches off, it compares the two
 * lists and calls UpdateUserInfo only if they differ. A confirmed upload copies m_list into
 * m_listOrigion. Leaving by the back button or the back key returns the joined list with result
 * code 100, after cancelling tagged requests and removing the packet listener.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.MoreContactsAdapter;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.view.ShowProgressDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreContactsActivity extends BaseActivity implements IHttpRequest
{
	private TextView m_textTitle;
	private TextView m_textBack;
	private TextView m_textRight;

	private TextView m_textType;
	private EditText m_editContact;
	private RelativeLayout m_layoutAdd;
	private Button m_btnAdd;
	private ListView m_listView;

	private long m_ulUserID;
	/**
	 * The comma-joined entries from the caller; a null or empty value gives an empty list.
	 */
	private String m_strContacts;
	private String m_strName;
	private boolean m_bEdit;
	private MyApplication m_application;
	private MoreContactsAdapter m_adapter;
	/**
	 * The current entries, changed by the add button and by onActivityResult. ListToString joins
	 * them for results and uploads.
	 */
	private ArrayList<String> m_list;
	private ArrayList<String> arrayList;
	/**
	 * Snapshot taken at load and after each confirmed upload; the edit toggle checks it against
	 * m_list to decide whether to upload.
	 */
	private ArrayList<String> m_listOrigion;
	private RequestQueue m_queue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_contacts);

		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textRight = (TextView) findViewById(R.id.text_right);

		m_textType = (TextView) findViewById(R.id.text_type);
		m_editContact = (EditText) findViewById(R.id.edit_contact);
		m_layoutAdd = (RelativeLayout) findViewById(R.id.layout_add);
		m_listView = (ListView) findViewById(R.id.list_contacts);
		m_btnAdd = (Button) findViewById(R.id.btn_add);

		m_strContacts = getIntent().getStringExtra("contacts");
		m_strName = getIntent().getStringExtra("name");
		m_ulUserID = getIntent().getLongExtra("userid", 0);
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		// 设置title头
		m_textTitle.setText(m_strName + "联系方式");
		// 设置返回按钮
		m_textBack.setVisibility(View.VISIBLE);
		m_textRight.setVisibility(View.VISIBLE);
		m_bEdit = false;
		m_textRight.setText("编辑");

		m_list = new ArrayList<String>();
		m_listOrigion = new ArrayList<String>();
		if (m_strContacts != null && !m_strContacts.equals(""))
		{
			// "home:1,work:2" gives two entries, and String.split drops trailing empty pieces, so
			// "a,b," also gives two.
			String[] temp = m_strContacts.split(",");
			for (String strTemp : temp)
			{
				m_list.add(strTemp);
				m_listOrigion.add(strTemp);
			}
		}
		m_adapter = new MoreContactsAdapter(MoreContactsActivity.this, m_bEdit,
				m_list);
		m_listView.setAdapter(m_adapter);

		m_textBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent data = new Intent();
				data.putExtra("contacts", ListToString());
				setResult(100, data);

				m_queue.cancelAll(UserInfoUpdate_Tag);
				m_application.m_responseSuccess
						.RemovePacketNotifyListener(MoreContactsActivity.this);
				MoreContactsActivity.this.finish();
				MoreContactsActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_textRight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (m_bEdit)
				{

					m_bEdit = false;
					m_textRight.setText("编辑");
					m_layoutAdd.setVisibility(View.GONE);

					m_adapter.UpdateEdit(m_bEdit);
					m_adapter.notifyDataSetChanged();

					// compare sorts both lists in place, so afterwards both are in sorted order.
					// The upload runs only when their sorted contents differ.
					if (!compare(m_list, m_listOrigion))
						UpdateUserInfo();
				}
				else
				{
					m_bEdit = true;
					m_textRight.setText("完成");
					m_layoutAdd.setVisibility(View.VISIBLE);
					m_adapter.UpdateEdit(m_bEdit);
					m_adapter.notifyDataSetChanged();
				}

			}
		});

		m_btnAdd.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String strType = m_textType.getText().toString();
				String strContact = m_editContact.getText().toString();
				if (strContact != null && !strContact.equals(""))
				{
					m_editContact.setText("");
					// An entry is the type label, a colon and the typed value; label "home" with
					// value 123 gives "home:123".
					m_list.add(strType + ":" + strContact);
					m_adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(MoreContactsActivity.this, "联系方式不能为空",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		m_textType.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreContactsActivity.this,
						ContactLabelActivity.class);
				intent.putExtra("type", m_textType.getText().toString());
				// ContactLabelActivity answers with result code 100 and either a "type" label or a
				// whole "list", and onActivityResult handles both.
				startActivityForResult(intent, 10);
				MoreContactsActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			Intent data = new Intent();
			data.putExtra("contacts", ListToString());
			setResult(100, data);

			// This literal equals UserInfoUpdate_Tag, so it cancels the requests tagged in
			// UpdateUserInfo.
			m_queue.cancelAll("updateuserinfo");
			m_application.m_responseSuccess
					.RemovePacketNotifyListener(MoreContactsActivity.this);
			MoreContactsActivity.this.finish();
			MoreContactsActivity.this.overridePendingTransition(
					R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}

	}

	public String ListToString()
	{
		// Joins with commas and no trailing separator: ["a:1","b:2"] becomes "a:1,b:2", and an
		// empty list gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_list.size(); i++)
		{

			if (i == m_list.size() - 1)
				sb.append(m_list.get(i));
			else
				sb.append(m_list.get(i) + ",");
		}
		// A list whose only entry is the word empty also maps to an empty string.
		if (sb.toString().equals("empty"))
			return "";
		return sb.toString();

	}

	public <T extends Comparable<T>> boolean compare(List<T> one, List<T> two)
	{
		// Lists of different sizes are unequal without sorting. Equal sizes are sorted and
		// compared element by element, so ["b","a"] equals ["a","b"] but ["a","a"] does not equal
		// ["a","b"].
		if (one.size() == two.size())
		{
			Collections.sort(one);
			Collections.sort(two);
			for (int index = 0; index < one.size(); index++)
				if (!one.get(index).equals(two.get(index)))
					return false;
			return true;
		}
		else
		{
			return false;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A "list" extra replaces every entry. Without one, a non-empty "type" only changes the
		// label that the add button uses.
		if (resultCode == 100)
		{
			String strType = data.getStringExtra("type");
			arrayList = data.getStringArrayListExtra("list");
			if (arrayList != null)
			{
				m_list.clear();
				for (String strTemp : arrayList)
					m_list.add(strTemp);

				m_adapter.UpdateList(m_list);
			}
			else
				if (strType != null && !strType.equals(""))
				m_textType.setText(strType);

		}
	}

	private static final String UserInfoUpdate_Tag = "updateuserinfo";

	private void UpdateUserInfo()
	{
		JsonArrayRequest request = m_application.m_responseSuccess
				.UpdateUserInfo(m_ulUserID, ListToString());
		// Tagged so that both back paths can cancel it.
		request.setTag("updateuserinfo");
		m_queue.add(request);
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{

	}

	@Override
	public void OnHttpRequestSuccess(JSONArray meg)
	{
		// There is no tag check here, so any reply delivered to this listener is parsed, and the
		// progress dialog is dismissed first.
		ShowProgressDialog.cancleDialog();
		String strResult = "";
		try
		{
			JSONObject json = meg.getJSONObject(0);
			strResult = json.getString("result");
			OnSuccess(strResult);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Reached both when the result is not a JSON array and when the reply cannot be read;
			// in the second case strResult is empty, and OnFailed only prints a trace.
			OnFailed(strResult);
		}
	}

	// A result that is not a JSON array throws here and is then read as a status object by OnFailed
	private void OnSuccess(String strResult) throws JSONException
	{
		new JSONArray(strResult);
	}

	private void OnFailed(String strResult)
	{
		try
		{
			JSONObject json = new JSONObject(strResult);
			String szRet = json.getString("ret");
			if (szRet != null && szRet.equals("ok"))
			{
				Toast.makeText(this, "更新成功", Toast.LENGTH_SHORT).show();
				// Refreshing the snapshot means that finishing another edit with no further
				// changes skips the upload.
				m_listOrigion.clear();
				for (int index = 0; index < m_list.size(); index++)
				{
					m_listOrigion.add(m_list.get(index));
				}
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
