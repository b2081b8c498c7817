/*
 * Exercises the contacts tab, the department screens and a colleague's profile against the shared
 * server. Company() builds one company once per JVM: a creator, six approved applicants, three
 * departments, and one member's profile fields and head image. It records each name's user id and
 * phone in static maps. Every screen test then logs in as the creator through ContactsTab and
 * walks to the screen under test. Helpers turn list rows, pager pages, breadcrumbs and dialog
 * results into space-joined names for comparison. Server replies are arrays of packet strings,
 * filtered by command in Packets.
 */
package cn.im.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import cn.im.Host;
import cn.im.R;
import cn.im.contact.control.BigImageViewActivity;
import cn.im.contact.control.DepartmentActivity;
import cn.im.contact.control.UserChatActivity;
import cn.im.contact.control.UserInfoActivity;
import cn.im.data.ImsUserModel;
import cn.im.main.MainActivity;
import cn.im.net.CmdPacket;
import cn.im.net.RequestInstance;
import cn.im.net.ResponseSuccess;
import cn.im.util.CharacterParser;
import cn.im.util.PinyinComparator;
import cn.im.util.SetMgr;
import cn.im.view.SideBarView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** 通讯录 tab: colleagues A-Z, search, departments, a colleague's profile and what it offers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Shared by every account Company() creates.
	 */
	private static final String PWD = "pwd123";
	/**
	 * Null until Company() completes; it is assigned last, so a build that throws partway leaves
	 * it null.
	 */
	private static String s_szAdmin;
	/** realname -> user id, phone */
	private static final Map<String, Long> s_mapID = new LinkedHashMap<String, Long>();
	/**
	 * Keyed by realname like s_mapID, in the order the server listed the users.
	 */
	private static final Map<String, String> s_mapPhone = new LinkedHashMap<String, String>();
	/**
	 * The id of the 研发部 department, looked up after it is created; Company() uses it as the parent
	 * of 前端组.
	 */
	private static long s_ulDevID;

	/**
	 * Each test starts the app afresh, but some state outlives a test in this JVM: the SD card
	 * (CMTool fixes its dirs at first use) with the saved login, and the static list of reply
	 * listeners holding earlier tests' screens.
	 */
	@Test
	public void ColleaguesAtoZ() {
		MainActivity main = ContactsTab();
		ListView list = (ListView) main.findViewById(R.id.country_lvcountry);
		// The list holds every company user, the creator included, so it is full when its count
		// matches the map.
		Host.Until(() -> list.getAdapter().getCount() == s_mapID.size());
		// rows by the pinyin of the names; the first row of a letter shows it
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView catalog = (TextView) row.findViewById(R.id.text_catalog);
			// The letter header shows only on the first row of its letter; digits and other
			// non-letters sort last under "#".
			sb.append(catalog.getVisibility() == View.VISIBLE ? catalog.getText() + ":" : "").append(Text(row, R.id.text_department)).append(' ');
		}
		assertEquals("A:Alice C:陈七 L:李四 W:王总 Z:张三 赵六 #:9号 ", sb.toString());

		// touching "L" on the side bar scrolls the list to 李四
		SideBarView side = (SideBarView) main.findViewById(R.id.sidrbar);
		float fY = side.getHeight() * 11.5f / 27;
		side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fY, 0));
		// The letter shows in an overlay on the activity's content view.
		assertEquals("L", Text(main.findViewById(R.id.content), R.id.dialog));
		Host.Advance(100);
		// The list starts at 李四: index 0 is Alice, 1 is 陈七, 2 is 李四.
		assertEquals(2, list.getFirstVisiblePosition());

		int nPos = Position(list, "张三");
		list.performItemClick(list.getAdapter().getView(nPos, null, list), nPos, nPos);
		UserInfoActivity info = Host.Follow(UserInfoActivity.class);
		assertEquals((long) s_mapID.get("张三"), info.getIntent().getLongExtra("userid", 0));
		assertEquals("张三", Host.Text(info, R.id.text_department));
	}

	@Test
	public void SearchColleague() {
		MainActivity main = ContactsTab();
		Dialog dialog = OpenSearch(main, R.id.linear_search);
		// A pinyin prefix "zh" matches both zhangsan and zhaoliu.
		assertEquals("张三 赵六 ", Search(dialog, "zh"));
		ListView result = (ListView) dialog.findViewById(R.id.list_policy);
		result.performItemClick(null, 0, 0);
		UserInfoActivity info = Host.Follow(UserInfoActivity.class);
		assertEquals("张三", Host.Text(info, R.id.text_department));
		assertEquals(s_mapPhone.get("张三"), Host.Text(info, R.id.text_mobile));
	}

	@Test
	public void DepartmentsDrillDownAndSearchToChat() {
		MainActivity main = ContactsTab();
		// The second tab shows departments, so its fragment is page 1 of the pager.
		Host.Click(main, R.id.text_menu2);
		ViewGroup page = Page(main, 1);
		ListView depts = (ListView) page.findViewById(R.id.list_department);
		// Departments appear in creation order.
		assertEquals("研发部 市场部 ", Names(depts, R.id.text_department_name));
		// Only users in no department are listed as the company's own members.
		assertEquals("王总 Alice 9号 ", Names((ListView) page.findViewById(R.id.list_department_member), R.id.text_department));

		depts.performItemClick(null, 0, 0);
		DepartmentActivity dept = Host.Follow(DepartmentActivity.class);
		// The department screen is given the id of the row tapped.
		assertEquals(s_ulDevID, dept.getIntent().getLongExtra("departmentid", 0));
		assertEquals("研发部", Host.Text(dept, R.id.text_title));
		// Page 0 of the department screen's pager is the first level.
		ViewGroup level = Page(dept, 0);
		assertEquals("张三 李四 ", Names((ListView) level.findViewById(R.id.list_department_member), R.id.text_department));
		ListView sub = (ListView) level.findViewById(R.id.list_department);
		assertEquals("前端组 ", Names(sub, R.id.text_department_name));

		// 前端组 opens as the next level with its crumb
		sub.performItemClick(null, 0, 0);
		// Lets the pager move to the new level before the crumbs are read.
		Host.Advance(100);
		ViewGroup crumbs = (ViewGroup) dept.findViewById(R.id.layout_scrollview);
		assertEquals("通讯录  > 研发部 -> 前端组", Crumbs(crumbs));
		assertEquals("赵六 ", Names((ListView) Page(dept, 1).findViewById(R.id.list_department_member), R.id.text_department));

		// the 研发部 crumb goes back a level
		crumbs.getChildAt(1).performClick();
		Host.Advance(100);
		assertEquals("通讯录  > 研发部", Crumbs(crumbs));
		assertEquals(0, ((ViewPager) dept.findViewById(R.id.vPager)).getCurrentItem());

		// search in the department; a match opens the chat
		Dialog dialog = OpenSearch(dept, R.id.linear_search);
		// Search here covers only this department's members.
		assertEquals("李四 ", Search(dialog, "li"));
		((ListView) dialog.findViewById(R.id.list_policy)).performItemClick(null, 0, 0);
		UserChatActivity chat = Host.Follow(UserChatActivity.class);
		assertEquals("李四", Host.Text(chat, R.id.text_username));
	}

	@Test
	public void DepartmentsTabSavedFirst() {
		// A saved menu order puts 部门 first, so the colleagues list becomes page 1 and is reached
		// by the second tab.
		SetMgr.PutString("menus", "[部门, 通讯录]");
		MainActivity main = ContactsTab();
		assertEquals("部门", Host.Text(main, R.id.text_menu1));
		// the user turns to the colleagues page
		Host.Click(main, R.id.text_menu2);
		ListView list = (ListView) Page(main, 1).findViewById(R.id.country_lvcountry);
		Host.Until(() -> list.getAdapter().getCount() == s_mapID.size());
	}

	@Test
	public void ColleagueProfileAndHeadImage() {
		// a fresh app start has no images in memory; the loader lives for the whole JVM
		ImageLoader.getInstance().clearMemoryCache();
		UserInfoActivity info = Profile("张三");
		assertEquals("张三", Host.Text(info, R.id.text_department));
		assertEquals(s_mapPhone.get("张三"), Host.Text(info, R.id.text_mobile));
		assertEquals("zhangsan@acme.test", Host.Text(info, R.id.text_email));
		assertEquals("深圳市 南山区", Host.Text(info, R.id.text_region));
		long ulID = s_mapID.get("张三");
		long ulTime = Packets(Host.Rest("GET", "user/" + ulID, null), "FETCH_USER_INFO").get(0).GetAttribUL("editheadtime");
		assertTrue(ulTime > 0);
		ImageView head = (ImageView) info.findViewById(R.id.image_head);
		Host.Until(() -> head.getDrawable() != null && Loaded("user/headericon/" + ulID + "/" + ulTime));

		Host.Click(info, R.id.image_head);
		BigImageViewActivity big = Host.Follow(BigImageViewActivity.class);
		Host.Until(() -> big.findViewById(R.id.progress).getVisibility() == View.GONE);
		// The large view loads the header image URL, which differs from the icon URL used in the
		// profile.
		assertTrue(Loaded("user/headerimage/" + ulID + "/" + ulTime));
		assertNotNull(((ImageView) big.findViewById(R.id.div_main)).getDrawable());
	}

	@Test
	public void CallTextAndEmailColleague() {
		UserInfoActivity info = Profile("张三");
		String szPhone = s_mapPhone.get("张三");
		Host.Click(info, R.id.layout_mobile);
		// The sheet item label is the phone number with a full-width colon; choosing it starts the
		// call intent.
		Sheet("手机：" + szPhone);
		// Profile() cleared earlier started activities, so this is the one the sheet started.
		Intent call = shadowOf(Host.App()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + szPhone, call.getDataString());

		Host.Click(info, R.id.text_right);
		// The message entry opens a second sheet in which the number is chosen.
		Sheet("发短信");
		Sheet("手机：" + szPhone);
		Intent sms = shadowOf(Host.App()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + szPhone, sms.getDataString());

		Host.Click(info, R.id.text_right);
		Sheet("发邮件");
		// The mail intent is wrapped in a chooser whose titled extra holds it.
		Intent chooser = shadowOf(Host.App()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("请选择邮件发送软件", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("zhangsan@acme.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void SaveColleagueToPhoneContacts() {
		UserInfoActivity info = Profile("张三");
		Host.Click(info, R.id.text_right);
		Sheet("导入联系人信息");
		Host.Toast("联系人已导入成功到您的手机通讯录");
		// what the device's contacts provider was given: one raw contact and its data rows
		List<ShadowContentResolver.InsertStatement> list = shadowOf(info.getContentResolver()).getInsertStatements();
		assertEquals(RawContacts.CONTENT_URI, list.get(0).getUri());
		Map<String, String> mapData = new LinkedHashMap<String, String>();
		for (ShadowContentResolver.InsertStatement insert : list.subList(1, list.size())) {
			ContentValues values = insert.getContentValues();
			assertEquals(Data.CONTENT_URI, insert.getUri());
			// Every data row must carry the same raw contact id as the first data row.
			assertEquals(list.get(1).getContentValues().getAsLong(Data.RAW_CONTACT_ID), values.getAsLong(Data.RAW_CONTACT_ID));
			String szType = values.getAsString(Data.MIMETYPE);
			String szColumn = szType.equals(StructuredName.CONTENT_ITEM_TYPE) ? StructuredName.GIVEN_NAME : Data.DATA1;
			mapData.merge(szType, values.getAsString(szColumn), (a, b) -> a + "," + b);
		}
		assertTrue(list.get(1).getContentValues().getAsLong(Data.RAW_CONTACT_ID) > 0);
		assertEquals("张三", mapData.get(StructuredName.CONTENT_ITEM_TYPE));
		assertTrue(mapData.get(Phone.CONTENT_ITEM_TYPE).startsWith(s_mapPhone.get("张三")));
		assertEquals("zhangsan@acme.test", mapData.get(Email.CONTENT_ITEM_TYPE));
	}

	@Test
	public void ChatWithColleague() {
		UserInfoActivity info = Profile("张三");
		Host.Click(info, R.id.layout_user_chat);
		UserChatActivity chat = Host.Follow(UserChatActivity.class);
		// The colleague's model is read back under this extra key.
		ImsUserModel to = chat.getIntent().getParcelableExtra("cn.zhenghe.ImsUserInfo");
		assertEquals((long) s_mapID.get("张三"), to.m_ulUserID);
		assertEquals("张三", Host.Text(chat, R.id.text_username));
	}

	/** A profile opened from a chat goes back to it by 发起聊天 and takes no replies once gone. */
	@Test
	public void ProfileFromChatGoesBack() {
		Intent intent = new Intent(Profile("张三").getIntent()).putExtra("isfrom", "userchat");
		// A separate controller lets the test drive this screen's whole lifecycle.
		ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
		Host.Click(controller.get(), R.id.layout_user_chat);
		// Opened from a chat, the chat button finishes the profile instead of opening a new chat.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// Once destroyed, the screen is no longer registered with RequestInstance.
		assertFalse(RequestInstance.getInstance().contains(controller.get()));
	}

	@Test
	public void PinyinOfNamesAndOrder() {
		CharacterParser parser = CharacterParser.getInstance();
		// getSelling returns lower-case pinyin and keeps digits and Latin letters as they are.
		assertEquals("zhangsan", parser.getSelling("张三"));
		assertEquals("lvbu", parser.getSelling("吕布"));
		assertEquals("9hao", parser.getSelling("9号"));
		assertEquals("Alicewang", parser.getSelling("Alice王"));

		List<ImsUserModel> list = new ArrayList<ImsUserModel>();
		for (String szName : new String[] { "9号", "赵六", "bob", "张三", "Alice", "#1" }) {
			ImsUserModel model = new ImsUserModel();
			model.m_strRealName = szName;
			String szLetter = parser.getSelling(szName).substring(0, 1).toUpperCase();
			// The sort letter is the upper-cased first character of the pinyin, or "#" when that
			// is not A–Z.
			model.setSortLetters(szLetter.matches("[A-Z]") ? szLetter : "#");
			list.add(model);
		}
		Collections.sort(list, new PinyinComparator());
		StringBuilder sb = new StringBuilder();
		for (ImsUserModel model : list) {
			sb.append(model.m_strRealName).append(' ');
		}
		// Letter groups come first in A–Z order and the "#" group last.
		assertEquals("Alice bob 张三 赵六 #1 9号 ", sb.toString());
	}

	@Test
	public void SearchMatchesNamePinyinPrefixAndPhone() {
		MainActivity main = ContactsTab();
		Dialog dialog = OpenSearch(main, R.id.linear_search);
		// A search key matches a name substring, as "三" does here.
		assertEquals("张三 ", Search(dialog, "三"));
		assertEquals("张三 ", Search(dialog, "zhangs"));
		// "san" matches neither a name nor a pinyin prefix, so the list is empty and the toast
		// shows.
		assertEquals("", Search(dialog, "san"));
		Host.Toast("未查询到结果");
		// A tail of a phone number, from index 5 on, finds its owner.
		assertEquals("赵六 ", Search(dialog, s_mapPhone.get("赵六").substring(5)));
		assertEquals("9号 ", Search(dialog, "9号"));

		// in a department only its own members are searched
		Host.Click(main, R.id.text_menu2);
		((ListView) Page(main, 1).findViewById(R.id.list_department)).performItemClick(null, 0, 0);
		DepartmentActivity dept = Host.Follow(DepartmentActivity.class);
		dialog = OpenSearch(dept, R.id.linear_search);
		// 赵六 is in its sub-department, 王总 in the company itself
		assertEquals("张三 ", Search(dialog, "zh"));
		assertEquals("", Search(dialog, "wang"));
		assertEquals("李四 ", Search(dialog, s_mapPhone.get("李四")));
		// 李四 is also in 市场部
		((ListView) Page(main, 1).findViewById(R.id.list_department)).performItemClick(null, 1, 0);
		dialog = OpenSearch(Host.Follow(DepartmentActivity.class), R.id.linear_search);
		assertEquals("李四 ", Search(dialog, "li"));
	}

	/** The profile of a colleague as the A-Z list opens it. */
	private static UserInfoActivity Profile(String szName) {
		MainActivity main = ContactsTab();
		ListView list = (ListView) main.findViewById(R.id.country_lvcountry);
		// Waits until the list has rows, since they arrive from the server.
		Host.Until(() -> list.getAdapter().getCount() > 0);
		int nPos = Position(list, szName);
		list.performItemClick(list.getAdapter().getView(nPos, null, list), nPos, nPos);
		UserInfoActivity info = Host.Follow(UserInfoActivity.class);
		// Clears what the profile screen started on opening, so later reads of started activities
		// see only what the test triggers.
		shadowOf(Host.App()).clearNextStartedActivities();
		return info;
	}

	private static int Position(ListView list, String szName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ImsUserModel) list.getAdapter().getItem(i)).m_strRealName.equals(szName)) {
				return i;
			}
		}
		// Fails with the name when no row holds it.
		throw new AssertionError(szName);
	}

	/** Whether the image loader holds the image of this REST path. */
	private static boolean Loaded(String szPath) {
		// The loader's memory cache keys begin with the image URI, so any cached size of that URL
		// counts.
		return !MemoryCacheUtils.findCachedBitmapsForImageUri(ResponseSuccess.HTTPURL + szPath, ImageLoader.getInstance().getMemoryCache()).isEmpty();
	}

	/** Touches the search bar; the dialog opens when the bar has slid up. */
	private static Dialog OpenSearch(Activity activity, int nId) {
		Host.Click(activity, nId);
		// 400 ms covers the bar's slide before the dialog is shown.
		Host.Advance(400);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Types the key in the search dialog and returns the names listed. */
	private static String Search(Dialog dialog, String szKey) {
		((TextView) dialog.findViewById(R.id.edit_search)).setText(szKey);
		// Runs the main looper so the filter triggered by the text change finishes before the
		// results are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) dialog.findViewById(R.id.list_policy);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(((ImsUserModel) list.getAdapter().getItem(i)).m_strRealName).append(' ');
		}
		return sb.toString();
	}

	/** Touches the item with this text in the action sheet that shows. */
	private static void Sheet(String szItem) {
		// Searches the whole window of the latest dialog, the sheet being shown.
		View item = Find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), szItem);
		assertNotNull(szItem, item);
		item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first; returns the first TextView whose text equals the key, or null when there is
	 * none.
	 */
	private static View Find(View view, String szText) {
		if (view instanceof TextView && szText.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = Find(((ViewGroup) view).getChildAt(i), szText);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view of the pager page at this position (the 通讯录 tab's or a department level's). */
	private static ViewGroup Page(Activity activity, int nPage) {
		PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.vPager)).getAdapter();
		// getItem must return the fragment the pager already shows, since only an attached
		// fragment has a view.
		Fragment fragment = adapter instanceof FragmentPagerAdapter ? ((FragmentPagerAdapter) adapter).getItem(nPage)
				: ((FragmentStatePagerAdapter) adapter).getItem(nPage);
		return (ViewGroup) fragment.getView();
	}

	/** The texts with this id of the rows a list shows. */
	private static String Names(ListView list, int nId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(Text(list.getAdapter().getView(i, null, list), nId)).append(' ');
		}
		return sb.toString();
	}

	private static String Crumbs(ViewGroup crumbs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < crumbs.getChildCount(); i++) {
			// Crumbs are joined with no separator; the separators are part of the crumb texts
			// themselves.
			sb.append(((TextView) crumbs.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	/** Logs in as the company creator and opens the 通讯录 tab. */
	private static MainActivity ContactsTab() {
		// Builds the company on first use; later calls return at once.
		Company();
		MainActivity main = Host.LoginAs(s_szAdmin, PWD);
		// The contacts tab button; the clock advance lets the tab switch.
		Host.Click(main, R.id.layout_contact);
		Host.Advance(100);
		return main;
	}

	/**
	 * 王总 creates the company; the others apply and 王总 approves them. Departments: 研发部 (张三, 李四)
	 * with 前端组 (赵六) under it, and 市场部 (陈七, 李四); the rest stay in the company itself.
	 */
	private static synchronized void Company() {
		// Synchronized and guarded, so the company is built once per JVM and every test shares it.
		if (s_szAdmin != null) {
			return;
		}
		String szAdmin = Host.NewPhone();
		Host.NewCompany(szAdmin, PWD, "王总", "通讯录测试" + szAdmin);
		// A separate ssid for this login; the reply holds several packets, and only
		// FETCH_USER_LOGIN carries the creator's ids.
		CmdPacket me = Packets(Host.Rest("POST", "user/login", "[{\"strSsid\":\"contacts" + szAdmin + "\",\"password\":\"" + PWD
				+ "\",\"username\":\"" + szAdmin + "\"}]"), "FETCH_USER_LOGIN").get(0);
		long ulAdmin = me.GetAttribUL("userid"), ulCompany = me.GetAttribUL("companyid");
		long ulRoot = me.GetAttribUL("companyDepartmentId");
		// Each applicant gets a new phone and applies to the company.
		for (String szName : new String[] { "张三", "李四", "赵六", "陈七", "Alice", "9号" }) {
			Host.Rest("POST", "userjoin", "[{\"password\":\"" + PWD + "\",\"realname\":\"" + Enc(szName) + "\",\"phone\":\""
					+ Host.NewPhone() + "\",\"companyid\":\"" + ulCompany + "\"}]");
		}
		// One query returns several packet kinds: pending joins, company users and departments,
		// each picked out by its command.
		String szData = "company/subDepartments/" + ulCompany + "?nUserId=" + ulAdmin;
		// Approves every pending application.
		for (CmdPacket join : Packets(Host.Rest("GET", szData, null), "FETCH_USER_LOGIN_JOIN")) {
			Host.Rest("PUT", "userjoin", "[{\"userid\":\"" + ulAdmin + "\",\"state\":\"1\",\"joinid\":\"" + join.GetAttribUL("joinid") + "\"}]");
		}
		// Queried again after approval, so the users now include the new members and the creator.
		for (CmdPacket user : Packets(Host.Rest("GET", szData, null), "FETCH_COMPANY_USERS")) {
			s_mapID.put(user.GetAttrib("realname"), user.GetAttribUL("userid"));
			s_mapPhone.put(user.GetAttrib("realname"), user.GetAttrib("mobile"));
		}
		Department(ulAdmin, ulCompany, ulRoot, "研发部", "张三", "李四");
		// 李四 is a member of both departments.
		Department(ulAdmin, ulCompany, ulRoot, "市场部", "陈七", "李四");
		for (CmdPacket dept : Packets(Host.Rest("GET", szData, null), "FETCH_COMPANY_DEPARTMENTS")) {
			if (dept.GetAttrib("departmentname").equals("研发部")) {
				s_ulDevID = dept.GetAttribUL("departmentid");
			}
		}
		Department(ulAdmin, ulCompany, s_ulDevID, "前端组", "赵六");
		// 张三's e-mail and head image
		long ulZhang = s_mapID.get("张三");
		// Profile fields are sent one PUT at a time, each value URL-encoded.
		Host.Rest("PUT", "user/" + ulZhang, "[{\"email\":\"" + Enc("zhangsan@acme.test") + "\"}]");
		Host.Rest("PUT", "user/" + ulZhang, "[{\"province\":\"" + Enc("广东省") + "\",\"city\":\"" + Enc("深圳市") + "\",\"region\":\"" + Enc("南山区") + "\"}]");
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A 16×16 RGB image encoded as PNG, then Base64 and URL-encoded, becomes the head
			// image; the upload sets editheadtime, which the profile test reads.
			ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
			Host.Rest("PUT", "user/headerimage/" + ulZhang, "{\"headericon\":\"" + Enc(Base64.getEncoder().encodeToString(png.toByteArray())) + "\"}");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Assigned only after every step has succeeded.
		s_szAdmin = szAdmin;
	}

	private static void Department(long ulAdmin, long ulCompany, long ulParent, String szName, String... members) {
		// Builds the members map text "{0:id,1:id,...}". For 研发部 it is "{0:<张三's id>,1:<李四's
		// id>}"; a name missing from s_mapID becomes "null".
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < members.length; i++) {
			sb.append(i > 0 ? "," : "").append(i).append(':').append(s_mapID.get(members[i]));
		}
		Host.Rest("POST", "department", "[{\"creator\":\"" + ulAdmin + "\",\"partentId\":\"" + ulParent + "\",\"companyId\":\""
				+ ulCompany + "\",\"departmentName\":\"" + Enc(szName) + "\",\"members\":\"" + sb.append('}') + "\"}]");
	}

	/** The packets of a packet-list reply with this command. */
	private static List<CmdPacket> Packets(String szReply, String szCmd) {
		List<CmdPacket> list = new ArrayList<CmdPacket>();
		// Each array element must be a JSON string holding one packet's text; only packets with
		// the wanted command are kept.
		for (JsonElement element : JsonParser.parseString(szReply).getAsJsonArray()) {
			CmdPacket packet = new CmdPacket();
			packet.SetString(element.getAsString());
			if (packet.GetCmd().equals(szCmd)) {
				list.add(packet);
			}
		}
		return list;
	}

	private static String Text(View root, int nId) {
		return ((TextView) root.findViewById(nId)).getText().toString();
	}

	private static String Enc(String szText) {
		try {
			// UTF-8 is always supported, so the catch only turns the checked exception into an
			// unchecked one.
			return URLEncoder.encode(szText, "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
