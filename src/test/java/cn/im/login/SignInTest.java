/*
 * Tests the login screen, the reasons a login fails, the automatic sign-in when Welcome starts
 * again, and the saved login kept by DBMgr. Accounts, departments and join requests are made over
 * REST with Host.Rest, and Account reads back the user packet whose userid, companyid and
 * companyDepartmentId feed the later request bodies. TcpLogins adds a packet listener that records
 * the router whenever the IM server accepts a LOGIN, so a test can see that a connection was made
 * or replaced. LoginReplyBranches skips the network and hands made-up replies straight to
 * app.m_responseSuccess.
 */
package cn.im.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.im.Host;
import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.data.ImsUserModel;
import cn.im.main.FirstWelcome;
import cn.im.main.MainActivity;
import cn.im.net.CmdPacket;
import cn.im.net.EMMTC2SRouter;
import cn.im.util.CacheData;
import cn.im.util.DBMgr;
import cn.im.util.SetMgr;

import java.util.List;
import java.util.Vector;

/** Logging in, why a login fails, the automatic sign-in at the next start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void SetUp() throws Exception {
		Host.StartServer();
	}

	@Test
	public void LogInCachesTheCompanyAndConnects() {
		String szPhone = Host.NewPhone();
		Host.NewCompany(szPhone, "pass123", "王登录", "登录公司" + szPhone);
		// A REST login that returns the ids needed to build the department request below.
		CmdPacket user = Account(szPhone, "pass123");
		// Creates a department named "rd" with this user as its member, so the cache filled at
		// login must contain both.
		Host.Rest("POST", "department", "[{\"creator\":\"" + user.GetAttribUL("userid") + "\",\"partentId\":\""
				+ user.GetAttribUL("companyDepartmentId") + "\",\"companyId\":\"" + user.GetAttribUL("companyid")
				+ "\",\"departmentName\":\"rd\",\"members\":\"{0:" + user.GetAttribUL("userid") + "}\"}]");
		// The listener is added before the login, so the LOGIN reply from the IM server cannot be
		// missed.
		List<EMMTC2SRouter> listLogin = TcpLogins();

		Host.LoginAs(szPhone, "pass123");
		CacheData cache = new CacheData(Host.App());
		assertEquals(user.GetAttribUL("userid"), cache.getImsUserModel().m_ulUserID);
		// A successful login saves the username and password in DBMgr for the next start.
		assertEquals(szPhone, DBMgr.GetLastLoginUsername());
		assertEquals("pass123", DBMgr.GetLastLoginUserpwd());
		assertTrue(HasDepartment(cache.GetAllDepartment(), "rd"));
		assertTrue(HasMember(cache.GetAllMember(), szPhone));
		// The IM server connection is made after the screen login, so the test waits for it.
		Host.Until(() -> !listLogin.isEmpty());
	}

	@Test
	public void FailedLoginSaysWhy() {
		String szCreator = Host.NewPhone();
		Host.NewCompany(szCreator, "pass123", "李管理", "审核公司" + szCreator);
		CmdPacket creator = Account(szCreator, "pass123");
		String szApplicant = Host.NewPhone();
		// Leaves a join request pending for the applicant, so logging in as the applicant is
		// refused while it is under review.
		Host.Rest("POST", "userjoin", "[{\"password\":\"pass456\",\"realname\":\"new\",\"phone\":\"" + szApplicant
				+ "\",\"companyid\":\"" + creator.GetAttribUL("companyid") + "\"}]");

		// the last login saved on this phone
		DBMgr.UpdateLastLoginUser(szCreator, "pass123");
		LoginActivity login = Host.Open(LoginActivity.class, null);
		// With both fields empty, only the username error is reported, so the username is checked
		// first.
		TryLogin(login, "", "");
		Host.Toast("用户名不能为空");
		TryLogin(login, szCreator, "");
		Host.Toast("密码不能为空");
		TryLogin(login, szCreator, "wrong1");
		Host.Toast("您输入的密码错误");
		TryLogin(login, Host.NewPhone(), "pass123");
		Host.Toast("您输入的帐号不存在");
		TryLogin(login, szApplicant, "pass456");
		Host.Toast("企业管理员审核中,请等待!");

		// the administrator refuses the request
		CmdPacket join = Packet(Host.Rest("GET", "userjoin/joinList?startrow=0&rowcount=8&companyid=" + creator.GetAttribUL("companyid"), null));
		Host.Rest("PUT", "userjoin", "[{\"userid\":\"" + creator.GetAttribUL("userid") + "\",\"state\":\"2\",\"joinid\":\""
				+ join.GetAttribUL("joinid") + "\"}]");
		TryLogin(login, szApplicant, "pass456");
		AlertDialog dialog = Dialog("您的申请被企业管理员拒绝!");
		// The negative button opens the company chooser with the applicant's credentials, so the
		// applicant can pick another company.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		JoinCreateCompanyActivity choose = Host.Follow(JoinCreateCompanyActivity.class);
		assertEquals(szApplicant, choose.getIntent().getStringExtra("username"));
		assertEquals("pass456", choose.getIntent().getStringExtra("password"));
	}

	@Test
	public void NextStartSignsInWithoutTheLoginScreen() throws Exception {
		String szPhone = Host.NewPhone();
		String szCompany = "自动公司" + szPhone;
		Host.NewCompany(szPhone, "pass123", "赵自动", szCompany);
		CmdPacket creator = Account(szPhone, "pass123");

		// first start: the guide, then the login screen
		Host.Open(Welcome.class, null);
		Host.Advance(2000);
		Host.Click(Host.Follow(FirstWelcome.class), R.id.btn_start);
		LoginActivity login = Host.Follow(LoginActivity.class);
		TryLogin(login, szPhone, "pass123");
		Host.Follow(MainActivity.class);
		List<EMMTC2SRouter> listLogin = TcpLogins();

		// meanwhile a colleague joins the company
		String szColleague = Host.NewPhone();
		// A colleague is approved while the app runs, so only a refresh at the next start can put
		// the colleague in the cache.
		Host.Rest("POST", "userjoin", "[{\"password\":\"pass456\",\"realname\":\"col\",\"phone\":\"" + szColleague
				+ "\",\"companyid\":\"" + creator.GetAttribUL("companyid") + "\"}]");
		CmdPacket join = Packet(Host.Rest("GET", "userjoin/joinList?startrow=0&rowcount=8&companyid=" + creator.GetAttribUL("companyid"), null));
		Host.Rest("PUT", "userjoin", "[{\"userid\":\"" + creator.GetAttribUL("userid") + "\",\"state\":\"1\",\"joinid\":\""
				+ join.GetAttribUL("joinid") + "\"}]");

		// next start
		String szOldSsid = SetMgr.GetString("config", "");
		EMMTC2SRouter oldRouter = ((MyApplication) Host.App()).m_router;
		// Empties the queue of started activities, so the next read returns the jump Welcome
		// makes.
		while (shadowOf(Host.App()).getNextStartedActivity() != null) {
		}
		Welcome welcome = Host.Open(Welcome.class, null);
		// the refresh reply comes after the jump
		Thread.sleep(1500);
		Intent[] next = new Intent[1];
		// The lambda cannot assign a local, so the intent it reads is stored in a one-element
		// array.
		Host.Until(() -> (next[0] = shadowOf(Host.App()).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		Host.Open(MainActivity.class, next[0]);
		// Welcome closes itself after it hands over to the main screen.
		assertTrue(welcome.isFinishing());
		Host.Until(() -> listLogin.stream().anyMatch(router -> router != oldRouter));
		assertFalse(szOldSsid.equals(SetMgr.GetString("config", "")));
		assertTrue(HasMember(new CacheData(Host.App()).GetAllMember(), szColleague));
	}

	/** The login reply's ret words that the stand-in never sends, handed in as the network would. */
	@Test
	public void LoginReplyBranches() throws Exception {
		MyApplication app = (MyApplication) Host.App();
		LoginActivity login = Host.Open(LoginActivity.class, null);
		Host.Type(login, R.id.edit_username, "13900000001");
		Host.Type(login, R.id.edit_password, "pass123");

		// a reply to another screen's request is not the login's
		app.m_responseSuccess.onResponse(Reply("userislogin", "{\"ret\":\"error\"}"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ShadowToast.shownToastCount());

		// "setting": choose a company again
		app.m_responseSuccess.onResponse(Reply("login", "{\"ret\":\"setting\"}"));
		// The "setting" reply asks whether to choose another company; the positive button opens
		// the chooser with the typed username and password.
		AlertDialog dialog = Dialog("企业管理员审核中,是否重新选择企业?");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JoinCreateCompanyActivity choose = Host.Follow(JoinCreateCompanyActivity.class);
		assertEquals("13900000001", choose.getIntent().getStringExtra("username"));
		assertEquals("pass123", choose.getIntent().getStringExtra("password"));

		// "waiting:N": a tip counts down N seconds
		app.m_responseSuccess.onResponse(Reply("login", "{\"ret\":\"waiting:2\"}"));
		Host.Toast("企业管理员审核中,请等待!");
		Host.Until(() -> Host.Text(login, R.id.text_tip).equals("企业管理员审核中,请等待(1)"));
		Host.Until(() -> login.findViewById(R.id.text_tip).getVisibility() == View.GONE);
	}

	/** DBMgr's saved login: kept as typed, shown on the login screen, password dropped when no user is cached. */
	@Test
	public void SavedLogin() {
		// The apostrophes check that the saved values come back exactly as typed, quotes included.
		DBMgr.UpdateLastLoginUser("o'neil", "p'w'd");
		assertEquals("o'neil", DBMgr.GetLastLoginUsername());
		assertEquals("p'w'd", DBMgr.GetLastLoginUserpwd());
		LoginActivity login = Host.Open(LoginActivity.class, null);
		assertEquals("o'neil", Host.Text(login, R.id.edit_username));
		assertEquals("p'w'd", Host.Text(login, R.id.edit_password));

		// next start without a cached user: the login screen, the password forgotten
		SetMgr.PutBoolean("firstboot", false);
		Host.Open(Welcome.class, null);
		login = Host.Follow(LoginActivity.class);
		assertEquals("o'neil", DBMgr.GetLastLoginUsername());
		assertEquals("", DBMgr.GetLastLoginUserpwd());
		assertEquals("", Host.Text(login, R.id.edit_password));
	}

	private static void TryLogin(LoginActivity login, String szPhone, String szPwd) {
		Host.Type(login, R.id.edit_username, szPhone);
		Host.Type(login, R.id.edit_password, szPwd);
		Host.Click(login, R.id.btn_login);
	}

	/** From now on, each connection whose LOGIN the C2S server answers with ret 0. */
	private static List<EMMTC2SRouter> TcpLogins() {
		MyApplication app = (MyApplication) Host.App();
		// A Vector, because the listener may add to the list from another thread while the test
		// reads it.
		List<EMMTC2SRouter> list = new Vector<EMMTC2SRouter>();
		app.AddPacketNotifyListener(packet -> {
			if (packet.GetCmd().equals("LOGIN") && packet.GetAttribUS("ret") == 0) {
				// Records the application's router at the moment the reply arrives, so each new
				// connection shows up as a different object.
				list.add(app.m_router);
			}
		});
		return list;
	}

	private static AlertDialog Dialog(String szMessage) {
		// Waits until the latest dialog shows exactly this message; String.valueOf keeps a null
		// message from throwing.
		Host.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& szMessage.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static JSONArray Reply(String szTag, String szResult) throws Exception {
		JSONArray reply = new JSONArray();
		// A one-element array of tag and result, the shape the response listener reads.
		reply.put(new JSONObject().put("tag", szTag).put("result", szResult));
		return reply;
	}

	/** The account's user packet, as the stand-in holds it. */
	private static CmdPacket Account(String szPhone, String szPwd) {
		// Logs in over REST and keeps the first packet of the reply, which holds the user's ids.
		return Packet(Host.Rest("POST", "user/login", "[{\"username\":\"" + szPhone + "\",\"password\":\"" + szPwd + "\"}]"));
	}

	/** The first packet of a packet-list reply. */
	private static CmdPacket Packet(String szReply) {
		CmdPacket packet = new CmdPacket();
		try {
			// Parses the first element of the JSON array into a CmdPacket; a bad reply fails the
			// test with the reply's text.
			packet.SetString(new JSONArray(szReply).getString(0));
		} catch (Exception e) {
			throw new AssertionError(szReply, e);
		}
		return packet;
	}

	private static boolean HasDepartment(List<ImsDepartmentData> list, String szName) {
		// A linear scan by department name; an empty list gives false.
		for (ImsDepartmentData dept : list) {
			if (szName.equals(dept.m_strDepartmentName)) {
				return true;
			}
		}
		return false;
	}

	private static boolean HasMember(List<ImsUserModel> list, String szPhone) {
		// Matches by username, which holds the phone number; an empty list gives false.
		for (ImsUserModel user : list) {
			if (szPhone.equals(user.m_strUsername)) {
				return true;
			}
		}
		return false;
	}
}
