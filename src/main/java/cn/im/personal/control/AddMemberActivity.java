/*
 * Lets the user pick members from every member in the application cache, shown in a list sorted by
 * the pinyin initial of the real name, with a side letter bar that jumps to a letter's first
 * entry. A previous selection arrives as the "data" extra and is handed to the adapter. The
 * confirm control returns m_dataSelected as "dataselect" with result code 200. SetMember can
 * replace that list while the screen is open.
 */
package cn.im.personal.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsPeopleData;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.personal.adapter.AddMemberAdapter;
import cn.im.util.CharacterParser;
import cn.im.util.PinyinComparator;
import cn.im.view.SideBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddMemberActivity extends BaseActivity {

	private TextView m_textHeadTitle;
	private TextView m_textBack;
	private TextView m_textRight;
	private MyApplication m_application;
	/**
	 * m_data holds every member shown; m_dataSelected is the list returned on confirm.
	 */
	private List<ImsUserModel> m_data;
	private List<ImsUserModel> m_dataSelected;
	private AddMemberAdapter adapter;
	private ListView sortListView;
	private SideBarView sideBar;
	private TextView dialog;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_department_member);
		
		m_textHeadTitle = (TextView)findViewById(R.id.text_title);
		m_textRight = (TextView)findViewById(R.id.text_right);
		m_textBack = (TextView)findViewById(R.id.text_back);
		
		m_textHeadTitle.setText("添加成员");
		m_textRight.setVisibility(View.VISIBLE);
		m_textBack.setVisibility(View.VISIBLE);
		m_application = (MyApplication) getApplication();
		// Null when the starting Intent has no "data" extra.
		m_dataSelected = (List<ImsUserModel>)getIntent().getSerializableExtra("data");
		//实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBarView) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				//取该字母在列表中首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView.setSelection(position);
				}
			}
		});
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//这里要利用adapter.getItem(position)来获取当前position所对应的对象
				Toast.makeText(getApplication(), ((ImsPeopleData)adapter.getItem(position)).m_strName, Toast.LENGTH_SHORT).show();
			}
		});
		m_data = new ArrayList<ImsUserModel>();
		// The adapter gets m_data while it is still empty; GetUsers fills it afterwards and then
		// notifies the adapter.
		adapter = new AddMemberAdapter(this, m_data);
		// A previous selection is passed on only when it is non-null and non-empty.
		if (m_dataSelected != null && m_dataSelected.size() != 0) 
			adapter.UpdateListSelectMember(m_dataSelected);
		sortListView.setAdapter(adapter);
		
		GetUsers();
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_textRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The empty-selection check applies only to a non-null list. A null list skips the
				// toast and is returned as is.
				if (m_dataSelected != null && m_dataSelected.size() == 0) {
					Toast.makeText(AddMemberActivity.this, "请选择至少一个用户", Toast.LENGTH_SHORT).show();
				} else {

					Intent intent = new Intent();
					// Result code 200 is the code DepartmentCreateActivity checks to take the
					// selection.
					intent.putExtra("dataselect", (Serializable)m_dataSelected);
			        AddMemberActivity.this.setResult(200, intent);
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bResult = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bResult = true;
		}
		else{
			
			bResult = super.onKeyDown(keyCode, event);
		}
		
		return bResult;
	}
	
	/***
	 * 获取所有用户
	 */
	private void GetUsers() {
		
		// Every cached member gets a one-character sort letter, is appended to m_data, and then
		// the whole list is sorted with the pinyin comparator.
		List<ImsUserModel> list = m_application.GetCacheInstance().GetAllMember();

		for (ImsUserModel imsUserModel : list) {
			String pinyin = characterParser.getSelling(imsUserModel.m_strRealName);
			// The first pinyin letter is uppercased, so "zhang" gives "Z". Anything outside A-Z
			// and an empty name get "#".
			String sortString = (pinyin + "#").substring(0, 1).toUpperCase();
			
			// Only a single letter A to Z counts; digits, symbols and other characters all fall
			// under "#".
			if (sortString.matches("[A-Z]")) {
				
				imsUserModel.setSortLetters(sortString.toUpperCase());
			}
			else
				imsUserModel.setSortLetters("#");
			m_data.add(imsUserModel);
		}
		// 根据a-z进行排序源数据
		Collections.sort(m_data, pinyinComparator);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Does nothing when the side bar has not been found yet.
	 */
	public void HideTextView() {
        if( sideBar != null )
        	sideBar.HideTextView();
    }
	
	/**
	 * Replaces the list the confirm control checks and returns, not the list on display.
	 */
	public void SetMember(List<ImsUserModel> listSelect) {
		this.m_dataSelected = listSelect;
	}
}
