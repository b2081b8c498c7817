/*
 * Lets the user pick a label for one contact field from six fixed labels and returns the choice
 * with result code 100. The caller passes a "list" of "label:value" strings with "nposition"
 * naming the entry to relabel, a "type" string, or both. GetSelectedPosition finds the current
 * label so the adapter can highlight it before the list is shown. Picking an item sends back the
 * chosen type and/or the list with that entry relabeled, while the back text and back key close
 * the screen without setting a result.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.im.R;
import cn.im.contact.adapter.ContactLabelAdapter;
import cn.im.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactLabelActivity extends BaseActivity {
	private TextView m_textTilte;
	private TextView m_textBack;
	private ListView m_listView;
	private ContactLabelAdapter m_adapter;
	private String m_strType = null;//类别
	private ArrayList<String> m_list;
	/**
	 * Stays 0 when no label matches, so the first label is highlighted by default.
	 */
	private int m_nSelected;//当前选中
	private int m_nPosition = 0;//所选的item 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_label);
		m_textTilte = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_listView = (ListView) findViewById(R.id.list_type);
		m_textTilte.setText("标签");
		m_textBack.setVisibility(View.VISIBLE);
		m_list = getIntent().getStringArrayListExtra("list");
		m_strType = getIntent().getStringExtra("type");
		m_nPosition = getIntent().getIntExtra("nposition", 0);
		List<String> list = new ArrayList<String>();
		list.add("住宅");
		list.add("工作");
		list.add("移动");
		list.add("主要");
		list.add("传真");	
		list.add("其他");
		// Must run before the adapter is built, since it fills m_nSelected and may set m_strType
		// from the list.
		GetSelectedPosition(list);
		m_adapter = new ContactLabelAdapter(ContactLabelActivity.this, list);
		m_adapter.SetNSelected(m_nSelected);
		m_listView.setAdapter(m_adapter);
		m_textBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ContactLabelActivity.this.finish();
				ContactLabelActivity.this.overridePendingTransition(R.anim.in_from_left,  R.anim.out_to_right);
			}
		});
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				m_adapter.SetNSelected(position);
				m_adapter.notifyDataSetChanged();
				Intent intent = new Intent();
				// True when the caller passed "type" or when the chosen list entry contains a
				// colon, since GetSelectedPosition sets m_strType from that prefix.
				if (m_strType != null)
				{
					m_strType = list.get(position);
					intent.putExtra("type", m_strType);
				}
				if (m_list != null)
				{
					// For example, "住宅:12345" with 工作 chosen becomes "工作:12345". All text after
					// the first colon is kept, empty or not; an entry without a colon is all value.
					String strInfo = m_list.get(m_nPosition);
					String[] arr = strInfo.split(":", 2);
					m_list.set(m_nPosition, list.get(position)+":"+arr[arr.length - 1]);
					intent.putStringArrayListExtra("list", m_list);
				}
				// Callers read code 100 with the "type" and/or "list" extras.
				ContactLabelActivity.this.setResult(100, intent);
				ContactLabelActivity.this.finish();
				ContactLabelActivity.this.overridePendingTransition(R.anim.in_from_left,  R.anim.out_to_right);
			}
		});
	}
	private void GetSelectedPosition(List<String> list)
	{
		if (m_list != null)
		{
			String strType = m_list.get(m_nPosition);//"类型:内容"
			if ((strType != null) && (strType.contains(":")))
			{
				// For example, "住宅:12345" gives "住宅"; an entry without a colon keeps the type from
				// the intent.
				m_strType = strType.split(":")[0];
			}
		}
		if (m_strType != null)
		{
			for (int i = 0; i< list.size();i++)
			{
				// The six labels are distinct, so at most one index matches.
				if (list.get(i).equals(m_strType))
				{//找到相应的
					m_nSelected = i;
				}
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// No result is set on this path, so the caller receives RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left,  R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
