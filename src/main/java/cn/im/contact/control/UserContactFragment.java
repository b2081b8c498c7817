/*
 * Shows contacts as an alphabetised ListView with a letter side bar, and opens a contact's details
 * on tap. onCreateView takes users from the application's m_IMCImpl list when it is non-empty,
 * otherwise from CacheData through GetUserListTask, whose result reaches the adapter via handler
 * message 100. Each load path runs DealUserList to set sort letters and sort m_data before the
 * adapter gets it. FETCH_COMPANY_MEMBER packets append further models to m_data.
 */
package cn.im.contact.control;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.UserContactAdapter;
import cn.im.data.ImsUserModel;
import cn.im.net.CmdPacket;
import cn.im.util.CacheData;
import cn.im.util.CharacterParser;
import cn.im.util.PinyinComparator;
import cn.im.view.ShowProgressDialog;
import cn.im.view.SideBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserContactFragment extends Fragment {
	private UserContactAdapter m_adapter;
	private CacheData m_cache;
	private ListView m_listSort;
	private TextView m_dialog;
	private SideBarView m_sideBar;
	private CharacterParser characterParser;
	private MyApplication m_application;
	private PinyinComparator pinyinComparator;
	/**
	 * The list being shown; each load replaces it, so the adapter only sees the new list after
	 * updateListView.
	 */
	private List<ImsUserModel> m_data;
	/**
	 * Set on the first drag so the reload in the touch listener runs once per fragment instance.
	 */
	private boolean m_bPull;
	
	 @Override
	 @SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.fragment_user_contact, null);
		m_application = (MyApplication) getActivity().getApplication();
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		m_sideBar = (SideBarView) view.findViewById(R.id.sidrbar);
		m_dialog = (TextView) view.findViewById(R.id.dialog);
		m_sideBar.setTextView(m_dialog);
		m_sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The adapter maps the touched letter to a row; -1 leaves the list where it is.
				int position = m_adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					m_listSort.setSelection(position);
				}
			}
		});
		
		m_listSort = (ListView) view.findViewById(R.id.country_lvcountry);
		m_listSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the user ID as a long extra and the whole model as a Parcelable under
				// ImsUserModel.PAR_KEY.
				ImsUserModel tmpModel = (ImsUserModel) (m_adapter.getItem(position));
				long ulUserID = tmpModel.m_ulUserID;
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				intent.putExtra("userid", ulUserID);
				Bundle bundle = new Bundle();
				bundle.putParcelable(ImsUserModel.PAR_KEY, tmpModel);
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	
		m_data = new ArrayList<>();
		// The adapter starts on an empty list; the branch below swaps in the loaded one.
		m_adapter = new UserContactAdapter(getActivity(), m_data, false);
		m_listSort.setAdapter(m_adapter);
		if((m_application.m_IMCImpl.getUserModelList() != null) && (m_application.m_IMCImpl.getUserModelList().size()>0)){
			// m_data now refers to the list getUserModelList returned, so DealUserList sorts that
			// list in place.
			m_data = m_application.m_IMCImpl.getUserModelList();
			DealUserList();
			m_adapter.updateListView(m_data);
		}else{
			new GetUserListTask().execute();
		}
		m_listSort.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					// Repeats the onCreateView load once, so a user list that was empty at
					// creation is read again.
					if(!m_bPull){
						if((m_application.m_IMCImpl.getUserModelList() != null) && (m_application.m_IMCImpl.getUserModelList().size()>0)){
							m_data = m_application.m_IMCImpl.getUserModelList();
							DealUserList();
							m_adapter.updateListView(m_data);
						}else{
							new GetUserListTask().execute();
						}
						m_bPull = true;
					}
				}
				// Returning false leaves the event to the ListView, so scrolling still works.
				return false;
			
			}
		});
		 return view;
							
	}
	   	         		   
	    @Override
	    public void onResume() {
	        super.onResume();       	    	  	  	    
	    }
	    
		   
	/**
	 * doInBackground does no work; the CacheData read, sorting and progress dialog all run in
	 * onPostExecute on the UI thread.
	 */
	private class GetUserListTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				ShowProgressDialog.show(UserContactFragment.this.getActivity());
				m_cache = new CacheData(getActivity());	
				m_data = m_cache.GetAddressList();
				DealUserList();
				ShowProgressDialog.cancleDialog();
				handler.sendEmptyMessage(100);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Bound to the looper of the thread that creates the fragment; only what == 100 is acted on,
	 * and other messages are dropped.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 100) {
				m_adapter.updateListView(m_data);
			}
		}
	};
	
	/**
	 * Gives each model a sort letter from the pinyin of m_strRealName, e.g. "zhang" gives "Z", or
	 * "#" for anything outside A-Z or an empty name, then sorts by pinyinComparator. A null m_data
	 * becomes an empty list.
	 */
	private void DealUserList(){
		if (m_data == null) {
			m_data = new ArrayList<>();
		} else {
			
			for (ImsUserModel model : m_data) {
				String pinyin = characterParser.getSelling(model.m_strRealName);
				// Appending "#" keeps substring(0, 1) valid when the pinyin is empty.
				String sortString = (pinyin + "#").substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					model.setSortLetters(sortString.toUpperCase());
				} else {
					model.setSortLetters("#");
				}
			}
		}

		// Runs on the new empty list too, so m_data always ends non-null and ordered.
		Collections.sort(m_data, pinyinComparator);				
	}
	
	   /**
	    * Does nothing before onCreateView, since m_sideBar is only set there.
	    */
	   public void HideTextView(){
		   if(m_sideBar != null){
			   m_sideBar.HideTextView();
		   }
	   }
	   
		/**
		 * Only namespace XNS_IM with command FETCH_COMPANY_MEMBER is handled; other packets are
		 * ignored.
		 */
		public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
			
			String szXNS = InCmdPacket.GetXns();
			String szCmd = InCmdPacket.GetCmd();
			if (szXNS.equals("XNS_IM")) {
				if (szCmd.equals("FETCH_COMPANY_MEMBER")) {
					OnFetchCompany(InCmdPacket);
				}
			}
		}
		
		/**
		 * Fills a new model from the packet, gives it a sort letter by the same rule as
		 * DealUserList and appends it to whichever list m_data holds, without re-sorting or
		 * calling updateListView.
		 */
		private void OnFetchCompany(CmdPacket InCmdPacket){
			
			ImsUserModel imsUserInfo = new ImsUserModel();		
			m_application.m_IMCImpl.PopCmdPacketToImsUserModel(InCmdPacket, imsUserInfo);
			String pinyin = characterParser.getSelling(imsUserInfo.m_strRealName);
			String sortString = (pinyin + "#").substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				imsUserInfo.setSortLetters(sortString.toUpperCase());
			} else {
				imsUserInfo.setSortLetters("#");
			}
			m_data.add(imsUserInfo);
		}
	
}
