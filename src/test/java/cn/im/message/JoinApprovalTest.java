/*
 * Drives the app as the creator of a newly made company: approving and rejecting join requests,
 * sharing an invite link, paging the join records, and opening a contacts file from external
 * storage. SetUp makes a fresh phone number and company for every test and logs in over REST. It
 * keeps that login reply and the company id, which Apply and the assertions reuse. Applicants are
 * filed straight through the REST join endpoint, while the admin side is driven through real
 * screens reached from the 消息 tab. The public static helpers read attributes from packet text,
 * flatten view trees into '|'-joined text, find and tap list rows, and answer the latest alert
 * dialog.
 */
package cn.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.im.Host;
import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.login.LoginActivity;
import cn.im.main.MainActivity;
import cn.im.message.control.FileDetailActivity;
import cn.im.message.control.ImportContactsActivity;
import cn.im.message.control.InviteActivity;
import cn.im.message.control.InviteRecordListActivity;
import cn.im.message.control.SystemMessageActivity;
import cn.im.message.control.UploadFileActivity;
import cn.im.net.CmdPacket;
import cn.im.net.ResponseSuccess;
import cn.im.personal.control.SetSysActivity;
import cn.im.util.CMTool;
import cn.im.util.FileTool;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The company creator's jobs on the 消息 tab: join requests, invites, join records, importing contacts.
 * Its public static helpers serve cn.im.contact.TeamAdminTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinApprovalTest {
	/**
	 * Phone number of the company creator, new for each test, and the login name every
	 * screen-driven step uses with password 123456.
	 */
	private String m_szAdmin;
	/**
	 * Every request from Apply targets this company, and it is new per test, so each test's lists
	 * hold only its own applicants.
	 */
	private long m_ulCompanyID;
	/**
	 * Raw login reply packet text, read with Attr for the user id, department id and company id.
	 */
	private String m_szAdminLogin;

	@Before
	public void SetUp() {
		m_szAdmin = Host.NewPhone();
		Host.NewCompany(m_szAdmin, "123456", "王总", "公司" + m_szAdmin);
		// The REST login yields the ids without opening any screen; the screen login happens later
		// in each test through Host.LoginAs.
		m_szAdminLogin = Login(m_szAdmin);
		// Attr returns null when the reply lacks companyid, and parseLong then throws, so every
		// test fails in setup.
		m_ulCompanyID = Long.parseLong(Attr(m_szAdminLogin, "companyid"));
	}

	@Test
	public void ApproveAndRejectJoinRequests() throws Exception {
		String szMing = Apply("李明"), szHong = Apply("赵红");
		MainActivity main = Host.LoginAs(m_szAdmin, "123456");
		ListView listMessage = (ListView) main.findViewById(R.id.list_message);
		// Both requests are filed before the admin's screen opens, and the message list fills
		// asynchronously, hence the wait for the 申请加入公司 row.
		Host.Until(() -> Texts(listMessage).contains("申请加入公司" + m_szAdmin));
		ClickRow(listMessage, "申请加入");
		SystemMessageActivity system = Host.Follow(SystemMessageActivity.class);
		ListView list = (ListView) system.findViewById(R.id.list_system_message);
		// One row per pending request: the two applications.
		assertEquals(2, list.getCount());

		// Row lays the list out first so the row's buttons exist; agreeing only opens a
		// confirmation dialog whose message names the applicant.
		Row(list, "李明").findViewById(R.id.btn_agree).performClick();
		assertEquals("同意李明的申请加入", Message());
		// Confirm clears earlier toasts, so the toast checked next comes from this decision; the
		// handled row then leaves the list.
		Confirm();
		Host.Toast("操作成功!");
		assertEquals(1, list.getCount());
		Row(list, "赵红").findViewById(R.id.btn_reject).performClick();
		assertEquals("拒绝赵红的申请加入", Message());
		Confirm();
		Host.Toast("操作成功!");
		assertEquals(0, list.getCount());

		// 通过的人可以登录, 被拒绝的人登录时看到拒绝
		LogOut(main);
		// The admin logs out first; the approved applicant then gets through LoginAs and is logged
		// out again before the rejected one tries.
		LogOut(Host.LoginAs(szMing, "123456"));
		// Opened with no intent so the rejected number can be typed in by hand, and the alert it
		// gets is read with Message.
		LoginActivity login = Host.Open(LoginActivity.class, null);
		Host.Type(login, R.id.edit_username, szHong);
		Host.Type(login, R.id.edit_password, "123456");
		Host.Click(login, R.id.btn_login);
		// The reply is asynchronous, so the test waits until the latest dialog carries the
		// rejection text.
		Host.Until(() -> "您的申请被企业管理员拒绝!".equals(Message()));
	}

	@Test
	public void TwoDecisionsBeforeTheFirstReply() throws Exception {
		Apply("李明");
		Apply("赵红");
		ListView listMessage = (ListView) Host.LoginAs(m_szAdmin, "123456").findViewById(R.id.list_message);
		Host.Until(() -> Texts(listMessage).contains("申请加入公司" + m_szAdmin));
		ClickRow(listMessage, "申请加入");
		SystemMessageActivity system = Host.Follow(SystemMessageActivity.class);
		ListView list = (ListView) system.findViewById(R.id.list_system_message);
		// Agree (1) and reject (2) are sent back to back without waiting for the first reply, so
		// two requests are in flight at once; both rows must still leave the list.
		system.AgreeOrDisagree(((CmdPacket) list.getItemAtPosition(0)).GetAttribUL("joinid"), 1);
		system.AgreeOrDisagree(((CmdPacket) list.getItemAtPosition(1)).GetAttribUL("joinid"), 2);
		Host.Until(() -> list.getCount() == 0);
		// the screen turned: the one it replaced leaves the reply listeners
		Host.Turn(system);
		// m_listener is the application-wide list of reply listeners; if the replaced activity
		// stayed in it, replies would reach a destroyed screen.
		assertFalse(((MyApplication) Host.App()).m_responseSuccess.m_listener.contains(system));
	}

	@Test
	public void InviteToWeChatMomentsAndQQ() {
		// Expected share link: the invite base URL, then the creator's user id and department id
		// joined by a double ampersand.
		String szLink = ResponseSuccess.INVITEURL + Attr(m_szAdminLogin, "userid") + "&&" + Attr(m_szAdminLogin, "companyDepartmentId");
		InviteActivity invite = OpenInvite();
		for (int nLayout : new int[] { R.id.layout_wechat, R.id.layout_qq }) {
			// Reset for each target, so Host.Toast checks the toast from this share and not the
			// previous one.
			ShadowToast.reset();
			Host.Click(invite, nLayout);
			Host.Toast("分享成功.");
			// UMSocialService's static fields hold the last share request; the QQ row maps to QQ
			// and the WeChat row to the Moments circle.
			assertEquals(nLayout == R.id.layout_qq ? SHARE_MEDIA.QQ : SHARE_MEDIA.WEIXIN_CIRCLE, UMSocialService.s_lastPlatform);
			assertEquals(szLink, UMSocialService.s_lastTargetUrl);
			// The text combines the creator's real name from SetUp, the company name and the same
			// link.
			assertEquals("王总已经加入公司" + m_szAdmin + "，邀请您也加入我们，点击立即加入:" + szLink, UMSocialService.s_lastText);
		}
	}

	@Test
	public void JoinRecordsShowNamePhoneTimeAndState() throws Exception {
		String szMing = Apply("李明"), szHong = Apply("赵红"), szGang = Apply("张刚");
		// Reads the first eight join records straight from the server, the same page size the
		// records screen shows first.
		String szJoins = Host.Rest("GET", "userjoin/joinList?startrow=0&rowcount=8&companyid=" + m_ulCompanyID, null);
		// Every packet ends with </packet>, so each piece holds one record, which is matched on
		// the applicant's phone.
		for (String szPacket : szJoins.split("</packet>")) {
			// State 1 approves 李明 and 2 rejects 赵红; 张刚 stays pending.
			String szState = szPacket.contains(szMing) ? "1" : szPacket.contains(szHong) ? "2" : null;
			if (szState != null) {
				Host.Rest("PUT", "userjoin", "[{\"userid\":\"" + Attr(m_szAdminLogin, "userid") + "\",\"state\":\"" + szState
						+ "\",\"joinid\":\"" + Attr(szPacket, "joinid") + "\"}]");
			}
		}
		// Only the first record's join time is read and formatted with the app's own formatter; it
		// is compared with 张刚's row, which assumes the three applications format to the same text.
		String szTime = CMTool.getFormatedTime(Long.parseLong(Attr(szJoins, "jointime")));
		// Six more applicants make nine records, one past the first page of eight, so paging can
		// be checked.
		for (int i = 0; i < 6; i++) {
			Apply("员工" + i);
		}

		Host.Click(OpenInvite(), R.id.layout_invite_record);
		InviteRecordListActivity records = Host.Follow(InviteRecordListActivity.class);
		ListView list = (ListView) records.findViewById(R.id.list_invite);
		Host.Until(() -> list.getCount() == 8);
		// the next page comes when the list is scrolled to its end
		list.setSelection(7);
		// Idles the main looper so the selection is laid out before the scroll callback reads the
		// list's position.
		shadowOf(Looper.getMainLooper()).idle();
		// The idle-state callback is invoked directly, as at the end of a fling, to make the list
		// ask for its next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The ninth record arrives as the second page.
		Host.Until(() -> list.getCount() == 9);
		// Texts joins visible texts with '|', so a row reads name|phone|time|state|; decided rows
		// only need their state somewhere after the phone.
		assertTrue(Texts(Row(list, "李明")).matches("李明\\|" + szMing + "\\|.*已同意.*"));
		assertTrue(Texts(Row(list, "赵红")).matches("赵红\\|" + szHong + "\\|.*已拒绝.*"));
		// The pending row is matched whole, its time included.
		assertTrue(Texts(Row(list, "张刚")).matches("张刚\\|" + szGang + "\\|" + szTime + "\\|待审核\\|"));
		Host.Turn(records);
		assertFalse(((MyApplication) Host.App()).m_responseSuccess.m_listener.contains(records));
	}

	@Test
	public void UploadScreenTakesThePageOfANewIntent() {
		// type false must open the pager on page 1, and true on page 0.
		Intent intent = new Intent(Host.App(), UploadFileActivity.class).putExtra("type", false);
		ActivityController<UploadFileActivity> upload = Robolectric.buildActivity(UploadFileActivity.class, intent).setup();
		ViewPager pager = (ViewPager) upload.get().findViewById(R.id.first_welcome_viewpager);
		assertEquals(1, pager.getCurrentItem());
		// A new intent delivered while the screen is paused must switch the pager to the page its
		// type asks for.
		upload.pause().newIntent(new Intent(intent).putExtra("type", true)).resume();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void ImportContactsOpensAFileFromTheSdCard() throws Exception {
		// the device: its SD card at /mnt/sdcard with a folder holding a contacts file
		File sd = new File("/mnt/sdcard"), dir = new File(sd, "导入" + m_szAdmin), file = new File(dir, "通讯录.csv");
		// /mnt/sdcard is linked to Robolectric's external storage directory only when absent, and
		// only then is the link removed afterwards.
		boolean bLink = !sd.exists();
		if (bLink) {
			Files.createSymbolicLink(sd.toPath(), Environment.getExternalStorageDirectory().toPath());
		}
		try {
			dir.mkdirs();
			// 1536 zero bytes, which the detail screen must show as 1.5KB (1536 / 1024 = 1.5).
			Files.write(file.toPath(), new byte[1536]);
			InviteActivity invite = OpenInvite();
			Host.Click(invite, R.id.layout_import_contact);
			Host.Click(Host.Follow(ImportContactsActivity.class), R.id.button_import);
			UploadFileActivity upload = Host.Follow(UploadFileActivity.class);
			View page = ((ViewGroup) upload.findViewById(R.id.first_welcome_viewpager)).getChildAt(0);
			ListView list = (ListView) page.findViewById(R.id.list_file);
			// Tapping the folder row opens it in the same page, whose path text then shows the
			// folder's full path.
			ClickRow(list, dir.getName());
			assertEquals(dir.getPath(), ((TextView) page.findViewById(R.id.text_path)).getText().toString());
			ClickRow(list, "通讯录.csv");
			FileDetailActivity detail = Host.Follow(FileDetailActivity.class);
			assertEquals("通讯录.csv", Host.Text(detail, R.id.text_filename));
			assertEquals("1.5KB", Host.Text(detail, R.id.text_size));
			ImageView icon = (ImageView) detail.findViewById(R.id.image_icon);
			// The icon must be the resource FileTool picks for this file name, compared through
			// the drawable's creating resource id.
			assertEquals(FileTool.getFileSmallIcon(detail, "通讯录.csv"), shadowOf(icon.getDrawable()).getCreatedFromResId());
		} finally {
			// Deleted in reverse order: file, then the now-empty folder, then the link if one was
			// made; a folder that still held the file would not delete.
			file.delete();
			dir.delete();
			if (bLink) {
				sd.delete();
			}
		}
	}

	/** 消息 tab → the invite row. */
	private InviteActivity OpenInvite() {
		// Every call goes through LoginAs and starts from its main screen.
		ListView listMessage = (ListView) Host.LoginAs(m_szAdmin, "123456").findViewById(R.id.list_message);
		Host.Until(() -> Texts(listMessage).contains("邀请"));
		ClickRow(listMessage, "邀请");
		return Host.Follow(InviteActivity.class);
	}

	/** A new number applies to join the company (as on the applicant's own device); returns the number. */
	private String Apply(String szName) throws Exception {
		String szPhone = Host.NewPhone();
		// Only the name is URL-encoded; phone, password and company id go in as plain text. encode
		// declares a checked exception, which is why Apply and its callers throw Exception.
		Host.Rest("POST", "userjoin", "[{\"password\":\"123456\",\"realname\":\"" + URLEncoder.encode(szName, "utf-8")
				+ "\",\"phone\":\"" + szPhone + "\",\"companyid\":\"" + m_ulCompanyID + "\"}]");
		return szPhone;
	}

	// ---------------------------------------------------------------- shared helpers

	/** The stand-in's login reply (FETCH_USER_LOGIN) for this number. */
	public static String Login(String szPhone) {
		// Every account in these tests uses password 123456, so this only logs in numbers created
		// that way.
		return Host.Rest("POST", "user/login", "[{\"username\":\"" + szPhone + "\",\"password\":\"123456\"}]");
	}

	/** The first value of the attribute in a reply of packets. */
	public static String Attr(String szReply, String szName) {
		// The optional backslash before each quote lets the pattern match plain packet text as
		// well as packet text inside a JSON string, where quotes appear escaped. The value stops
		// at the first '<'; for companyid, <attr name="companyid">12</attr> yields 12. szName is
		// put into the pattern unquoted, so it must hold no regex metacharacters.
		Matcher matcher = Pattern.compile("<attr name=\\\\?\"" + szName + "\\\\?\">([^<]*)</attr>").matcher(szReply);
		// Null when nothing matches; in a reply of several packets the first packet's value wins.
		return matcher.find() ? matcher.group(1) : null;
	}

	/** The visible texts of a view tree, each followed by '|'. */
	public static String Texts(View view) {
		StringBuilder sb = new StringBuilder();
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				// Any TextView subclass, buttons included, adds its text; even an empty text adds
				// a '|', so a row with name and phone reads 李明|138…|.
				sb.append(((TextView) view).getText()).append('|');
			}
			// The instanceof check sits in the loop condition, so leaf views skip the loop.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(Texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The row showing this text, as the list lays it out. */
	public static View Row(ListView list, String szText) {
		// Forces a 1080×1920 layout so the list creates child views for its visible rows; only
		// laid-out rows are searched, so a row beyond the screen is not found.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Texts(list.getChildAt(i)).contains(szText)) {
				return list.getChildAt(i);
			}
		}
		// The failure message carries the whole list's text to show what was there.
		throw new AssertionError("no row " + szText + " in " + Texts(list));
	}

	/** A tap on a row that the list handles. */
	public static void ClickRow(ListView list, String szText) {
		View row = Row(list, szText);
		// The adapter position of the row, which differs from its child index once the list is
		// scrolled.
		int nPosition = list.getPositionForView(row);
		list.performItemClick(row, nPosition, list.getItemIdAtPosition(nPosition));
		// Idles the main looper so work posted by the click, such as starting a screen, is done
		// before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 我 → 设置 → 退出登录 on the main screen, as the user leaves an account on this device; 设置's result goes back to it. */
	public static void LogOut(MainActivity main) {
		Host.Click(main, R.id.layout_my);
		Host.Click(main, R.id.layout_set);
		SetSysActivity set = Host.Follow(SetSysActivity.class);
		Host.Click(set, R.id.set_logout_btn);
		Confirm();
		// Delivers 设置's result code to the main screen as a return from it would, so the main
		// screen reacts to the logout.
		shadowOf(main).receiveResult(new Intent(main, SetSysActivity.class), shadowOf(set).getResultCode(), null);
	}

	/**
	 * Message text of the most recently shown alert dialog; it throws if no dialog has been shown.
	 */
	public static String Message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The dialog's 确认 (toasts before it are forgotten). */
	public static void Confirm() {
		ShadowToast.reset();
		// The positive button performs the action; idling afterwards lets its effects run before
		// the caller checks toasts or lists.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
