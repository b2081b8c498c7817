/*
 * Robolectric tests that walk the settings screens reached from the main screen, then check the
 * local rules of SetTextActivity, PoliticalMap and the version check. Each scenario opens a
 * logged-in main screen through MeTabTest.MeTab and moves on with Host.Click and Host.Follow.
 * Results are read back from toasts, result codes, DBMgr, MeTabTest and direct REST calls to the
 * server. Results between activities are not delivered by themselves, so tests pass them on with
 * receiveResult. The version record set by ImServer.SetVersion outlives a test, so every test that
 * changes it restores "1.0", code 1 in a finally block.
 */
package cn.im.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.im.Host;
import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.login.LoginActivity;
import cn.im.login.Welcome;
import cn.im.main.MainActivity;
import cn.im.personal.control.AboutActivity;
import cn.im.personal.control.AccountSecurityActivity;
import cn.im.personal.control.ContactServiceActivity;
import cn.im.personal.control.FeedBackActivity;
import cn.im.personal.control.SetSysActivity;
import cn.im.personal.control.SetTextActivity;
import cn.im.util.CMTool;
import cn.im.util.DBMgr;
import cn.im.util.PoliticalMap;
import cn.im.util.SetMgr;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/** Settings of the 我 tab: password, e-mail, cache, logout, update, about, contact us and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void ChangePassword() {
		// The old, new and confirm values each reach a different check: a mismatched confirm is
		// refused on the device, a wrong old password by the server, and only the third attempt
		// succeeds.
		AccountSecurityActivity security = Security(MeTabTest.MeTab("周八"));
		Host.Click(security, R.id.layout_modify_password);
		SetTextActivity set = Host.Follow(SetTextActivity.class);
		Password(set, "abc123", "newpass1", "newpass2");
		Host.Toast("新密码与确认密码不一致，请重新输入");
		// a wrong old password: the stand-in refuses, nothing changes
		Password(set, "wrong99", "newpass1", "newpass1");
		// A refusal leaves nothing to wait on, so 1.5 s of wall time passes before the test checks
		// that the screen stayed open and the stored password is unchanged.
		long ulEnd = System.currentTimeMillis() + 1500;
		Host.Until(() -> System.currentTimeMillis() > ulEnd);
		assertFalse(set.isFinishing());
		assertEquals("abc123", DBMgr.GetLastLoginUserpwd());

		Password(set, "abc123", "newpass1", "newpass1");
		Host.Until(set::isFinishing);
		// On success the screen finishes with result code 100, and DBMgr now holds the new
		// password as the last login's.
		assertEquals(100, shadowOf(set).getResultCode());
		assertEquals("newpass1", DBMgr.GetLastLoginUserpwd());
		// the next login takes the new password and no longer the old one
		String szPhone = DBMgr.GetLastLoginUsername();
		// Each Login call sends a fresh strSsid built from System.nanoTime. A reply with
		// FETCH_USER_LOGIN means accepted and one with "error" means refused, so the server itself
		// must have switched passwords.
		assertTrue(Login(szPhone, "newpass1").contains("FETCH_USER_LOGIN"));
		assertTrue(Login(szPhone, "abc123").contains("error"));
	}

	@Test
	public void BindEmail() {
		AccountSecurityActivity security = Security(MeTabTest.MeTab("吴九"));
		assertEquals("未绑定", Host.Text(security, R.id.text_email));
		Host.Click(security, R.id.layout_set_email);
		// The e-mail row starts SetTextActivity for a result. That intent is opened by hand and
		// later used again to route the result back to the security screen.
		Intent intent = shadowOf(security).getNextStartedActivityForResult().intent;
		SetTextActivity set = Host.Open(SetTextActivity.class, intent);
		Host.Type(set, R.id.set_editText, "wu9@corp");
		Host.Click(set, R.id.text_right);
		Host.Toast("邮箱格式不正确");
		Host.Type(set, R.id.set_editText, "wu9@corp.cn");
		Host.Click(set, R.id.text_right);
		Host.Until(set::isFinishing);
		// The result code and intent of the edit screen go back to the security screen, which then
		// shows the toast and the new address.
		shadowOf(security).receiveResult(intent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		Host.Toast("修改成功");
		assertEquals("wu9@corp.cn", Host.Text(security, R.id.text_email));
		assertEquals("wu9@corp.cn", MeTabTest.Me().m_strEmail);
		// Besides the screen and the cached user, the user record held by the server must carry
		// the address in its email attr.
		assertTrue(MeTabTest.Info().contains("<attr name=\"email\">wu9@corp.cn</attr>"));
	}

	@Test
	public void ClearCache() throws Exception {
		SetSysActivity set = Settings(MeTabTest.MeTab("郑十"));
		// One file in each of PIC_DIR and RECORD_DIR gives the clear something to remove from both
		// folders.
		Files.write(new File(CMTool.PIC_DIR, "a.jpg").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(CMTool.RECORD_DIR, "b.amr").toPath(), new byte[] { 4, 5 });
		Host.Click(set, R.id.set_clear_layout);
		Confirm();
		Host.Toast("清除成功");
		// The toast can come before the files are gone, so the test waits. File.list gives null
		// for a missing folder, so both folders must still exist after the clear.
		Host.Until(() -> new File(CMTool.PIC_DIR).list().length == 0 && new File(CMTool.RECORD_DIR).list().length == 0);
	}

	@Test
	public void LogOut() {
		MainActivity main = MeTabTest.MeTab("钱一");
		MyApplication app = (MyApplication) Host.App();
		// Waiting for IsLogin first makes the later assertFalse show the logout's effect, not a
		// login that had not finished.
		Host.Until(app::IsLogin);
		SetSysActivity set = Settings(main);
		Host.Click(set, R.id.set_logout_btn);
		Confirm();
		assertTrue(set.isFinishing());
		// The settings screen's result code is routed to main as if it had been started for a
		// result. Main reacts by opening LoginActivity and finishing itself.
		shadowOf(main).receiveResult(new Intent(main, SetSysActivity.class), shadowOf(set).getResultCode(), null);
		Host.Follow(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(app.IsLogin());
		// Logout empties the saved password to "", and the cached current user becomes null.
		assertEquals("", DBMgr.GetLastLoginUserpwd());
		assertNull(MeTabTest.Me());

		// the next start (guide already seen) goes to the login screen
		SetMgr.PutBoolean("firstboot", false);
		// With firstboot false the guide is skipped, so Welcome goes straight to the login screen.
		Host.Open(Welcome.class, null);
		Host.Follow(LoginActivity.class);
	}

	@Test
	public void UpdateToNewerVersion() throws Exception {
		// SetVersion takes a name, a code and a change log. Code 2 is above the installed 1, so
		// the check must offer an update.
		imstub.ImServer.SetVersion("2.0", 2, "修复若干问题");
		try {
			MainActivity main = MeTabTest.MeTab("冯二");
			SetSysActivity set = Settings(main);
			Host.Click(set, R.id.layout_checkupdate);
			View popup = UpdatePopup();
			// The popup text ends with the version name plus "新版发布啦!", a line break, then the
			// change log.
			assertTrue(((TextView) popup.findViewById(R.id.text_update)).getText().toString().endsWith("2.0新版发布啦!\n修复若干问题"));
			popup.findViewById(R.id.btn_ok).performClick();
			// OK downloads the package to MY_ROOT_DIR/im.apk and starts an ACTION_VIEW install
			// intent for that file.
			Intent install = NextStarted(Intent.ACTION_VIEW);
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(CMTool.MY_ROOT_DIR, "im.apk");
			assertEquals(Uri.fromFile(apk), install.getData());
			// The appversion reply is a JSON array whose first string holds the record. The regex
			// takes the text between "appurl"> and the next <, and the file must match that URL's
			// bytes exactly.
			String szVersion = new JSONArray(Host.Rest("GET", "appversion/2", null)).getString(0);
			Matcher matcher = Pattern.compile("\"appurl\">([^<]+)<").matcher(szVersion);
			assertTrue(matcher.find());
			try (InputStream in = new URL(matcher.group(1)).openStream()) {
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
			}

			// the main screen's daily check shows the same popup
			Host.Advance(5000);
			// Moving the clock 5000 ms lets the main screen's own check run, and it shows the same
			// popup. Cancel closes it so the next check can be told apart.
			UpdatePopup().findViewById(R.id.btn_cancel).performClick();

			// a newer record: the next check shows its own version and change log
			imstub.ImServer.SetVersion("3.0", 3, "全新界面");
			Host.Click(set, R.id.layout_checkupdate);
			// The wait covers both the reply arriving and the popup's text being the 3.0 record's,
			// not the 2.0 one.
			Host.Until(() -> Shown(R.id.btn_ok) != null && ((TextView) Shown(R.id.btn_ok).findViewById(R.id.text_update)).getText().toString()
					.endsWith("3.0新版发布啦!\n全新界面"));
		} finally {
			// The installed app is 1.0, code 1, so restoring this record makes later tests see no
			// update.
			imstub.ImServer.SetVersion("1.0", 1, "");
		}
	}

	@Test
	public void AboutAndRate() {
		SetSysActivity set = Settings(MeTabTest.MeTab("陈三"));
		Host.Click(set, R.id.set_about_layout);
		AboutActivity about = Host.Follow(AboutActivity.class);
		// The about screen shows the installed version name, 1.0, at the end of its version text.
		assertTrue(Host.Text(about, R.id.text_version).endsWith(" 1.0"));
		// no app store on the phone: nothing opens
		shadowOf(Host.App()).checkActivities(true);
		Host.Click(about, R.id.layout_comment);
		assertNull(shadowOf(Host.App()).getNextStartedActivity());
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "store.Main";
		shadowOf(Host.App().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cn.im")), store);
		Host.Click(about, R.id.layout_comment);
		assertEquals("market://details?id=cn.im", NextStarted(Intent.ACTION_VIEW).getDataString());
		// the settings screen, turned, leaves the replies to the new one
		Host.Turn(set);
		assertEquals(1, Host.Listening(SetSysActivity.class));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void ContactUsAndFeedback() throws Exception {
		MainActivity main = MeTabTest.MeTab("褚四");
		Host.Click(main, R.id.layout_contact_service);
		ContactServiceActivity contact = Host.Follow(ContactServiceActivity.class);
		Host.Click(contact, R.id.layout_telephone);
		// The telephone row only opens the dialer with a tel: URI; it never places the call.
		assertEquals("tel:01234567890", NextStarted(Intent.ACTION_DIAL).getDataString());
		Host.Click(contact, R.id.layout_feedback);
		FeedBackActivity feed = Host.Follow(FeedBackActivity.class);
		Host.Click(feed, R.id.text_right);
		// An empty feedback is refused on the device before anything is sent.
		Host.Toast("反馈信息不能为空");
		Host.Type(feed, R.id.text_feedback, "希望增加夜间模式");
		Host.Click(feed, R.id.text_right);
		Host.Toast("提交反馈信息成功");
		assertTrue(feed.isFinishing());
		// getDeclaredField with setAccessible reads m_listFeedback whatever its access.
		// ImServer.Start() returns the instance whose list is read, and entries take the form
		// "<user id>: <text>".
		Field field = imstub.ImServer.class.getDeclaredField("m_listFeedback");
		field.setAccessible(true);
		List<String> list = (List<String>) field.get(imstub.ImServer.Start());
		assertTrue(list.contains(MeTabTest.UserID() + ": 希望增加夜间模式"));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void SetTextChecksFieldsAndPasswords() {
		// No main screen is opened here, so the server is started directly. SET_TYPE 2 brings the
		// name check, 6 the e-mail check and 7 the password form.
		Host.StartServer();
		SetTextActivity name = Host.Open(SetTextActivity.class, SetType(2));
		Host.Type(name, R.id.set_editText, "");
		Host.Click(name, R.id.text_right);
		Host.Toast("姓名不能为空");
		assertFalse(name.isFinishing());

		SetTextActivity mail = Host.Open(SetTextActivity.class, SetType(6));
		for (String szMail : new String[] { "", "wu9", "wu9@corp", "@corp.cn", "wu 9@corp.cn", "wu9@corp.cn.", "a.b+c@mail.corp.cn" }) {
			ShadowToast.reset();
			Host.Type(mail, R.id.set_editText, szMail);
			Host.Click(mail, R.id.text_right);
			assertEquals(szMail, szMail.startsWith("a.b") ? null : "邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		}

		SetTextActivity pwd = Host.Open(SetTextActivity.class, SetType(7));
		// sz20 is 20 characters. Lengths 6 and 20 pass the length check, while 5 and 21 ("x"
		// appended) give 密码长度不合适.
		String sz20 = "abcdefghij0123456789";
		// The checks run in a fixed order: old empty, new empty, length, confirm empty, then
		// mismatch. Each case stops at exactly one of them, and the mismatch check is
		// case-sensitive (abcdef against abcdeF).
		String[][] cases = { { "", "abcdef", "abcdef", "请输入旧密码" }, { "old123", "", "", "请输入新密码" },
				{ "old123", "abcde", "abcde", "密码长度不合适" }, { "old123", sz20 + "x", sz20 + "x", "密码长度不合适" },
				{ "old123", "abcdef", "", "请再次输入新密码" }, { "old123", sz20, "", "请再次输入新密码" },
				{ "old123", "abcdef", "abcdeF", "新密码与确认密码不一致，请重新输入" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			Password(pwd, c[0], c[1], c[2]);
			assertEquals(Arrays.toString(c), c[3], ShadowToast.getTextOfLatestToast());
		}
		// No case gets past the local checks, so the form stays open.
		assertFalse(pwd.isFinishing());
	}

	@Test
	public void PoliticalMapProvinceCityCounty() {
		// Province, city and county lists come from the app's resources.
		Resources res = Host.App().getResources();
		assertTrue(PoliticalMap.getProvinceList(res).containsAll(Arrays.asList("北京市", "广东省", "浙江省")));
		assertEquals(Arrays.asList("广州市", "深圳市", "珠海市"), PoliticalMap.getCityList(res, "广东省"));
		// A municipality lists itself as its only city.
		assertEquals(Arrays.asList("北京市"), PoliticalMap.getCityList(res, "北京市"));
		assertEquals(Arrays.asList("香洲区", "斗门区", "金湾区"), PoliticalMap.getCountyList(res, "广东省", "珠海市"));
		// a city of another province, an unknown province
		assertTrue(PoliticalMap.getCountyList(res, "浙江省", "珠海市").isEmpty());
		assertTrue(PoliticalMap.getCityList(res, "火星").isEmpty());
		// each call gives a new list: the region screen adds its 全部 row to it
		PoliticalMap.getCityList(res, "广东省").add(0, "全部");
		// The first call's list took an extra row, yet a new call still gives 3 entries. Each
		// caller therefore owns a fresh list it may change.
		assertEquals(3, PoliticalMap.getCityList(res, "广东省").size());
	}

	@Test
	public void OnlyAHigherVersionCodeIsNewer() {
		try {
			SetSysActivity set = Settings(MeTabTest.MeTab("卫五"));
			// installed: versionCode 1
			for (int nCode : new int[] { 1, 0 }) {
				// Only the code counts. With nCode 1 the name is "1.1", above the installed "1.0",
				// yet code 1 is not higher, so no update; code 0 is lower and gives the same.
				imstub.ImServer.SetVersion("1." + nCode, nCode, "");
				// The reply arrives later, and the second pass would otherwise find the first
				// pass's dialog, so the test waits for a dialog other than the one kept here.
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				Host.Click(set, R.id.layout_checkupdate);
				Host.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("您的软件已经是最新版啦!", shadowOf(dialog).getMessage().toString());
				// A version that is not newer gives only the plain dialog, never the update popup.
				assertNull(Shown(R.id.btn_ok));
				dialog.dismiss();
			}
		} finally {
			imstub.ImServer.SetVersion("1.0", 1, "");
		}
	}

	// ------------------------------------------------------------------ helpers

	private static SetSysActivity Settings(MainActivity main) {
		// This is the settings row of the main screen; Security below goes one screen further.
		Host.Click(main, R.id.layout_set);
		return Host.Follow(SetSysActivity.class);
	}

	private static AccountSecurityActivity Security(MainActivity main) {
		Host.Click(Settings(main), R.id.layout_security);
		return Host.Follow(AccountSecurityActivity.class);
	}

	private static void Password(SetTextActivity set, String szOld, String szNew, String szConfirm) {
		Host.Type(set, R.id.edit_old_password, szOld);
		Host.Type(set, R.id.edit_new_password, szNew);
		Host.Type(set, R.id.edit_confirm_password, szConfirm);
		// The three fields are filled before the button, which validates all of them in one pass.
		Host.Click(set, R.id.button_modify_password);
	}

	/**
	 * The JSON array body holds one login object; the reply is returned as raw text.
	 */
	private static String Login(String szPhone, String szPwd) {
		return Host.Rest("POST", "user/login", "[{\"strSsid\":\"me" + System.nanoTime() + "\",\"password\":\"" + szPwd
				+ "\",\"username\":\"" + szPhone + "\"}]");
	}

	private static Intent SetType(int nType) {
		// The extra is stored as a short. Bundle's typed getters don't convert, so reading it with
		// getInt would give the default.
		return new Intent(Host.App(), SetTextActivity.class).putExtra("SET_TYPE", (short) nType);
	}

	/** Waits for the app to start an activity with this action. */
	private static Intent NextStarted(String szAction) {
		// A one-element array carries the result out of the lambda. Started intents with other
		// actions are taken from the queue and dropped.
		Intent[] next = new Intent[1];
		Host.Until(() -> {
			Intent intent;
			while ((intent = shadowOf(Host.App()).getNextStartedActivity()) != null && !szAction.equals(intent.getAction())) {
			}
			next[0] = intent;
			return intent != null;
		});
		return next[0];
	}

	/** The shown window (popup) holding this view, or null. */
	private static View Shown(int nId) {
		// Every root view the window manager holds is scanned. The root is returned only if its
		// view with this id is actually shown, so a dismissed popup gives null.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(Host.App().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			View view = root.findViewById(nId);
			if (view != null && view.isShown()) {
				return root;
			}
		}
		return null;
	}

	private static View UpdatePopup() {
		// The update popup is the shown window with a btn_ok.
		Host.Until(() -> Shown(R.id.btn_ok) != null);
		return Shown(R.id.btn_ok);
	}

	private static void Confirm() {
		// Clicks the positive button of whichever AlertDialog was created last, so this must come
		// right after the click that opened the confirmation. Host.Advance(0) follows before
		// callers check the outcome.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.Advance(0);
	}
}
