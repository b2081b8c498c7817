/*
 * Builds the contacts screen: a header with two tab labels over a ViewPager of contact and
 * department pages, plus a search dialog over the cached address list. MenusList reads the stored
 * tab order, FragmentList builds the pages in that order, and InitViewPager binds them, so these
 * three must run in this sequence. Tab clicks and page swipes both go through SelectTab, which
 * moves the arrow under the active label. Tapping the search bar slides the fragment up, opens a
 * dialog, and filters users on each keystroke; the dialog grows to full screen only while there
 * are results.
 */
package cn.im.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.SearchUserAdapter;
import cn.im.contact.control.DepartmentFragment;
import cn.im.contact.control.UserContactFragment;
import cn.im.contact.control.UserInfoActivity;
import cn.im.data.ImsUserModel;
import cn.im.util.CMTool;
import cn.im.util.CharacterParser;
import cn.im.util.PinyinComparator;
import cn.im.util.SetMgr;
import cn.im.view.MorePopWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactFragment extends BaseFragment {

	private TextView m_textHeaderTitle,m_textRight;
	private TextView m_textMenu1, m_textMenu2;

	private LinearLayout m_layoutArrow, m_layoutSearch;
	private ViewPager m_viewPager;
	private MyApplication m_application;

	/**
	 * Index of the selected tab, 0 or 1; written by both SelectTab and MoveArrow.
	 */
	private int m_nPosition;
	/**
	 * Arrow offset from the left edge in pixels, converted from 15dp.
	 */
	private int m_nLeftMargin;
	/**
	 * Half the screen width in pixels, one label's span; it stays 0 until the posted runnable
	 * below runs.
	 */
	private int m_nTextWidth;

	private List<Fragment> m_fragmentsList;
	private ContactFragmentPagerAdapter m_adapter;
	/**
	 * Static, so the tab order string and its split form are shared by every instance of this
	 * fragment.
	 */
	static String m_menus = null;
	static String[] m_menusList = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_contact, null);
		m_textMenu1 = (TextView) view.findViewById(R.id.text_menu1);
		m_textMenu2 = (TextView) view.findViewById(R.id.text_menu2);
		m_textHeaderTitle = (TextView) view.findViewById(R.id.text_title);
		m_textRight = (TextView) view.findViewById(R.id.text_right);
		m_layoutSearch = (LinearLayout) view.findViewById(R.id.linear_search);
		m_textHeaderTitle.setText("通讯录");

		m_nLeftMargin = CMTool.dip2px(getActivity(), 15);
		m_layoutArrow = (LinearLayout) view.findViewById(R.id.layout_arrow);
		m_viewPager = (ViewPager) view.findViewById(R.id.vPager);

		m_application = (MyApplication) getActivity().getApplication();

		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();

		m_searchUserList = new ArrayList<>();
		m_adapterSearch = new SearchUserAdapter(getActivity(), m_searchUserList);

		// The add button is shown only when the local user's company creator id is positive and
		// equals their own user id.
		if (m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyCreator > 0
				&& m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyCreator == m_application.m_IMCImpl
						.GetLocalUserModel().m_ulUserID) {
			m_textRight.setVisibility(View.VISIBLE);
			m_textRight.setText("添加");
		}

		MenusList();

		FragmentList();

		InitViewPager();

		// Collapsed dialog height (44dp), used by DisplayAll when there are no results.
		m_nDialogHeader = CMTool.dip2px(getActivity(), 44);

		// Posted so it runs after layout. It fills m_nTextWidth from the display width, e.g. 1080
		// px gives 540, then draws the arrow under the first tab.
		m_textMenu1.post(new Runnable() {

			@Override
			public void run() {
				WindowManager wm = (WindowManager) getActivity()
						.getSystemService(getActivity().WINDOW_SERVICE);
				int width = wm.getDefaultDisplay().getWidth();
				m_nTextWidth = width / 2;
				MoveArrow(0);
			}
		});

		m_textMenu1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_viewPager.setCurrentItem(0);
				SelectTab(0);
			}
		});

		m_textMenu2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_viewPager.setCurrentItem(1);
				SelectTab(1);
			}
		});

		m_textRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MorePopWindow morePopWindow = new MorePopWindow(getActivity());
				morePopWindow.showPopupWindow(m_textRight);
			}
		});

		m_layoutSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Slides the whole fragment view up 48dp over 300 ms. Fill-after keeps it there
				// until the dialog's cancel handler slides it back.
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
						-CMTool.dip2px(getActivity(), 48));
				animation.setDuration(300);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ShowDialog();
					}
				});
				getView().startAnimation(animation);
			}
		});
		return view;
	}

	/**
	 * Loads the tab order saved under "menus" and removes brackets and spaces. For example, "[通讯录,
	 * 部门]" becomes "通讯录,部门" (length 6), which matches the default length and is kept. Any empty
	 * value, or one of a different length, is replaced by the default and saved back. The first
	 * two entries become the tab labels.
	 */
	private void MenusList() {

		String szMenus = "通讯录,部门";
		m_menus = SetMgr.GetString("menus", "");
		m_menus = m_menus.replace("[", "").replace("]", "").replace(" ", "");

		if (m_menus.equals("")
				|| m_menus.length() != szMenus.length()) {
			m_menus = szMenus;
			SetMgr.PutString("menus", m_menus);
		}

		m_menusList = m_menus.split(",");
		m_textMenu1.setText(m_menusList[0].toString().trim());
		m_textMenu2.setText(m_menusList[1].toString().trim());
	}

	/**
	 * Adds one page per recognised menu name in stored order, so "部门,通讯录" puts the department page
	 * first. Names matching neither label are skipped, which would leave fewer pages than tabs.
	 */
	private void FragmentList() {

		m_fragmentsList = new ArrayList<>();
		Fragment contactFragment = new UserContactFragment();
		Fragment departmentFragment = new DepartmentFragment();

		for (String menu : m_menusList) {
			String szMenu = menu.trim();
			if (szMenu.equals("通讯录")) {
				m_fragmentsList.add(contactFragment);
			} else if (szMenu.equals("部门")) {
				m_fragmentsList.add(departmentFragment);
			}
		}
	}

	private void InitViewPager() {
		m_adapter = new ContactFragmentPagerAdapter(getFragmentManager(),
				m_fragmentsList);
		m_viewPager.setAdapter(m_adapter);
		m_viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Clears both labels' selected state, moves the arrow, then marks only the label at the given
	 * index. Any index other than 0 or 1 leaves both labels unselected.
	 */
	private void SelectTab(int tab_postion) {
		m_textMenu1.setSelected(false);
		m_textMenu2.setSelected(false);

		m_nPosition = tab_postion;

		MoveArrow(tab_postion);

		if (tab_postion == 0) {
			m_textMenu1.setSelected(true);
		} else if (tab_postion == 1) {
			m_textMenu2.setSelected(true);
		}
	}

	/**
	 * 移动箭头方法
	 * 
	 * @param nPosition
	 *            当前页面，及你点击滑动的页面
	 */

	private void MoveArrow(int nPosition) {

		m_nPosition = nPosition;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_layoutArrow
				.getLayoutParams();
		// The arrow spans one label minus 40 px. Position 1 shifts it right by one label width,
		// e.g. leftMargin = 15dp in px + 540 on a 1080 px screen.
		layoutParams.width = m_nTextWidth - 40;
		if (nPosition == 0) {
			layoutParams.leftMargin = m_nLeftMargin;
			m_layoutArrow.setLayoutParams(layoutParams);
		} else if (nPosition == 1) {
			layoutParams.leftMargin = m_nLeftMargin + m_nTextWidth;
			m_layoutArrow.setLayoutParams(layoutParams);
		}
	}

	/**
	 * ViewPager适配器
	 */
	private class ContactFragmentPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Holds the same list object built by FragmentList, so the page count and order follow it.
		 */
		private List<Fragment> fragmentsList;
		private FragmentManager fm;

		public ContactFragmentPagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);
			this.fm = fm;
			fragmentsList = fragments;
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragmentsList.get(arg0);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells ViewPager that every page has changed, so a data-set change
			// rebuilds all pages instead of reusing them.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * viewpager事件监听 ViewPager.OnPageChangeListener
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Swiping to a page updates the tab labels and arrow the same way a label click does.
			SelectTab(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Any scroll hides the text view of the contact page (page 1 when 部门 comes first).
			if (m_fragmentsList.get(0) != null) {
				UserContactFragment fragment = ((UserContactFragment) m_fragmentsList
						.get(m_fragmentsList.get(0) instanceof UserContactFragment ? 0 : 1));
				fragment.HideTextView();
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			if (m_fragmentsList.get(1) != null) {
				// Chooses the contact page's index from whether it sits first or second, then
				// hides its text view when the scroll state changes.
				UserContactFragment fragment = ((UserContactFragment) m_fragmentsList
						.get(m_fragmentsList.get(0) instanceof UserContactFragment ? 0 : 1));
				fragment.HideTextView();
			}
		}
	}

	/************************ 搜索 ***************************************/
	private SearchUserAdapter m_adapterSearch;
	private List<ImsUserModel> m_searchUserList;
	private ListView m_listSearch;
	private EditText m_editSearch;
	private TextView m_textDialogSearch;
	private Dialog m_dialogSearchPolicy;
	/**
	 * Snapshot of the cached address list, taken each time the search dialog opens; filterData
	 * does nothing while it is null.
	 */
	private List<ImsUserModel> m_userList;
	private int m_nDialogHeader, m_nStatusBarHeight;

	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;
	private Window m_dialogWindow;

	/**
	 * Changes the dialog window's current attributes in place and returns them for the caller to
	 * apply. Width always equals the screen width. Height is the screen height minus the status
	 * bar when bHeight is true, otherwise the 44dp header height.
	 */
	public WindowManager.LayoutParams DisplayAll(boolean bHeight) {

		Window dialogWindow = m_dialogSearchPolicy.getWindow();
		WindowManager m = getActivity().getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = dialogWindow
				.getAttributes(); // 获取对话框当前的参数值

		p.width = d.getWidth();

		if (bHeight) {
			p.height = d.getHeight() - m_nStatusBarHeight;
		} else {
			p.height = m_nDialogHeader;
		}
		return p;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 *            输入的关键字
	 */
	private void filterData(String filterStr) {

		if (m_userList == null) {
			return;
		}

		// A user matches when the key is a substring of the real name, a prefix of the name's
		// pinyin, or a substring of the username. The username is null-checked, but the real name
		// is not.
		List<ImsUserModel> filterDateList = new ArrayList<>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList.clear();
		} else {
			filterDateList.clear();
			for (ImsUserModel sortModel : m_userList) {
				String strName = sortModel.m_strRealName;
				String strMobile = sortModel.m_strUsername;

				if (strName.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(strName).startsWith(
								filterStr.toString())
						|| strMobile != null
						&& strMobile.indexOf(filterStr.toString()) != -1) {

					String pinyin = characterParser
							.getSelling(sortModel.m_strRealName);
					// The sort letter is the upper-cased first pinyin letter, e.g. "zhangsan"
					// gives "Z". Names whose pinyin starts with anything outside A–Z are grouped
					// under "#".
					String sortString = pinyin.substring(0, 1).toUpperCase();

					if (sortString.matches("[A-Z]")) {
						sortModel.setSortLetters(sortString.toUpperCase());
					} else {
						sortModel.setSortLetters("#");
					}

					filterDateList.add(sortModel);
				}
			}
		}

		// Matches and item clicks share this list, and it is sorted in place below, so a row index
		// picks the same user the list shows.
		m_searchUserList = filterDateList;

		if (filterDateList.size() > 0) { // 有查询结果
			m_dialogWindow.setAttributes(DisplayAll(true));
			Collections.sort(filterDateList, pinyinComparator);
			m_adapterSearch.updateListView(filterDateList, filterStr);
		} else {
			// An empty key also lands here: the window shrinks to the header and the no-results
			// toast appears.
			m_dialogWindow.setAttributes(DisplayAll(false));
			Toast.makeText(getActivity(), "未查询到结果", Toast.LENGTH_SHORT).show();
		}
	}

	private void ShowDialog() {
		// show() is called before setContentView, so the views looked up next come from the
		// dialog's inflated layout.
		m_dialogSearchPolicy = new Dialog(getActivity(), R.style.myDialogTheme);
		m_dialogSearchPolicy.show();
		m_dialogSearchPolicy.setContentView(R.layout.activity_contact_search);

		m_listSearch = (ListView) m_dialogSearchPolicy
				.findViewById(R.id.list_policy);
		m_textDialogSearch = (TextView) m_dialogSearchPolicy
				.findViewById(R.id.text_right);
		m_editSearch = (EditText) m_dialogSearchPolicy
				.findViewById(R.id.edit_search);

		// Clearing FLAG_ALT_FOCUSABLE_IM and forcing the soft input to stay visible makes the
		// keyboard appear for the search box as soon as the dialog opens.
		m_dialogSearchPolicy.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		m_dialogSearchPolicy.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		m_dialogSearchPolicy.setCanceledOnTouchOutside(true);

		m_dialogSearchPolicy.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling plays the reverse slide from -48dp back to 0. On finish it clears the
				// animation, because fill-after would otherwise keep the view transformed.
				TranslateAnimation animation = new TranslateAnimation(0, 0,
						-CMTool.dip2px(getActivity(), 48), 0);
				animation.setDuration(320);
				animation.setFillAfter(true);
				getView().startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						getView().clearAnimation();
					}
				});
			}
		});

		m_listSearch.setAdapter(m_adapterSearch);
		m_userList = m_application.GetCacheInstance().GetAddressList();

		m_dialogWindow = m_dialogSearchPolicy.getWindow();
		android.view.WindowManager.LayoutParams lp = m_dialogWindow
				.getAttributes();

		m_dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP); // 对齐方式
		m_dialogWindow.setAttributes(lp);

		Rect frame = new Rect();
		getActivity().getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// The top of the activity's visible frame is taken as the status bar height; DisplayAll
		// subtracts it when expanding.
		m_nStatusBarHeight = frame.top;

		// The dialog starts collapsed to the header height at the top-left corner and expands only
		// after a search returns results.
		m_dialogWindow.setAttributes(DisplayAll(false));

		m_textDialogSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_dialogSearchPolicy.cancel();
			}
		});

		m_listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Passes the tapped user to UserInfoActivity as a serialized extra and slides the
				// new screen in from the right.
				ImsUserModel imsUserModel = m_searchUserList.get(arg2);
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("cn.zhenghe.ImsUserInfo", imsUserModel);
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so each keystroke rebuilds the full result set from
				// m_userList.
				String strKey = m_editSearch.getText().toString();
				m_searchUserList.clear();
				filterData(strKey);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
}
