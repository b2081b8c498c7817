/*
 * Covers the 消息 tab and the app's background work: conversation rows and unread counts, offline
 * words, live messages, notifications and reconnects, plus direct checks of IMCImpl and DBMgr.
 * Each test starts from ChatTest.Device, builds a team with ChatTest.NewTeam, whose ids follow the
 * order of the phones, lets peers send with Peer.Say, and logs in the first phone with
 * ChatTest.Login. Rows and Badge turn the list and the tab badge into strings such as "丙|在吗[赞]|2",
 * so the expectations compare plain lists. The rules section calls IMCImpl and DBMgr directly with
 * messages built by Msg.
 */
package cn.im.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.im.Host;
import cn.im.R;
import cn.im.app.IMCImpl;
import cn.im.app.MyApplication;
import cn.im.contact.ChatTest;
import cn.im.contact.ChatTest.Peer;
import cn.im.contact.control.UserChatActivity;
import cn.im.data.ImsUserModel;
import cn.im.message.model.ImsMessage;
import cn.im.message.model.ImsMessageItem;
import cn.im.net.CmdPacket;
import cn.im.util.DBMgr;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 消息 tab and what happens in the background: conversations, offline words, live messages, notices, reconnects. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	/**
	 * The invite row comes first in every list expectation; its badge part is empty because it has
	 * no unread count.
	 */
	private static final String INVITE = "邀请|圈子小太孤单，赶紧去召唤同事|";
	/** A 1×1 PNG, Base64. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	@Before
	public void Start() {
		// Every test starts from the same device setup in ChatTest.
		ChatTest.Device();
	}

	@Test
	public void ConversationsNewestFirstWithUnreadCountsAndDelete() throws Exception {
		String a = Host.NewPhone(), b = Host.NewPhone(), c = Host.NewPhone();
		// ids[0] is a, the user who logs in, while ids[1] and ids[2] are b and c, shown as 乙 and
		// 丙.
		long[] ids = ChatTest.NewTeam(a, b, c);
		new Peer(b).Say(ids[0], "早上好");
		Peer peerC = new Peer(c);
		peerC.Say(ids[0], "开会");
		peerC.Say(ids[0], "在吗/:<zt>");
		MainActivity main = ChatTest.Login(a);
		// 丙 spoke last, so that row is on top; the "/:<zt>" marker is shown as [赞], and the badge
		// 3 is the 2 + 1 unread.
		Host.Until(() -> Rows(main).equals(Arrays.asList(INVITE, "丙|在吗[赞]|2", "乙|早上好|1")));
		Host.Until(() -> "3".equals(Badge(main)));

		// the user turns the phone: Android makes the main screen anew; the counts stay
		MainActivity turned = Host.Turn(main);
		Host.Until(() -> Rows(turned).equals(Arrays.asList(INVITE, "丙|在吗[赞]|2", "乙|早上好|1")));
		// Waits a second after the rotation, so a badge that changed late would be caught.
		long ulEnd = System.currentTimeMillis() + 1000;
		Host.Until(() -> System.currentTimeMillis() > ulEnd);
		assertEquals("3", Badge(turned));
		// only the tab on show takes replies
		assertEquals(1, Host.Listening(MainPageFragment.class));
		assertEquals(1, Host.Listening(MainActivity.class));

		// 乙's row, its head image still loading, is reused for 邀请: the invite icon stays
		Host.Rest("PUT", "user/headerimage/" + ids[1], "{\"headericon\":\"" + URLEncoder.encode(PNG, "utf-8") + "\"}");
		ImageLoader.getInstance().clearMemoryCache();
		ListView list = (ListView) turned.findViewById(R.id.list_message);
		View row = list.getAdapter().getView(2, null, list);
		// Position 2's row, with its image load in flight, is reused for position 0; after a
		// second the invite row must still show the same drawable, so a late image never lands on
		// a reused row.
		ImageView head = (ImageView) list.getAdapter().getView(0, row, list).findViewById(R.id.view_header);
		Drawable icon = head.getDrawable();
		long ulLoad = System.currentTimeMillis() + 1000;
		Host.Until(() -> System.currentTimeMillis() > ulLoad);
		assertSame(icon, head.getDrawable());

		// long press 丙 → 确定
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.Advance(10);
		// Removing 丙's two unread lowers the badge from 3 to 1, and only 乙 stays among the recent
		// users.
		assertEquals(Arrays.asList(INVITE, "乙|早上好|1"), Rows(turned));
		assertEquals("1", Badge(turned));
		List<ImsUserModel> recent = App().GetCacheInstance().GetRecentUser();
		assertEquals(1, recent.size());
		assertEquals(ids[1], recent.get(0).m_ulUserID);
	}

	@Test
	public void OfflineWordsArriveAtLoginAndAreReadInTheChat() throws Exception {
		String a = Host.NewPhone(), b = Host.NewPhone(), c = Host.NewPhone();
		long[] ids = ChatTest.NewTeam(a, b, c);
		Peer peer = new Peer(b);
		peer.Say(ids[0], "第一句");
		peer.Say(ids[0], "第二句");
		new Peer(c).Say(ids[0], "在吗");
		MainActivity main = ChatTest.Login(a);
		// Both offline words from 乙 fold into one row, showing the newest text and a count of 2.
		Host.Until(() -> Rows(main).contains("乙|第二句|2"));
		// a chat opened and left before (the system destroys it)
		ActivityController<UserChatActivity> other = Robolectric.buildActivity(UserChatActivity.class, ChatTest.ChatIntent(ids[2])).setup();
		Host.Until(() -> ChatTest.Texts(other.get()).contains("在吗"));
		other.get().findViewById(R.id.button_back).performClick();
		other.pause().stop().destroy();

		ListView list = (ListView) main.findViewById(R.id.list_message);
		// The click uses a null view and the row's index in the list as it is shown.
		list.performItemClick(null, Rows(main).indexOf("乙|第二句|2"), 0);
		UserChatActivity chat = Host.Follow(UserChatActivity.class);
		Host.Until(() -> ChatTest.Texts(chat).equals(Arrays.asList("第一句", "第二句")));
		// Both words are saved in the local store between a and 乙.
		assertEquals(2, DBMgr.GetImsMsg(ids[0], ids[0], ids[1], 10).size());
		// Reading them clears the server's offline list for a.
		Host.Until(() -> Host.Rest("GET", "leaveword/allLeavewords/" + ids[0], null).equals("[]"));
		// Once the chat has been read, the overall unread count is zero.
		assertEquals(0, App().m_IMCImpl.GetMessageCount());
	}

	@Test
	public void LiveMessageComesFirstWithOneMoreUnread() throws Exception {
		String a = Host.NewPhone(), b = Host.NewPhone(), c = Host.NewPhone();
		long[] ids = ChatTest.NewTeam(a, b, c);
		Peer peerB = new Peer(b), peerC = new Peer(c);
		peerB.Say(ids[0], "早");
		MainActivity main = ChatTest.Login(a);
		Host.Until(() -> Rows(main).contains("乙|早|1"));

		peerC.Say(ids[0], "新消息");
		// The live message from 丙 puts that row on top and raises the badge from 1 to 2.
		Host.Until(() -> Rows(main).contains("丙|新消息|1"));
		assertEquals(ids[2], First().m_ulUserID);
		assertEquals("2", Badge(main));
		assertEquals("新消息", DBMgr.GetLastImsMsg(ids[0], ids[0], ids[2]).m_szMessage);

		peerB.Say(ids[0], "还在吗");
		// 乙 speaks again, so 乙 goes back to the top with 2 unread and the badge becomes 3.
		Host.Until(() -> Rows(main).contains("乙|还在吗|2"));
		assertEquals(ids[1], First().m_ulUserID);
		assertEquals("3", Badge(main));

		// an open chat shows what arrives and keeps it read
		UserChatActivity chat = ChatTest.OpenChat(ids[1]);
		peerB.Say(ids[0], "收到");
		Host.Until(() -> ChatTest.Texts(chat).contains("收到"));
		// With 乙's chat open, the new message is counted as read.
		assertEquals(0, First().m_nMessageCount);
	}

	@Test
	public void NotifyUnlessThatChatIsOpen() throws Exception {
		String a = Host.NewPhone(), b = Host.NewPhone();
		long[] ids = ChatTest.NewTeam(a, b);
		Peer peer = new Peer(b);
		MainActivity main = ChatTest.Login(a);
		// the user leaves the app in the background
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(App().getPackageName(), 1, null);
		// A cached process importance makes the app look as if it is in the background to the
		// ActivityManager shadow.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) App().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		NotificationManager manager = (NotificationManager) App().getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) App().getSystemService(Context.VIBRATOR_SERVICE);

		peer.Say(ids[0], "你好/:<wx>");
		Host.Until(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The ticker puts the sender before the text and shows "/:<wx>" as [微笑].
		assertEquals("乙：你好[微笑]", notification.tickerText.toString());
		assertTrue(shadowOf(vibrator).isVibrating());
		// a group's notification beside it leaves this one's chat
		App().NotifyChat("群", "大家好", "group", 99);

		// a tap on it opens the chat through the main screen
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		manager.cancelAll();
		main.onNewIntent(intent);
		UserChatActivity chat = Host.Follow(UserChatActivity.class);
		assertEquals("乙", Host.Text(chat, R.id.text_username));

		// with that chat open a message only vibrates
		Host.Advance(5000);
		assertFalse(shadowOf(vibrator).isVibrating());
		peer.Say(ids[0], "在吗");
		Host.Until(() -> ChatTest.Texts(chat).contains("在吗"));
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void ReconnectAfterTheConnectionFails() throws Exception {
		String a = Host.NewPhone(), b = Host.NewPhone();
		long[] ids = ChatTest.NewTeam(a, b);
		Peer peer = new Peer(b);
		MainActivity main = ChatTest.Login(a);
		// The counter starts after the first login, so a value of 1 means exactly one new login.
		int[] logins = Logins();
		// the push service hands this install its client id, which the app registers
		Host.Until(() -> ClientID(ids[0]).length() == 32);
		String szClientID = ClientID(ids[0]);
		Host.Rest("POST", "user/clientid/" + ids[0], "[{\"clientid\":\"\"}]");

		// the connection to the IM server breaks
		java.lang.reflect.Field field = App().m_router.getClass().getDeclaredField("m_socket");
		field.setAccessible(true);
		((Socket) field.get(App().m_router)).close();
		Reconnect(main, logins);
		// the login registers it again, the same
		Host.Until(() -> ClientID(ids[0]).equals(szClientID));

		peer.Say(ids[0], "重连后");
		// A badge of 1 shows that messages arrive again over the new connection.
		Host.Until(() -> "1".equals(Badge(main)));
	}

	@Test
	public void NetworkReturnReconnects() throws Exception {
		String a = Host.NewPhone();
		ChatTest.NewTeam(a);
		MainActivity main = ChatTest.Login(a);
		int[] logins = Logins();
		// Empties the started-activity queue, so the assertNull below sees only what the broadcast
		// caused.
		while (shadowOf(App()).getNextStartedActivity() != null) {
		}
		ConnectivityManager manager = (ConnectivityManager) App().getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		App().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.Advance(10);
		// Losing the network starts no relogin.
		assertNull(shadowOf(App()).getNextStartedActivity());

		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		App().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// When the network comes back, the app runs the same relogin as after a broken connection.
		Reconnect(main, logins);
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void ConversationOrderAndUnreadCounts() {
		IMCImpl im = App().m_IMCImpl;
		ImsUserModel me = new ImsUserModel();
		// The local user's id is 1, which Items uses to tell which side is the peer.
		me.m_ulUserID = 1;
		im.SetLocalUserModel(me);
		im.AddImsMessageItem(Msg(2, 1, 100, "a"), 0);
		im.AddImsMessageItem(Msg(3, 1, 200, "b"), 0);
		// Peer 3's message is newer (200 against 100), so it comes first; each message from a peer
		// adds 1 unread.
		assertEquals("3:1 2:1", Items(im));
		// my own message moves the conversation up but is not unread
		im.AddImsMessageItem(Msg(1, 2, 300, "c"), 0);
		assertEquals("2:1 3:1", Items(im));
		// a batch of 5 (offline words) adds 5
		im.AddImsMessageItem(Msg(3, 1, 400, "d"), 5);
		// A count of 5 adds 5 to peer 3's 1, giving 6, and the time 400 puts it on top.
		assertEquals("3:6 2:1", Items(im));
		// an older message of a new peer goes below the newer ones
		im.AddImsMessageItem(Msg(4, 1, 50, "e"), 0);
		assertEquals("3:6 2:1 4:1", Items(im));
		// 6 + 1 + 1: the total adds up every conversation's unread count.
		assertEquals(8, im.GetMessageCount());
		// A conversation keeps the latest message, here my own "c" to peer 2.
		assertEquals("c", im.GetFriendMessage(2).m_imsMessage.m_szMessage);
	}

	@Test
	public void PictureAndVoiceMarkerCounts() {
		// type/pictures/voice seconds/resource; "resourceid" wins over "data"
		assertEquals("1/2/0/7", Pop(false, "看/:<bo>和/:<bo>", "image", "resourceid", "7", "data", "9"));
		assertEquals("2/0/4/9", Pop(false, "语音:4", "audio", "data", "9", "audiocount", "4"));
		assertEquals("0/0/0/0", Pop(false, "你好/:<wx>", "text"));
		// history: "语音:N" gives N seconds only when it is all digits; a picture counts once
		assertEquals("2/0/12/0", Pop(true, "语音:12", "audio"));
		// "3秒" is not all digits and the 20-digit value overflows a long, so both give 0 seconds.
		assertEquals("2/0/0/0", Pop(true, "语音:3秒", "audio"));
		assertEquals("2/0/0/0", Pop(true, "语音:99999999999999999999", "audio"));
		assertEquals("1/1/0/5", Pop(true, "x", "image", "resourceid", "5"));

		// stored rows: a voice row is stored as "语音:N" and read back with its seconds and markers
		long ulMe = System.nanoTime();
		ImsMessage voice = Msg(5, ulMe, 10, "录音");
		voice.m_ulAudioCount = 5;
		DBMgr.InsertImsMsg(ulMe, voice);
		// The voice row is stored as "语音:5" in place of its text and read back with 5 seconds.
		assertEquals("语音:5 0/0/5/0", DBMgr.GetLastImsMsg(ulMe, ulMe, 5).m_szMessage + " " + Desc(DBMgr.GetLastImsMsg(ulMe, ulMe, 5)));
		DBMgr.InsertImsMsg(ulMe, Msg(5, ulMe, 11, "/:<bo>/:<bo>"));
		assertEquals("0/2/0/0", Desc(DBMgr.GetLastImsMsg(ulMe, ulMe, 5)));
	}

	@Test
	public void MessageRows() {
		// Three distinct ids: l is the local user, p and q are peers.
		long l = System.nanoTime(), p = l + 1, q = l + 2;
		ImsMessage first = Msg(l, p, 100, "1");
		first.m_szUID = "u1";
		DBMgr.InsertImsMsg(l, first);
		DBMgr.InsertImsMsg(l, Msg(p, l, 101, "it's 2"));
		DBMgr.InsertImsMsg(l, Msg(l, q, 102, "q"));
		DBMgr.InsertImsMsg(l, Msg(p, l, 103, "3"));
		// Saved under local user p, so queries for l never return this row.
		DBMgr.InsertImsMsg(p, Msg(l, p, 104, "p's own copy"));

		// newest first, both directions, only the rows kept for this local user
		assertEquals("3 it's 2 1", Texts(DBMgr.GetImsMsg(l, l, p, 10)));
		assertEquals("it's 2", Texts(DBMgr.GetImsMsg(l, l, p, 1, 1)));
		ImsMessage last = DBMgr.GetLastImsMsg(l, p, l);
		assertEquals(p, last.m_ulFromUserID);
		assertEquals(l, last.m_ulToUserID);
		assertEquals(103, last.m_ulTime);
		// The font face set by Msg comes back unchanged.
		assertEquals("宋体", last.m_szFontFace);

		DBMgr.UpdateImsMsgResourceid("u1", 42);
		assertEquals(42, DBMgr.GetImsMsg(l, l, p, 2, 1).get(0).m_ulResourceID);
		// Only the l–p conversation is cleared; l's chat with q and p's own copy stay.
		DBMgr.ClearImsMsg(l, p);
		assertEquals(0, DBMgr.GetImsMsg(l, l, p, 10).size());
		assertEquals("q", DBMgr.GetLastImsMsg(l, l, q).m_szMessage);
		assertEquals("p's own copy", DBMgr.GetLastImsMsg(p, l, p).m_szMessage);
		// Clears every conversation stored for l, so nothing is left with q.
		DBMgr.ClearAllImsMsg(l);
		assertNull(DBMgr.GetLastImsMsg(l, l, q));
	}

	// ------------------------------------------------------------------ helpers

	private static MyApplication App() {
		return (MyApplication) Host.App();
	}

	/** The rows of the 消息 list as they show: title|text|unread badge. */
	private static List<String> Rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list_message);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds a new row each time, so the text shows the adapter's data
			// and no reused view.
			View row = list.getAdapter().getView(i, null, list);
			TextView count = (TextView) row.findViewById(R.id.text_messages_count);
			rows.add(((TextView) row.findViewById(R.id.text_department)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.text_description)).getText() + "|"
					+ (count.getVisibility() == View.VISIBLE ? count.getText() : ""));
		}
		return rows;
	}

	/** The unread badge on the 消息 tab, "" when hidden. */
	private static String Badge(MainActivity main) {
		// The count view is looked up inside the tab layout, so only the 消息 tab's badge is read.
		TextView badge = (TextView) main.findViewById(R.id.layout_main_page).findViewById(R.id.text_messages_count);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/** The push client id the server holds for this user. */
	private static String ClientID(long ulUserID) {
		// Reads the clientid attribute from the first packet of the user's REST record.
		return ChatTest.Packets(Host.Rest("GET", "user/" + ulUserID, null)).get(0).GetAttrib("clientid");
	}

	/** Counts the IM server's login replies with success from now on. */
	private static int[] Logins() {
		// A one-element array, so the listener lambda can increase it.
		int[] logins = { 0 };
		App().AddPacketNotifyListener(packet -> {
			if (packet.GetCmd().equals("LOGIN") && packet.GetAttribUS("ret") == 0) {
				logins[0]++;
			}
		});
		return logins;
	}

	/** The app asks the main screen to log in again: the dialog shows until the server takes the session. */
	private static void Reconnect(MainActivity main, int[] logins) {
		final Intent[] next = new Intent[1];
		Host.Until(() -> {
			// Drains every started intent and keeps the one whose type extra is "networkerror".
			for (Intent intent; (intent = shadowOf(App()).getNextStartedActivity()) != null;) {
				if ("networkerror".equals(intent.getStringExtra("type"))) {
					next[0] = intent;
				}
			}
			return next[0] != null;
		});
		main.onNewIntent(next[0]);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("网络连接失败，重新登录中...", shadowOf(dialog).getMessage().toString());
		// Waits until the dialog is gone and exactly one login succeeded, so a double relogin
		// would fail.
		Host.Until(() -> !dialog.isShowing() && logins[0] == 1);
	}

	private static ImsMessageItem First() {
		return App().m_IMCImpl.GetImsMessageItemList().get(0);
	}

	private static String Items(IMCImpl im) {
		StringBuilder sb = new StringBuilder();
		for (ImsMessageItem item : im.GetImsMessageItemList()) {
			ImsMessage msg = item.m_imsMessage;
			// The peer is the other side of the message: the recipient when the sender is the
			// local user 1, otherwise the sender.
			sb.append(sb.length() > 0 ? " " : "").append(msg.m_ulFromUserID == 1 ? msg.m_ulToUserID : msg.m_ulFromUserID)
					.append(':').append(item.m_nMessageCount);
		}
		return sb.toString();
	}

	private static String Texts(List<ImsMessage> list) {
		StringBuilder sb = new StringBuilder();
		for (ImsMessage msg : list) {
			sb.append(sb.length() > 0 ? " " : "").append(msg.m_szMessage);
		}
		return sb.toString();
	}

	private static ImsMessage Msg(long ulFrom, long ulTo, long ulTime, String szText) {
		ImsMessage msg = new ImsMessage();
		msg.m_ulFromUserID = ulFrom;
		msg.m_ulToUserID = ulTo;
		msg.m_ulTime = ulTime;
		msg.m_szMessage = szText;
		msg.m_szFontFace = "宋体";
		return msg;
	}

	/** A MESSAGE (or a history row) as the app reads it, as type/pictures/voice seconds/resource. */
	private static String Pop(boolean bHistory, String szText, String szType, String... attribs) {
		CmdPacket packet = new CmdPacket("XNS_IM", "MESSAGE", 2, 1);
		packet.PutAttrib("msg", szText);
		packet.PutAttrib("type", szType);
		for (int i = 0; i < attribs.length; i += 2) {
			// Attributes come in name/value pairs; an odd count would index past the end and
			// throw.
			packet.PutAttrib(attribs[i], attribs[i + 1]);
		}
		ImsMessage msg = new ImsMessage();
		if (bHistory) {
			// The flag picks the history parser or the live-message parser, so the same packet can
			// be checked with both.
			App().m_IMCImpl.PopCmdPakcetToImsHistoryMessage(packet, msg);
		} else {
			App().m_IMCImpl.PopCmdPakcetToImsMessage(packet, msg);
		}
		return Desc(msg);
	}

	private static String Desc(ImsMessage msg) {
		// The format is type/picture count/voice seconds/resource id, the order the expectations
		// in PictureAndVoiceMarkerCounts use.
		return msg.m_nType + "/" + msg.m_ulBmpCount + "/" + msg.m_ulAudioCount + "/" + msg.m_ulResourceID;
	}
}
