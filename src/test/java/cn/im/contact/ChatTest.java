/*
 * Drives the chat screen against the running server. Each test builds a two-user company through
 * REST and logs the app in as the first user (ids[0]). A Peer, a raw socket client logged in as
 * the second user (ids[1]), reads what the app sends and sends messages back. Assertions check
 * three places: the chat's list rows through Texts and Row, the app's local store through DBMgr,
 * and the server's copies through REST replies parsed by Packets. Peer.Send returns only after the
 * server's history has grown, so a message is stored before the app's reaction is checked.
 */
package cn.im.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.im.Host;
import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.control.BigImageViewActivity;
import cn.im.contact.control.DepartmentActivity;
import cn.im.contact.control.UserChatActivity;
import cn.im.contact.control.UserInfoActivity;
import cn.im.data.ImsUserModel;
import cn.im.main.MainActivity;
import cn.im.message.model.ImsMessage;
import cn.im.net.CmdPacket;
import cn.im.util.CMTool;
import cn.im.util.DBMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/** Chat with a colleague: open it, send text, pictures and voice, and play and view what arrives. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Every account NewTeam creates uses this password; RestLogin and Login depend on that.
	 */
	public static final String PWD = "abc123";
	/**
	 * Indexed by position in NewTeam: the creator gets NAMES[0] and joiner i gets NAMES[i].
	 * Passing more than three phones runs past the end of the array.
	 */
	public static final String[] NAMES = { "甲", "乙", "丙" };

	/** A fresh device: no HTTP listeners or saved login of earlier runs (statics outlive them), a notification sound. */
	@Before
	public void Start() {
		// Kept separate so other test classes can prepare the same device through the static
		// Device().
		Device();
	}

	public static void Device() {
		Host.StartServer();
		// the device's notification sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.App(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/**
	 * Set by Chat(): index 0 is the app's user and index 1 the peer's.
	 */
	private long[] m_ids;
	private Peer m_peer;

	/** 甲 (the app) and 乙 (the peer) of one company; 甲 opens the chat with 乙. */
	private UserChatActivity Chat() throws Exception {
		// New phone numbers for every test keep accounts apart on a server that outlives single
		// tests.
		String a = Host.NewPhone(), b = Host.NewPhone();
		m_ids = NewTeam(a, b);
		m_peer = new Peer(b);
		Login(a);
		// The screen is opened for ids[1], so messages the app sends go to the peer.
		return OpenChat(m_ids[1]);
	}

	@Test
	public void OpenChatFromProfileAndDepartmentWithHistoryPages() throws Exception {
		String a = Host.NewPhone(), b = Host.NewPhone();
		long[] ids = NewTeam(a, b);
		// Logs in with the same ssid "s"+phone that NewTeam used, to read the company and root
		// department ids.
		CmdPacket admin = RestLogin(a, "s" + a);
		// partentId is spelled as the server expects. members is a map text, index to user id, so
		// "{0:id}" makes ids[1] the only member.
		Host.Rest("POST", "department", "[{\"creator\":" + ids[0] + ",\"partentId\":" + admin.GetAttribUL("companyDepartmentId")
				+ ",\"companyId\":" + admin.GetAttribUL("companyid") + ",\"departmentName\":\"R%26D\",\"members\":\"{0:" + ids[1] + "}\"}]");
		// ids[1] belongs only to this new department, so element 0 of the reply is its id.
		long ulDeptID = Packets(Host.Rest("GET", "department/userdepartments/" + ids[1], null)).get(0).GetAttribUL("departmentid");
		Peer peer = new Peer(b);
		// Say waits for the server's history to grow after each message, so the twelve are stored
		// in order 1 to 12.
		for (int i = 1; i <= 12; i++) {
			peer.Say(ids[0], "第" + i + "条");
		}
		Host.Rest("PUT", "leaveword/" + ids[1], "[{\"userId\":\"" + ids[0] + "\"}]");
		Login(a);

		// 通讯录 → 乙's profile → 发起聊天: the newest page of the history, then the older one on a pull
		UserInfoActivity info = Host.Open(UserInfoActivity.class, Member(new Intent(Host.App(), UserInfoActivity.class), ids[1]));
		Host.Click(info, R.id.layout_user_chat);
		UserChatActivity chat = Host.Follow(UserChatActivity.class);
		assertEquals("乙", Host.Text(chat, R.id.text_username));
		// The first page holds the ten newest of the twelve: messages 12−10+1 = 3 through 12,
		// oldest first.
		Host.Until(() -> Texts(chat).size() == 10);
		assertEquals("第3条", Texts(chat).get(0));
		assertEquals("第12条", Texts(chat).get(9));
		// The pull loads the remaining older page, messages 1 and 2, putting them ahead of the
		// rest for 12 rows.
		Pull(chat);
		Host.Until(() -> Texts(chat).size() == 12);
		assertEquals("第1条", Texts(chat).get(0));

		// the department R&D → search 乙 → chat
		Intent intent = new Intent(Host.App(), DepartmentActivity.class).putExtra("title", "R&D").putExtra("departmentid", ulDeptID);
		DepartmentActivity dept = Host.Open(DepartmentActivity.class, intent);
		Host.Click(dept, R.id.linear_search);
		// The search bar animates before the dialog appears, so the clock is moved and then the
		// dialog is waited for.
		Host.Advance(500);
		Host.Until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_search)).setText("乙");
		ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_policy);
		// Position 0 is the first match; the view argument may be null because only the position
		// is used.
		found.performItemClick(null, 0, 0);
		UserChatActivity chat2 = Host.Follow(UserChatActivity.class);
		assertEquals("乙", Host.Text(chat2, R.id.text_username));
		// A chat opened from the department search loads the same ten-message first page.
		Host.Until(() -> Texts(chat2).size() == 10);
	}

	@Test
	public void SendTextWithEmotion() throws Exception {
		UserChatActivity chat = Chat();
		long[] ids = m_ids;
		Peer peer = m_peer;

		Host.Type(chat, R.id.edit_message, "你好[微笑]");
		Host.Click(chat, R.id.button_send);
		// Next consumes the first MESSAGE packet the peer received; packets of other commands stay
		// queued.
		CmdPacket msg = peer.Next("MESSAGE");
		assertEquals(ids[0], msg.GetFromUID());
		assertEquals("你好/:<wx>", msg.GetAttrib("msg"));
		assertEquals("text", msg.GetAttrib("type"));
		assertEquals("", Host.Text(chat, R.id.edit_message));
		assertEquals("你好[微笑]", Texts(chat).get(0));
		// The local store keeps the coded form; the next screen turns it back into the tag for its
		// history.
		assertEquals("你好/:<wx>", DBMgr.GetLastImsMsg(ids[0], ids[0], ids[1]).m_szMessage);

		// the stored row is the history of the next chat screen
		UserChatActivity again = OpenChat(ids[1]);
		assertEquals("你好[微笑]", Texts(again).get(0));
	}

	@Test
	public void SendPictureAndViewOneLarge() throws Exception {
		UserChatActivity chat = Chat();
		long[] ids = m_ids;
		Peer peer = m_peer;

		// Done before Pick, which taps layout_chat_pic.
		Host.Click(chat, R.id.image_emotions);
		Pick(chat, "photo.jpg");
		CmdPacket msg = peer.Next("MESSAGE");
		assertEquals("image", msg.GetAttrib("type"));
		long ulResourceID = msg.GetAttribUL("resourceid");
		assertTrue(ulResourceID > 0);
		String szPicture = Packets(Host.Rest("GET", "leaveword/getChatPicture?resourceid=" + ulResourceID, null)).get(0).GetAttrib("picture");
		assertTrue(szPicture.length() > 0);

		// a second picture has its own; the first still opens itself large
		Host.Advance(1000);
		Pick(chat, "photo2.jpg");
		assertTrue(peer.Next("MESSAGE").GetAttribUL("resourceid") != ulResourceID);
		// A new screen lists history oldest first, so row 0 is the first picture; tapping it must
		// open that picture's resource.
		Row(OpenChat(ids[1]), 0).findViewById(R.id.layout_chatform).performClick();
		assertEquals(ulResourceID, Host.Follow(BigImageViewActivity.class).getIntent().getLongExtra("resourceid", 0));

		// 乙 sends it back: the chat fetches and shows it, a tap shows it large
		peer.Send(ids[0], "/:<bo>", "image", ulResourceID, 0);
		// Three rows: the two pictures sent plus the one received.
		Host.Until(() -> Texts(chat).size() == 3);
		ImsMessage got = DBMgr.GetLastImsMsg(ids[0], ids[0], ids[1]);
		assertEquals(ulResourceID, got.m_ulResourceID);
		View row = Row(chat, 2);
		File small = new File(CMTool.PIC_DIR, ids[1] + "-" + ids[0] + "-" + got.m_ulTime + "-0.jpg");
		Host.Until(small::exists);
		assertTrue(((ImageView) row.findViewById(R.id.image_chat)).getDrawable() instanceof BitmapDrawable);
		// fetched again, into a row that is reused for the first picture meanwhile: it keeps the first
		Settle();
		assertTrue(small.delete());
		ListView listView = (ListView) chat.findViewById(R.id.list_chat);
		// A fresh view for row 2 starts a new fetch; rebinding that view to row 0 straight away
		// means the fetch's reply arrives at a view that now shows the first picture.
		View reused = Row(chat, 2);
		listView.getAdapter().getView(0, reused, listView);
		ImageView image = (ImageView) reused.findViewById(R.id.image_chat);
		Drawable own = image.getDrawable();
		Host.Until(small::exists);
		Settle();
		// The late reply for row 2 must leave the drawable bound for row 0 untouched.
		assertSame(own, image.getDrawable());
		row.findViewById(R.id.layout_chatform).performClick();
		BigImageViewActivity big = Host.Follow(BigImageViewActivity.class);
		Host.Until(() -> new File(CMTool.PIC_DIR, ids[1] + "-" + ids[0] + "-" + got.m_ulTime + "-0big.jpg").exists());
		assertTrue(((ImageView) big.findViewById(R.id.div_main)).getDrawable() instanceof BitmapDrawable);
		// The progress view is hidden once the large picture is shown.
		assertEquals(View.GONE, big.findViewById(R.id.progress).getVisibility());
	}

	/** A chat screen opened without its colleague takes no messages. */
	@Test
	public void ChatWithoutColleague() throws Exception {
		UserChatActivity chat = Chat();
		// A null intent carries no colleague model, so this screen shows the failure toast.
		Host.Open(UserChatActivity.class, null);
		Host.Toast("获取联系人信息失败");
		m_peer.Say(m_ids[0], "在吗");
		// The peer's message still ends up in the first chat, which shows it as its one row.
		Host.Until(() -> Texts(chat).size() == 1);
	}

	@Test
	public void SendAndPlayVoice() throws Exception {
		UserChatActivity chat = Chat();
		long[] ids = m_ids;
		Peer peer = m_peer;

		// Switches to voice input, which Record uses through btn_record.
		Host.Click(chat, R.id.image_voice);
		Record(chat, "#!AMR\nvoice");
		CmdPacket msg = peer.Next("MESSAGE");
		assertEquals("audio", msg.GetAttrib("type"));
		assertEquals(3, msg.GetAttribUL("audiocount"));
		assertEquals("语音:3", msg.GetAttrib("msg"));
		// The server's voice resource holds exactly the bytes Record wrote, Base64-encoded.
		String szVoice = Packets(Host.Rest("GET", "leaveword/getChatVoice?resourceid=" + msg.GetAttribUL("resourceid"), null)).get(0).GetAttrib("voice");
		assertEquals("#!AMR\nvoice", new String(Base64.getDecoder().decode(szVoice), UTF_8));
		// A voice row shows its duration count followed by a double quote.
		assertEquals("3\"", Texts(chat).get(0));

		// a second voice has its own clip
		Host.Advance(1000);
		Record(chat, "#!AMR\nsecond");
		long ulSecond = peer.Next("MESSAGE").GetAttribUL("resourceid");
		// Rows come newest first: index 0 holds the second clip and index 1 the first.
		List<ImsMessage> rows = DBMgr.GetImsMsg(ids[0], ids[0], ids[1], 10);
		assertEquals(ulSecond, rows.get(0).m_ulResourceID);
		assertEquals(msg.GetAttribUL("resourceid"), rows.get(1).m_ulResourceID);

		// 乙 answers with 2 s of voice; a tap on it plays it
		String szData = URLEncoder.encode(Base64.getEncoder().encodeToString("answer".getBytes(UTF_8)), "utf-8");
		long ulResourceID = Packets(Host.Rest("PUT", "leaveword/uploadChatData", "[{\"chatImageData\":\"" + szData
				+ "\",\"keyId\":\"k\",\"voicetime\":\"2\"}]")).get(0).GetAttribUL("resourceid");
		peer.Send(ids[0], "语音:2", "audio", ulResourceID, 2);
		Host.Until(() -> Texts(chat).size() == 3);
		assertEquals("2\"", Texts(chat).get(2));
		ImsMessage got = DBMgr.GetLastImsMsg(ids[0], ids[0], ids[1]);
		// Received clips are stored as sender-receiver-time.amr under RECORD_DIR.
		File file = new File(CMTool.RECORD_DIR, ids[1] + "-" + ids[0] + "-" + got.m_ulTime + ".amr");
		// Registered before the tap so the shadow player knows this file as a 2000 ms clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		View row = Row(chat, 2);
		row.findViewById(R.id.layout_chatform).performClick();
		Host.Until(file::exists);
		assertEquals("answer", new String(Files.readAllBytes(file.toPath()), UTF_8));
		ImageView mark = (ImageView) row.findViewById(R.id.image_voice);
		// The row's mark switches to the playing frame once playback starts.
		Host.Until(() -> shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.chatfrom_voice_playing_f1);
	}

	// ------------------------------------------------------------------ what the tests share

	/** Texts of the chat's rows, oldest first, as the rows show them. */
	public static List<String> Texts(UserChatActivity chat) {
		List<String> list = new ArrayList<String>();
		// Each index gets a freshly bound row from Row, so the text read is what the adapter
		// produces now.
		for (int i = 0; i < ((ListView) chat.findViewById(R.id.list_chat)).getAdapter().getCount(); i++) {
			list.add(((TextView) Row(chat, i).findViewById(R.id.text_message)).getText().toString());
		}
		return list;
	}

	/** The view the chat draws for row i. */
	public static View Row(UserChatActivity chat, int i) {
		ListView listView = (ListView) chat.findViewById(R.id.list_chat);
		// With no view to reuse, each call inflates and binds a new row view. Binding can start a
		// load, which the picture test relies on.
		return listView.getAdapter().getView(i, null, listView);
	}

	/** The gallery hands back a new photo on the SD card. */
	private static void Pick(UserChatActivity chat, String szName) throws Exception {
		File photo = new File(CMTool.MY_ROOT_DIR, szName);
		// The file holds only the bytes of its own name.
		Files.write(photo.toPath(), szName.getBytes(UTF_8));
		chat.findViewById(R.id.layout_chat_pic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** Holds 按住说话 for 3 s; the microphone leaves its recording where the recorder writes. */
	private static void Record(UserChatActivity chat, String szVoice) throws Exception {
		View record = chat.findViewById(R.id.btn_record);
		// Down at time 0 and up at 2500. The recording file is written while the finger is still
		// down, so it exists when the release ends the recording.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Files.write(new File(CMTool.RECORD_DIR, "temp.amr").toPath(), szVoice.getBytes(UTF_8));
		Host.Advance(2500);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Lets the replies still on their way arrive. */
	private static void Settle() {
		// Wall-clock time, not the scheduler's, so background threads get about 300 ms to deliver
		// replies.
		long ulEnd = System.currentTimeMillis() + 300;
		Host.Until(() -> System.currentTimeMillis() > ulEnd);
	}

	/** The user drags the chat down to its first row and lets go. */
	private static void Pull(UserChatActivity chat) throws Exception {
		ListView listView = (ListView) chat.findViewById(R.id.list_chat);
		listView.setSelection(0);
		Host.Advance(100);
		assertEquals(0, listView.getFirstVisiblePosition());
		// Reads the list's scroll listener directly, so the idle state at the top can be reported
		// to it and trigger the older page.
		java.lang.reflect.Field field = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		((android.widget.AbsListView.OnScrollListener) field.get(listView)).onScrollStateChanged(listView,
				android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.Advance(10);
	}

	/** Opens the chat with a colleague as the contact screens do. */
	public static UserChatActivity OpenChat(long ulUserID) {
		return Host.Open(UserChatActivity.class, ChatIntent(ulUserID));
	}

	public static Intent ChatIntent(long ulUserID) {
		return Member(new Intent(Host.App(), UserChatActivity.class), ulUserID);
	}

	/** The intent with the colleague's model from the member cache. */
	private static Intent Member(Intent intent, long ulUserID) {
		MyApplication app = (MyApplication) Host.App();
		// The model is taken from the app's member cache, so the colleague must already be in it,
		// as after Login.
		return intent.putExtra(ImsUserModel.PAR_KEY, (android.os.Parcelable) app.GetCacheInstance().getUserModelByID(ulUserID,
				app.GetCacheInstance().GetAllMember()));
	}

	/** Logs in on the login screen with the test password; the IM server has taken the session when it returns. */
	public static MainActivity Login(String szPhone) {
		return Host.LoginAs(szPhone, PWD);
	}

	/** A company whose creator has the first phone; the others join it. Returns the user ids. */
	public static long[] NewTeam(String... phones) throws Exception {
		// Creates the company with the first phone as creator.
		Host.NewCompany(phones[0], PWD, NAMES[0], "公司" + phones[0]);
		// Logs the creator in with ssid "s"+phone to read the company and user ids; other helpers
		// reuse that ssid form.
		CmdPacket admin = RestLogin(phones[0], "s" + phones[0]);
		long ulCompanyID = admin.GetAttribUL("companyid");
		long[] ids = new long[phones.length];
		ids[0] = admin.GetAttribUL("userid");
		for (int i = 1; i < phones.length; i++) {
			// Each joiner applies to the company.
			Host.Rest("POST", "userjoin", "[{\"password\":\"" + PWD + "\",\"realname\":\"" + URLEncoder.encode(NAMES[i], "utf-8")
					+ "\",\"phone\":\"" + phones[i] + "\",\"companyid\":\"" + ulCompanyID + "\"}]");
			// Scans up to 100 applications and approves (state 1) each still-pending (state 0) one
			// from this joiner's mobile.
			for (CmdPacket join : Packets(Host.Rest("GET", "userjoin/joinList?companyid=" + ulCompanyID + "&rowcount=100", null))) {
				if (join.GetAttrib("mobile").equals(phones[i]) && join.GetAttribUL("state") == 0) {
					Host.Rest("PUT", "userjoin", "[{\"userid\":\"" + ids[0] + "\",\"state\":\"1\",\"joinid\":\"" + join.GetAttribUL("joinid") + "\"}]");
				}
			}
			// A login after approval gives the joiner's user id.
			ids[i] = RestLogin(phones[i], "s" + phones[i]).GetAttribUL("userid");
		}
		return ids;
	}

	public static CmdPacket RestLogin(String szPhone, String szSsid) {
		return Packets(Host.Rest("POST", "user/login", "[{\"strSsid\":\"" + szSsid + "\",\"password\":\"" + PWD
				+ "\",\"username\":\"" + szPhone + "\"}]")).get(0);
	}

	public static List<CmdPacket> Packets(String szReply) {
		List<CmdPacket> list = new ArrayList<CmdPacket>();
		try {
			// A reply is a JSON array of packet strings. A parse failure is rethrown with the
			// reply as its message, so the trace shows what the server sent.
			JSONArray array = new JSONArray(szReply);
			for (int i = 0; i < array.length(); i++) {
				CmdPacket packet = new CmdPacket();
				packet.SetString(array.getString(i));
				list.add(packet);
			}
		} catch (Exception e) {
			throw new RuntimeException(szReply, e);
		}
		return list;
	}

	/** The other user: a plain IM client on the C2S connection. */
	public static final class Peer {
		public final long m_ulUserID;
		private final DataOutputStream m_out;
		private final List<CmdPacket> m_listIn = new ArrayList<CmdPacket>();

		public Peer(String szPhone) throws Exception {
			String szSsid = UUID.randomUUID().toString().replace("-", "");
			m_ulUserID = RestLogin(szPhone, szSsid).GetAttribUL("userid");
			// Frames in both directions are a 4-byte big-endian length (readInt) followed by that
			// many UTF-8 bytes.
			Socket socket = new Socket("127.0.0.1", 5882);
			m_out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread(() -> {
				try {
					while (true) {
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						synchronized (m_listIn) {
							// The frame is quoted into a one-element array so Packets can parse
							// it.
							m_listIn.add(Packets("[" + JSONObject.quote(new String(data, UTF_8)) + "]").get(0));
						}
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			CmdPacket login = new CmdPacket("XNS_IM", "LOGIN", 0, 0);
			login.PutAttrib("ssid", szSsid);
			Write(login);
			// The first LOGIN packet is discarded; the second must carry ret 0.
			Next("LOGIN");
			assertEquals(0, Next("LOGIN").GetAttribUS("ret"));
		}

		/** Waits for the next packet of this command. */
		public CmdPacket Next(String szCmd) {
			// A one-element array lets the lambda hand the match out.
			final CmdPacket[] found = new CmdPacket[1];
			Host.Until(() -> {
				synchronized (m_listIn) {
					m_listIn.stream().filter(p -> p.GetCmd().equals(szCmd)).findFirst().ifPresent(p -> found[0] = p);
					// While nothing matches, found[0] is null and the list holds no null, so
					// remove returns false and the wait goes on. A match is removed, so each call
					// consumes one packet.
					return m_listIn.remove(found[0]);
				}
			});
			return found[0];
		}

		/** Sends a text and waits until the server holds it. */
		public void Say(long ulToUID, String szText) throws Exception {
			Send(ulToUID, szText, "text", 0, 0);
		}

		public void Send(long ulToUID, String szText, String szType, long ulData, long ulAudioCount) throws Exception {
			int nBefore = History(ulToUID);
			CmdPacket packet = new CmdPacket("XNS_IM", "MESSAGE", m_ulUserID, ulToUID);
			packet.PutAttrib("msg", szText);
			packet.PutAttrib("type", szType);
			// Text messages send 0 and so carry no data attribute.
			if (ulData != 0) {
				packet.PutAttribUL("data", ulData);
			}
			packet.PutAttribUL("audiocount", ulAudioCount);
			Write(packet);
			Host.Until(() -> History(ulToUID) > nBefore);
		}

		private int History(long ulOther) {
			return Packets(Host.Rest("GET", "leaveword/history/" + ulOther + "?userId=" + m_ulUserID + "&rowcount=1000", null)).size();
		}

		private void Write(CmdPacket packet) throws Exception {
			// The same length-prefixed framing the reader thread expects.
			byte[] data = packet.toString().getBytes(UTF_8);
			m_out.writeInt(data.length);
			m_out.write(data);
			m_out.flush();
		}
	}
}
