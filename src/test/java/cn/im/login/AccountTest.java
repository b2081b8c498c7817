/*
 * Drives registration, password reset, company creation and company joining through the real
 * screens under Robolectric, against a server that Host.StartServer brings up before every test.
 * Each test types into a screen with Host.Type, clicks with Host.Click, then checks the toast text
 * or the next activity that Host.Follow returns. SMS codes are read from ImServer.SMS_LINES, the
 * log the server writes each outgoing SMS into. Phone numbers come from Host.NewPhone, so each
 * test builds its own accounts and companies. Choose skips registration by opening the company
 * chooser with the extras that registering would pass.
 */
package cn.im.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.im.Host;
import cn.im.R;
import cn.im.contact.control.DepartmentInfoActivity;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.data.ImsUserModel;
import cn.im.main.MainActivity;
import cn.im.message.control.JoinCompanyActivity;
import cn.im.util.CacheData;

import imstub.ImServer;

import java.net.URLEncoder;

/** Getting an SMS code, registering, resetting a password, creating or joining a company. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void SetUp() throws Exception {
		// Every test depends on this server being up, since the screens and Host.Rest talk to it.
		Host.StartServer();
	}

	@Test
	public void SmsCodeReachesThePhone() {
		RegisterActivity register = Host.Open(RegisterActivity.class, null);
		Host.Click(register, R.id.btn_verify_code);
		// The empty-number check comes before the format check, so "12345" only reaches the second
		// toast.
		Host.Toast("手机号不能为空");
		Host.Type(register, R.id.edit_mobile, "12345");
		Host.Click(register, R.id.btn_verify_code);
		Host.Toast("请输入正确的手机号码");
		// SendCode already asserts six digits, so this length check passes whenever it returns.
		assertEquals(6, SendCode(register, Host.NewPhone()).length());
	}

	@Test
	public void RegisterLeadsToChoosingACompany() {
		String szExisting = Host.NewPhone();
		// This account exists only so that registering with its number later fails as a duplicate
		// and not for a bad code.
		Host.NewCompany(szExisting, "pass123", "老用户", "老公司" + szExisting);
		String szPhone = Host.NewPhone();
		RegisterActivity register = Host.Open(RegisterActivity.class, null);
		String szCode = SendCode(register, szPhone);
		Host.Type(register, R.id.edit_username, "新用户");
		Host.Type(register, R.id.edit_password, "pass123");
		Host.Type(register, R.id.edit_firm_password, "pass123");

		// Picks a code that is sure to differ from the real one: if the real code is 000000, it
		// types 111111.
		Host.Type(register, R.id.edit_verify_code, szCode.equals("000000") ? "111111" : "000000");
		Host.Click(register, R.id.btn_register);
		Host.Toast("验证码不一致");
		Host.Type(register, R.id.edit_verify_code, szCode);
		// The code is now correct but the number is changed, so the server has to tie each code to
		// the number it was sent to.
		Host.Type(register, R.id.edit_mobile, szExisting);
		Host.Click(register, R.id.btn_register);
		// the code went to another number
		Host.Toast("验证码不一致");
		// A second, separate register screen sends a fresh code to the existing number, so the
		// first screen keeps the fields it has already filled in.
		ActivityController<RegisterActivity> again = Robolectric.buildActivity(RegisterActivity.class).setup();
		Host.Type(again.get(), R.id.edit_verify_code, SendCode(again.get(), szExisting));
		Host.Type(again.get(), R.id.edit_username, "新用户");
		Host.Type(again.get(), R.id.edit_password, "pass123");
		Host.Type(again.get(), R.id.edit_firm_password, "pass123");
		Host.Click(again.get(), R.id.btn_register);
		Host.Toast("账号已存在,请直接登录!");
		// The second screen is shut down before the first one is used again, so only one register
		// screen is alive.
		again.pause().stop().destroy();
		// The first screen still holds the code sent to szPhone, the name and both passwords, so
		// restoring the number is all it needs to succeed.
		Host.Type(register, R.id.edit_mobile, szPhone);
		Host.Click(register, R.id.btn_register);
		Host.Toast("注册成功");
		// Registering hands the number, password and real name to the company chooser as extras.
		Intent intent = Host.Follow(JoinCreateCompanyActivity.class).getIntent();
		assertEquals(szPhone, intent.getStringExtra("username"));
		assertEquals("pass123", intent.getStringExtra("password"));
		assertEquals("新用户", intent.getStringExtra("realname"));
	}

	@Test
	public void ResetPasswordLogsInWithTheNewOne() {
		String szPhone = Host.NewPhone();
		Host.NewCompany(szPhone, "oldpass", "忘密码", "忘记公司" + szPhone);
		FindPasswordActivity find = Host.Open(FindPasswordActivity.class, null);
		Host.Type(find, R.id.edit_verify_code, SendCode(find, szPhone));
		Host.Type(find, R.id.edit_password, "newpass");
		Host.Type(find, R.id.edit_firm_password, "newpass");
		Host.Type(find, R.id.edit_mobile, Host.NewPhone());
		Host.Click(find, R.id.btn_register);
		// the code went to another number
		Host.Toast("验证码不一致");
		Host.Type(find, R.id.edit_mobile, szPhone);
		Host.Click(find, R.id.btn_register);
		Host.Toast("修改成功,请重新登录!");
		// A successful reset closes the find-password screen.
		assertTrue(find.isFinishing());

		LoginActivity login = Host.Open(LoginActivity.class, null);
		Host.Type(login, R.id.edit_username, szPhone);
		Host.Type(login, R.id.edit_password, "oldpass");
		Host.Click(login, R.id.btn_login);
		// The old password is now refused, which shows the reset really replaced it.
		Host.Toast("您输入的密码错误");
		Host.LoginAs(szPhone, "newpass");
	}

	@Test
	public void CreateCompanyMakesTheUserItsCreator() {
		String szPhone = Host.NewPhone();
		String szCompany = "新建公司" + szPhone;
		// the login screen the user started from
		ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
		Host.Click(Choose(szPhone, "pass123", "创始人"), R.id.btn_create);
		CreateCompanyActivity create = Host.Follow(CreateCompanyActivity.class);
		// the user turns the phone: only the new screen takes replies
		create = Host.Turn(create);
		// After the rotation, exactly one CreateCompanyActivity is still taking server replies.
		assertEquals(1, Host.Listening(CreateCompanyActivity.class));
		Host.Type(create, R.id.text_name, szCompany);
		Host.Type(create, R.id.text_description, "做软件");
		Host.Click(create, R.id.btn_create);
		Host.Toast("创建成功");

		LoginActivity login = Host.Follow(LoginActivity.class);
		// CLEAR_TOP: Android ends the login screen below the new one
		assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Robolectric does not act on the flag, so the test ends the first login screen itself, as
		// Android would.
		first.pause().stop().destroy();
		Host.Type(login, R.id.edit_username, szPhone);
		Host.Type(login, R.id.edit_password, "pass123");
		Host.Click(login, R.id.btn_login);
		// one login opens the main screen once
		long ulEnd = System.currentTimeMillis() + 2000;
		int[] starts = { 0 };
		Host.Until(() -> {
			for (Intent intent; (intent = shadowOf(Host.App()).getNextStartedActivity()) != null;) {
				// Only MainActivity starts are counted; other screens started in the meantime are
				// drained and ignored.
				starts[0] += intent.getComponent().getClassName().equals(MainActivity.class.getName()) ? 1 : 0;
			}
			return System.currentTimeMillis() > ulEnd;
		});
		assertEquals(1, starts[0]);
		ImsUserModel user = new CacheData(Host.App()).getImsUserModel();
		// The cached user's id equals the company creator id, so the user who created the company
		// is its creator.
		assertEquals(user.m_ulUserID, user.m_ulCompanyCreator);
		assertEquals(szCompany, user.m_strCompanyName);

		// another one of the same name
		Host.Click(Choose(Host.NewPhone(), "pass123", "后来者"), R.id.btn_create);
		create = Host.Follow(CreateCompanyActivity.class);
		Host.Type(create, R.id.text_name, szCompany);
		Host.Click(create, R.id.btn_create);
		Host.Toast("企业已存在!");
	}

	@Test
	public void JoinCompanyWaitsForTheAdministrator() {
		String szCreator = Host.NewPhone();
		String szCompany = "加入公司" + szCreator;
		// The company is made over REST and skips the screens; Chinese values go through Enc so
		// they are URL-encoded inside the JSON body.
		Host.Rest("POST", "company", "[{\"password\":\"pass123\",\"realname\":\"" + Enc("钱经理") + "\",\"username\":\""
				+ szCreator + "\",\"companyName\":\"" + Enc(szCompany) + "\",\"theme\":\"" + Enc("我们做软件") + "\"}]");
		String szPhone = Host.NewPhone();
		Host.Click(Choose(szPhone, "pass456", "孙申请"), R.id.btn_join);

		JoinCompanyActivity search = Host.Follow(JoinCompanyActivity.class);
		Host.Type(search, R.id.edit_search, szCompany);
		ListView list = (ListView) search.findViewById(R.id.list_company);
		// The search results arrive asynchronously, so the test waits until exactly one row is
		// shown and that row is this company.
		Host.Until(() -> list.getAdapter().getCount() == 1
				&& szCompany.equals(((ImsDepartmentData) list.getAdapter().getItem(0)).m_strDepartmentName));
		// performItemClick needs a row view, so one is built from the adapter for position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		DepartmentInfoActivity info = Host.Follow(DepartmentInfoActivity.class);
		// The details load asynchronously; the manager's name shows decoded once they arrive.
		Host.Until(() -> Host.Text(info, R.id.text_manager).equals("钱经理"));
		assertEquals(szCreator, Host.Text(info, R.id.text_telphone));
		assertEquals("我们做软件", Host.Text(info, R.id.text_description));
		Host.Click(info, R.id.btn_submit);
		Host.Toast("成功加入,等待企业管理员审核");

		// After the join request is sent, the app returns to the login screen, where logging in
		// reports that the request is still being reviewed.
		LoginActivity login = Host.Follow(LoginActivity.class);
		Host.Type(login, R.id.edit_username, szPhone);
		Host.Type(login, R.id.edit_password, "pass456");
		Host.Click(login, R.id.btn_login);
		Host.Toast("企业管理员审核中,请等待!");
	}

	/** Asks the screen for a code and reads it from the SMS the phone got. */
	private static String SendCode(Activity screen, String szPhone) {
		// Types the number and asks for a code, then waits for the button's countdown label, which
		// shows the request went through.
		Host.Type(screen, R.id.edit_mobile, szPhone);
		Host.Click(screen, R.id.btn_verify_code);
		Host.Toast("验证码已发送至您的手机，请注意查收");
		Host.Until(() -> Host.Text(screen, R.id.btn_verify_code).matches("重新获取\\(\\d+\\)"));
		String szCode = null;
		// Holds the list's lock while scanning, so an SMS line cannot be appended in the middle of
		// the loop.
		synchronized (ImServer.SMS_LINES) {
			for (String szLine : ImServer.SMS_LINES) {
				// The last line addressed to this number wins, so after a second request the
				// newest code is returned.
				if (szLine.startsWith("SMS to " + szPhone + ": ")) {
					// Keeps only the six digits at the end of the line; a line without them comes
					// back unchanged and fails the check below.
					szCode = szLine.replaceAll(".*?(\\d{6})$", "$1");
				}
			}
		}
		// Fails if no SMS reached this number, or if the SMS did not end in a six-digit code.
		assertTrue(szCode != null && szCode.matches("\\d{6}"));
		return szCode;
	}

	/** The screen that follows registering, with its extras. */
	private static JoinCreateCompanyActivity Choose(String szPhone, String szPwd, String szRealName) {
		// Carries the same three extras that registering passes (username, password, realname), so
		// a test can start at the chooser.
		Intent intent = new Intent(Host.App(), JoinCreateCompanyActivity.class);
		intent.putExtra("username", szPhone);
		intent.putExtra("password", szPwd);
		intent.putExtra("realname", szRealName);
		return Host.Open(JoinCreateCompanyActivity.class, intent);
	}

	private static String Enc(String szText) {
		try {
			// The charset exception is checked, so it is wrapped; the utf-8 charset is always
			// available on the JVM.
			return URLEncoder.encode(szText, "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
