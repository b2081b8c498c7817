/*
 * Helpers that drive the app under Robolectric the way a user and a device would. Open builds an
 * activity up to resume, and Follow waits for the app to start a given activity and then opens it.
 * Click and Type act on views by id, and Until spins the main looper while replies from network
 * threads arrive. Rest, NewCompany and NewPhone set up accounts on the in-JVM server over HTTP,
 * and LoginAs chains the screen helpers into a full login.
 */
package cn.im;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.im.app.MyApplication;
import cn.im.config.Cmd;
import cn.im.login.LoginActivity;
import cn.im.main.MainActivity;
import cn.im.net.EMMTC2SRouter;
import cn.im.net.IPacketNotify;
import cn.im.net.RequestInstance;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * What the tests play of the device and the user: the main looper, the clock, taps and typing.
 * The server stand-in runs in the same JVM.
 */
public final class Host {
	private Host() {
	}

	/** Starts the server stand-in once for the whole run. */
	public static void StartServer() {
		imstub.ImServer.Start();
	}

	/** Runs the main looper (network replies arrive from other threads) until cond holds. */
	public static void Until(BooleanSupplier cond) {
		// The limit is 15 s of wall-clock time, because the condition depends on real threads and
		// not on the paused looper clock.
		long ulEnd = System.currentTimeMillis() + 15000;
		while (true) {
			// idle runs every task that is due, so callbacks posted from network threads are
			// handled before cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > ulEnd) {
				fail("condition not reached");
			}
			try {
				// Sleeping gives the other threads time to post before the next round.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets delayed posts of the main looper run. */
	public static void Advance(long ulMillis) {
		// Moves the looper's clock forward and runs tasks due within that time, with no real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ulMillis));
	}

	public static Application App() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as Android would, through onResume. */
	public static <T extends Activity> T Open(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(App(), cls);
		}
		// setup drives the activity through create, start, post-create, resume and visible, and
		// the idle then runs anything those steps posted.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Opens the activity that the app started last (after waiting for it), as Android would. */
	public static <T extends Activity> T Follow(Class<T> cls) {
		final Intent[] next = new Intent[1];
		Until(() -> {
			Intent intent = shadowOf(App()).getNextStartedActivity();
			// Started intents queue up, and ones for other activities are dropped until one names
			// cls, so earlier unrelated starts do not block the match. An intent with no component
			// never matches.
			while (intent != null && !cls.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
				intent = shadowOf(App()).getNextStartedActivity();
			}
			next[0] = intent;
			return intent != null;
		});
		// Opening with the matched intent passes its extras on to the new activity.
		return Open(cls, next[0]);
	}

	public static void Type(Activity activity, int nId, String szText) {
		((TextView) activity.findViewById(nId)).setText(szText);
	}

	public static void Click(Activity activity, int nId) {
		View view = activity.findViewById(nId);
		assertNotNull(view);
		view.performClick();
		// The idle runs whatever the click posted, such as an activity start that Follow then
		// finds.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String Text(Activity activity, int nId) {
		return ((TextView) activity.findViewById(nId)).getText().toString();
	}

	/** The user turns the phone: Android makes the activity anew. Returns the new one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T Turn(T activity) {
		activity.recreate();
		Advance(10);
		// recreate makes a new instance held by the same controller, and the new instance is found
		// by reading the shadow's private controller field.
		return (T) ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).get();
	}

	/** How many of the REST reply listeners are of this class. */
	public static long Listening(Class<?> cls) {
		// Matches with isInstance, so subclasses of cls are counted too.
		return RequestInstance.getInstance().stream().filter(cls::isInstance).count();
	}

	/** Waits for a toast with this text. */
	public static void Toast(String szText) {
		// Polls, because the toast may follow a reply that arrives on another thread.
		Until(() -> szText.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Seeded from the current time so separate runs start from different numbers; the AtomicLong
	 * keeps increments distinct across threads.
	 */
	private static final AtomicLong s_phone = new AtomicLong(System.currentTimeMillis() % 100000000L);

	/** A phone number that no account of this run has. */
	public static String NewPhone() {
		// Always eight digits after 139: a counter of 42 gives "13900000042", and the modulo wraps
		// the counter at 100000000.
		return String.format("139%08d", s_phone.incrementAndGet() % 100000000L);
	}

	/** A call to the stand-in's REST API, as a test sets up its store; returns the reply body. */
	public static String Rest(String szMethod, String szPath, String szBody) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/WTREST/app/v1/" + szPath).openConnection();
			conn.setRequestMethod(szMethod);
			// With no body nothing is written, which suits a GET.
			if (szBody != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(szBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// getInputStream throws on HTTP error statuses, and that ends up as the
			// RuntimeException below.
			try (InputStream in = conn.getInputStream()) {
				in.transferTo(bytes);
			}
			return bytes.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A new company whose creator has this phone and password. */
	public static void NewCompany(String szPhone, String szPwd, String szRealName, String szCompany) {
		StartServer();
		// The real name and company name are URL-encoded before they go into the JSON text; phone
		// and password go in unchanged.
		String szReply = Rest("POST", "company", "[{\"password\":\"" + szPwd + "\",\"realname\":\"" + Enc(szRealName)
				+ "\",\"username\":\"" + szPhone + "\",\"companyName\":\"" + Enc(szCompany) + "\",\"theme\":\"\"}]");
		// Any reply without "ok" fails the test with the reply as its message.
		if (!szReply.contains("ok")) {
			fail(szReply);
		}
	}

	/**
	 * Logs in on the login screen as a user does and returns the main screen that opens, once the IM server has
	 * answered the LOGIN of the app's current connection (a login connects twice; a closed connection delivers nothing).
	 */
	public static MainActivity LoginAs(String szPhone, String szPwd) {
		MyApplication app = (MyApplication) App();
		List<EMMTC2SRouter> answered = new ArrayList<EMMTC2SRouter>();
		// Records which router was current at the moment each successful LOGIN reply arrived.
		IPacketNotify notify = packet -> {
			if (packet.GetCmd().equals("LOGIN") && packet.GetAttribUS("ret") == Cmd.LOGIN_SYSTEM_SUCCESS) {
				answered.add(app.m_router);
			}
		};
		app.AddPacketNotifyListener(notify);
		LoginActivity login = Open(LoginActivity.class, null);
		Type(login, R.id.edit_username, szPhone);
		Type(login, R.id.edit_password, szPwd);
		Click(login, R.id.btn_login);
		MainActivity main = Follow(MainActivity.class);
		// Passes only once the router that is current now has been answered, so a reply on the
		// first of the two connections is not enough if that router has since been replaced.
		Until(() -> answered.contains(app.m_router));
		// Removed so later packets stop adding to a list nothing reads.
		app.RemovePacketNotifyListener(notify);
		return main;
	}

	private static String Enc(String szText) {
		try {
			return URLEncoder.encode(szText, "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
