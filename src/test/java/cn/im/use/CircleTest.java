package cn.im.use;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import cn.im.Host;
import cn.im.R;
import cn.im.app.TestMyApplication;
import cn.im.contact.control.BigImageViewActivity;
import cn.im.main.MainActivity;

import com.photoselector.ui.PhotoSelectorActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The 应用 tab: its one row 同事圈, browsing the circle, posting text with photos. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {

	@Test
	public void AppTabRowOpensCircle() {
		String szPhone = Host.NewPhone();
		Host.NewCompany(szPhone, "pw1234", "陈一", "应用公司" + szPhone);
		MainActivity main = Host.LoginAs(szPhone, "pw1234");
		Host.Click(main, R.id.layout_app);
		ListView list = (ListView) main.findViewById(R.id.list_app);
		// A new company's 应用 tab holds exactly one row.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("同事圈", ((TextView) row.findViewById(R.id.text_department)).getText().toString());
		shadowOf(list).performItemClick(0);
		ColleagueCircleActivity circle = Host.Follow(ColleagueCircleActivity.class);
		assertEquals("同事圈", Host.Text(circle, R.id.text_title));
	}

	@Test
	public void BrowseCircleOpensPicture() throws Exception {
		String szPhone = Host.NewPhone();
		Host.NewCompany(szPhone, "pw1234", "王二", "浏览公司" + szPhone);
		// ids[0] is the user id and ids[1] the company id; the page URL below uses both.
		long[] ids = Ids(szPhone, "pw1234");
		Host.Rest("POST", "zone/" + ids[0], "{\"content\":\"早上好\",\"photos\":\"\"}");
		byte[] photo = Jpeg(Color.RED);
		// photos carries the JPEG as URL-encoded Base64, since Base64 text can hold + / =. The
		// first post sends an empty string for no photo.
		Host.Rest("POST", "zone/" + ids[0], "{\"content\":\"午饭\",\"photos\":\""
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(photo), "UTF-8") + "\"}");

		ColleagueCircleActivity circle = OpenCircle(szPhone, "pw1234");
		WebView web = (WebView) circle.findViewById(R.id.webview);
		String szUrl = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:8080/WZone/zone.html?departmentid=" + ids[1] + "=" + ids[0], szUrl);
		// The page is read straight from the URL the WebView was given.
		String szPage = new String(Get(szUrl), StandardCharsets.UTF_8);
		assertTrue(szPage.contains("id=\"id_realname\">王二<"));
		// The later post, 午饭, comes before the earlier 早上好, so the newest posts are listed first.
		assertTrue(szPage.indexOf("午饭") >= 0 && szPage.indexOf("午饭") < szPage.indexOf("早上好"));

		// the page has loaded: the activity fills in my header by script
		shadowOf(web).getWebViewClient().onPageFinished(web, szUrl);
		// Once the page has finished, the activity loads a javascript: URL that points the header
		// img at headericon/<user id>/0.
		assertEquals("javascript:$('.myheader img').attr('src','http://127.0.0.1:8080/WTREST/app/v1/user/headericon/"
				+ ids[0] + "/0');", shadowOf(web).getLastLoadedUrl());

		// tapping a picture of the page
		Matcher link = Pattern.compile("href=\"(zoneimage://[^\"]+)\"").matcher(szPage);
		assertTrue(link.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		BigImageViewActivity big = Host.Follow(BigImageViewActivity.class);
		// The viewer gets the picture as the non-empty imagesource extra, and the tapped link ends
		// with that name.
		String szName = big.getIntent().getStringExtra("imagesource");
		assertTrue(szName.length() > 0 && link.group(1).endsWith(szName));
		// The viewer hides its progress view once loading ends.
		Host.Until(() -> big.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	@Test
	public void PostTextWithThreePhotos() throws Exception {
		String szPhone = Host.NewPhone();
		Host.NewCompany(szPhone, "pw1234", "张三", "发布公司" + szPhone);
		// Four files, one more than a post allows, serve both this test and the rule test.
		Gallery(4);
		ColleagueCircleActivity circle = OpenCircle(szPhone, "pw1234");
		WebView web = (WebView) circle.findViewById(R.id.webview);
		String szUrl = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().onPageFinished(web, szUrl);

		Host.Click(circle, R.id.text_add);
		ShadowActivity.IntentForResult request = Next(circle, SendStateActivity.class);
		SendStateActivity send = Host.Open(SendStateActivity.class, request.intent);
		Host.Type(send, R.id.text_message, "周五团建 & 照片");
		PickPhotos(send, 0, 1, 2);
		// Three picked photos plus the add cell make 4 grid items. PickPhotos relies on that last
		// cell being the add cell.
		assertEquals(4, ((GridView) send.findViewById(R.id.gd)).getAdapter().getCount());
		Host.Click(send, R.id.text_right);
		Host.Toast("上传成功");
		assertTrue(send.isFinishing());
		// A successful post finishes with result code 20, which is routed back to the circle.
		assertEquals(20, shadowOf(send).getResultCode());
		shadowOf(circle).receiveResult(request.intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());

		// the circle loads its page again, which now shows the post with its three pictures
		assertEquals(szUrl, shadowOf(web).getLastLoadedUrl());
		// The circle reloads the same URL, and the page's new post shows the & escaped as &amp;.
		String szPage = new String(Get(szUrl), StandardCharsets.UTF_8);
		assertTrue(szPage.contains("<div class=\"content\">周五团建 &amp; 照片</div>"));
		Matcher link = Pattern.compile("zoneimage://").matcher(szPage);
		int nCount = 0;
		while (link.find()) {
			nCount++;
		}
		assertEquals(3, nCount);
	}

	@Test
	public void PostNeedsTextAndAtMostThreePhotos() throws Exception {
		String szPhone = Host.NewPhone();
		Host.NewCompany(szPhone, "pw1234", "李四", "规则公司" + szPhone);
		Gallery(4);
		ColleagueCircleActivity circle = OpenCircle(szPhone, "pw1234");
		String szUrl = shadowOf((WebView) circle.findViewById(R.id.webview)).getLastLoadedUrl();
		Host.Click(circle, R.id.text_add);
		SendStateActivity send = Host.Open(SendStateActivity.class, Next(circle, SendStateActivity.class).intent);

		// With neither text nor photo the post is refused at once.
		Host.Click(send, R.id.text_right);
		Host.Toast("请输入信息或选择图片");

		Host.Type(send, R.id.text_message, "四张图");
		PickPhotos(send, 0, 1, 2, 3);
		Host.Click(send, R.id.text_right);
		// Four photos are refused even with text, and the screen stays open.
		Host.Toast("不得大于三张图片，请重新选择图片");
		assertFalse(send.isFinishing());
		// No post element on the page shows that nothing reached the server.
		assertFalse(new String(Get(szUrl), StandardCharsets.UTF_8).contains("class=\"post\""));
	}

	/** Logs in, chooses the 应用 tab and taps its row. */
	private static ColleagueCircleActivity OpenCircle(String szPhone, String szPwd) {
		MainActivity main = Host.LoginAs(szPhone, szPwd);
		Host.Click(main, R.id.layout_app);
		shadowOf((ListView) main.findViewById(R.id.list_app)).performItemClick(0);
		return Host.Follow(ColleagueCircleActivity.class);
	}

	/** The user's id and company id as the stand-in holds them. */
	private static long[] Ids(String szPhone, String szPwd) {
		// This login body has no strSsid; only the user id and company id are read from the reply.
		String szReply = Host.Rest("POST", "user/login", "[{\"username\":\"" + szPhone + "\",\"password\":\"" + szPwd + "\"}]");
		return new long[] { Attr(szReply, "userid"), Attr(szReply, "companyid") };
	}

	private static long Attr(String szPacket, String szName) {
		// The optional backslash before each quote lets the pattern match the attr whether its
		// quotes arrive escaped inside a JSON string or plain. A missing attr fails the test.
		Matcher m = Pattern.compile("name=\\\\?\"" + szName + "\\\\?\">(\\d+)<").matcher(szPacket);
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	/** Reads a URL as the WebView / image loader would. */
	private static byte[] Get(String szUrl) throws Exception {
		try (InputStream in = new URL(szUrl).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The add cell → 本地相册 → the selector: tap these gallery images, then 完成. */
	private static void PickPhotos(SendStateActivity send, int... positions) {
		GridView grid = (GridView) send.findViewById(R.id.gd);
		// The last grid position is the add cell. Its dialog offers 本地相册, found by its text.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		Find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				v -> v instanceof TextView && "本地相册".equals(((TextView) v).getText().toString())).performClick();
		ShadowActivity.IntentForResult request = Next(send, PhotoSelectorActivity.class);
		PhotoSelectorActivity selector = Host.Open(PhotoSelectorActivity.class, request.intent);
		View root = selector.getWindow().getDecorView();
		AdapterView<?> photos = (AdapterView<?>) Find(root, v -> v instanceof GridView);
		for (int nPos : positions) {
			// Each position is tapped with that position as its id.
			photos.performItemClick(null, nPos, nPos);
		}
		// The done button is matched by the start of its text, so anything after 完成 does not
		// matter.
		Find(root, v -> v instanceof Button && ((Button) v).getText().toString().startsWith("完成")).performClick();
		assertTrue(selector.isFinishing());
		// The selector's result is routed back to the post screen, which then fills its grid.
		shadowOf(send).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		Host.Advance(0);
	}

	/** The activity that from started for a result. */
	private static ShadowActivity.IntentForResult Next(Activity from, Class<?> cls) {
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		Host.Until(() -> {
			next[0] = shadowOf(from).getNextStartedActivityForResult();
			// Started intents for other classes are taken and dropped. Each one must name a
			// component, since getComponent() is read.
			while (next[0] != null && !cls.getName().equals(next[0].intent.getComponent().getClassName())) {
				next[0] = shadowOf(from).getNextStartedActivityForResult();
			}
			return next[0] != null;
		});
		return next[0];
	}

	/**
	 * Searches depth first in child order and returns the first match, the root itself included,
	 * or null.
	 */
	private static View Find(View view, Predicate<View> cond) {
		if (cond.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = Find(((ViewGroup) view).getChildAt(i), cond);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The device's gallery: n photos on the SD card, listed by MediaStore newest first. */
	private static void Gallery(int n) throws Exception {
		TestMyApplication.Media gallery = new TestMyApplication.Media();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		for (int i = 0; i < n; i++) {
			File file = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
			Files.write(file.toPath(), Jpeg(new Color(40 * i, 90, 200)));
			// Adding at index 0 lists the files newest first; with n 4 the fourth file written is
			// position 0.
			gallery.m_listPath.add(0, file.getAbsolutePath());
		}
		// The list is served as the provider for the MediaStore authority.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
	}

	private static byte[] Jpeg(Color color) throws Exception {
		// Each call draws a 64×48 RGB image in one color; Gallery's colors differ by 40 in red per
		// file.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
