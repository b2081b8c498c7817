/*
 * Drives the 我 tab as the creator of a newly made company: reading the profile, editing its text
 * fields, setting gender and region, replacing the avatar through the camera and crop screens, and
 * listing departments. MeTab creates the company and logs in, and Profile opens the profile screen
 * and waits for it to load. Info and Get read back what the server stores, so each edit is checked
 * both on the server and on a freshly opened screen. Several tests rotate a screen with Host.Turn
 * and then check that only one instance of that class still receives replies.
 */
package cn.im.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.im.Host;
import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.control.DepartmentActivity;
import cn.im.data.ImsUserModel;
import cn.im.dealhead.CropImageActivity;
import cn.im.main.MainActivity;
import cn.im.personal.control.MyDepartmentActivity;
import cn.im.personal.control.PersonInfoActivity;
import cn.im.personal.control.SetGenderActivity;
import cn.im.personal.control.SetRegionActivity;
import cn.im.personal.control.SetTextActivity;
import cn.im.util.DBMgr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;

/** The 我 tab: my profile, its fields, gender and region, the avatar and my departments. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

	@Test
	public void ProfileShowsWhatTheServerHolds() {
		MainActivity main = MeTab("李雷");
		assertEquals("李雷", Host.Text(main, R.id.text_name));
		assertTrue(Host.Text(main, R.id.text_company).startsWith("我的公司"));
		long ulUserID = UserID();
		// The profile is changed on the server after login, so the screen opened next must fetch
		// it rather than show values from login; gender 1 must read as 女.
		Host.Rest("PUT", "user/" + ulUserID, "[{\"gender\":\"1\",\"theme\":\"天天向上\",\"province\":\"广东省\",\"city\":\"深圳市\","
				+ "\"region\":\"南山区\",\"address\":\"科技园1号\"}]");
		PersonInfoActivity info = Host.Turn(Profile(main));
		// only the new screen takes replies
		assertEquals(1, Host.Listening(PersonInfoActivity.class));
		// The gender text stays empty until the profile reply arrives.
		Host.Until(() -> Host.Text(info, R.id.set_gender_text).length() > 0);
		assertEquals("女", Host.Text(info, R.id.set_gender_text));
		assertEquals("天天向上", Host.Text(info, R.id.set_theme_text));
		// Province, city and district are shown joined with no separator.
		assertEquals("广东省深圳市南山区", Host.Text(info, R.id.set_location_text));
		assertEquals("科技园1号", Host.Text(info, R.id.set_address_text));
		assertEquals(Me().m_strMobile, Host.Text(info, R.id.set_mobile_text));
		assertEquals("李雷", Host.Text(info, R.id.set_realname_text));
	}

	@Test
	public void EditNameSignaturePhoneAddress() {
		MainActivity main = MeTab("韩梅梅");
		PersonInfoActivity info = Profile(main);
		SetTextActivity set = Edit(info, R.id.userset_realname_layout);
		// An empty name must be refused with a toast, and the edit screen must stay open.
		Host.Type(set, R.id.set_editText, "");
		Host.Click(set, R.id.text_right);
		Host.Toast("姓名不能为空");
		assertTrue(!set.isFinishing());
		Save(set, "韩梅");
		Save(Edit(info, R.id.userset_singnature_layout), "好好学习");
		Save(Edit(info, R.id.userset_mobile_layout), "13800001111");
		Save(Edit(info, R.id.userset_address_layout), "人民路2号");
		// Saves reach the server asynchronously, so the test waits for the last one before reading
		// the rest.
		Host.Until(() -> Info().contains("人民路2号"));
		String szInfo = Info();
		// Values are checked as element text in the raw reply, between > and <.
		assertTrue(szInfo, szInfo.contains(">韩梅<") && szInfo.contains(">好好学习<") && szInfo.contains(">13800001111<"));

		// A freshly opened profile must show the saved values too, not only the server.
		info = Profile(main);
		assertEquals("韩梅", Host.Text(info, R.id.set_realname_text));
		assertEquals("好好学习", Host.Text(info, R.id.set_theme_text));
		assertEquals("13800001111", Host.Text(info, R.id.set_mobile_text));
		assertEquals("人民路2号", Host.Text(info, R.id.set_address_text));
	}

	@Test
	public void SetGenderAndRegion() {
		MainActivity main = MeTab("王五");
		PersonInfoActivity info = Profile(main);
		// A new account shows 男.
		assertEquals("男", Host.Text(info, R.id.set_gender_text));
		Host.Click(info, R.id.userset_gender_layout);
		SetGenderActivity gender = Host.Follow(SetGenderActivity.class);
		Host.Click(gender, R.id.userset_female_layout);
		// Choosing a gender closes its screen at once, with no confirm step.
		assertTrue(gender.isFinishing());

		Host.Click(info, R.id.userset_location_layout);
		SetRegionActivity region = Host.Follow(SetRegionActivity.class);
		Host.Click(region, R.id.text_right);
		// Saving with no region chosen is refused with a prompt.
		Host.Toast("请选选择您的所在地");
		Pick(region, R.id.layout_province, "浙江省");
		Pick(region, R.id.layout_city, "宁波市");
		Pick(region, R.id.layout_district, "北仑区");
		assertEquals("浙江省宁波市北仑区", Host.Text(region, R.id.text_province) + Host.Text(region, R.id.text_city)
				+ Host.Text(region, R.id.text_district));
		Host.Click(region, R.id.text_right);
		assertTrue(region.isFinishing());
		// Both the district and the gender reach the server; female is stored as gender 1.
		Host.Until(() -> Info().contains(">北仑区<") && Info().contains("<attr name=\"gender\">1<"));

		info = Profile(main);
		assertEquals("女", Host.Text(info, R.id.set_gender_text));
		assertEquals("浙江省宁波市北仑区", Host.Text(info, R.id.set_location_text));
	}

	@Test
	public void ChangeAvatarWithTheCamera() throws Exception {
		MainActivity main = MeTab("赵六");
		PersonInfoActivity info = Profile(main);
		Host.Click(info, R.id.userset_headview_layout);
		// The avatar row opens a dialog; ClickText finds the camera choice by its label in the
		// dialog's view tree.
		ClickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相机拍照");
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where it was asked to
		Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// A solid-colour 640×480 PNG is written to the output Uri the app supplied, so the crop
		// step has a real image.
		photo.eraseColor(0xff3366cc);
		try (OutputStream out = Host.App().getContentResolver().openOutputStream(uri)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returning RESULT_OK makes the profile screen start the crop screen on that photo.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);

		Intent cropIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		CropImageActivity crop = Host.Open(CropImageActivity.class, cropIntent);
		Host.Click(crop, R.id.text_right);
		// The crop screen's code and intent go back as a normal return would deliver them, which
		// triggers the upload.
		shadowOf(info).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		Host.Toast("上传成功");

		// The edit time recorded locally after upload must equal editheadtime on the server, and
		// it forms part of the avatar's URL.
		long ulEdit = Me().m_ulEdittime;
		assertTrue(ulEdit > 0);
		assertTrue(Info().contains("<attr name=\"editheadtime\">" + ulEdit + "<"));
		byte[] head = Get("user/headericon/" + UserID() + "/" + ulEdit);
		Bitmap bmpHead = BitmapFactory.decodeByteArray(head, 0, head.length);
		// The stored head is 200×200 although the photo was 640×480, so cropping and scaling
		// happen before upload.
		assertEquals(200, bmpHead.getWidth());
		assertEquals(200, bmpHead.getHeight());

		// back on the tab, 120 makes it show the new head image
		Host.Click(info, R.id.text_back);
		assertEquals(120, shadowOf(info).getResultCode());
		Intent profile = new Intent(main, PersonInfoActivity.class);
		// Handing 120 to the main screen makes it reload the avatar; the image loader's current
		// URI for the head view must then name the new edit time.
		shadowOf(main).receiveResult(profile, 120, null);
		String szUri = com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.getLoadingUriForView((android.widget.ImageView) main.findViewById(R.id.image_head));
		assertTrue(szUri, szUri.contains("user/headericon/" + UserID() + "/" + ulEdit));
	}

	@Test
	public void MyDepartmentsListed() {
		MainActivity main = MeTab("孙七");
		ImsUserModel me = Me();
		// A department is created under my company department with me as its only member, so the
		// list must show exactly one entry.
		Host.Rest("POST", "department", "[{\"creator\":\"" + me.m_ulUserID + "\",\"partentId\":\"" + me.m_ulCompanyDepartmentId
				+ "\",\"companyId\":\"" + me.m_ulCompanyID + "\",\"departmentName\":\"研发部\",\"members\":\"{0:" + me.m_ulUserID + "}\"}]");
		Host.Click(main, R.id.layout_my_department);
		// The screen is turned right after opening, so the rotated instance alone must listen and
		// still load the list.
		MyDepartmentActivity dept = Host.Turn(Host.Follow(MyDepartmentActivity.class));
		assertEquals(1, Host.Listening(MyDepartmentActivity.class));
		ListView list = (ListView) dept.findViewById(R.id.list_department);
		Host.Until(() -> list.getAdapter().getCount() == 1);
		// Tapping position 0 must open the department screen titled with that department's name.
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(dept).getNextStartedActivity();
		assertEquals(DepartmentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("研发部", intent.getStringExtra("title"));
	}

	// ------------------------------------------------------------------ helpers

	/** A new company's creator logged in, on the 我 tab. */
	static MainActivity MeTab(String szName) {
		// Each call makes a new phone, company and login, so tests share no account; the password
		// here is abc123.
		String szPhone = Host.NewPhone();
		Host.NewCompany(szPhone, "abc123", szName, "我的公司" + szPhone);
		MainActivity main = Host.LoginAs(szPhone, "abc123");
		Host.Click(main, R.id.layout_my);
		return main;
	}

	static ImsUserModel Me() {
		// The cached model the app keeps for the logged-in user.
		return ((MyApplication) Host.App()).GetCacheInstance().getImsUserModel();
	}

	static long UserID() {
		// The id comes from the IM implementation's local model, a different holder from Me's
		// cache.
		return ((MyApplication) Host.App()).m_IMCImpl.GetLocalUserModel().m_ulUserID;
	}

	/** What the stand-in holds for me (FETCH_USER_INFO). */
	static String Info() {
		try {
			// The reply is a JSON array whose first string is the user info packet text.
			return new JSONArray(Host.Rest("GET", "user/" + UserID(), null)).getString(0);
		} catch (Exception e) {
			// Checked JSON errors become unchecked, so Info can be called inside the lambdas
			// passed to Host.Until.
			throw new RuntimeException(e);
		}
	}

	private static PersonInfoActivity Profile(MainActivity main) {
		Host.Click(main, R.id.layout_person_info);
		PersonInfoActivity info = Host.Follow(PersonInfoActivity.class);
		// Waits for the profile reply, since the gender text is filled only then.
		Host.Until(() -> Host.Text(info, R.id.set_gender_text).length() > 0);
		return info;
	}

	private static SetTextActivity Edit(Activity info, int nRow) {
		Host.Click(info, nRow);
		return Host.Follow(SetTextActivity.class);
	}

	private static void Save(SetTextActivity set, String szText) {
		Host.Type(set, R.id.set_editText, szText);
		Host.Click(set, R.id.text_right);
		// Saving must close the edit screen; a refused value leaves it open.
		assertTrue(set.isFinishing());
	}

	/** Opens a region popup and taps the row with this name. */
	private static void Pick(SetRegionActivity region, int nLayout, String szName) {
		Host.Click(region, nLayout);
		ListView list = null;
		// The popup lives in its own window, so every window the window manager holds is searched;
		// the last shown options list wins.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(region.getWindowManager())).getViews()) {
			View found = view.findViewById(R.id.list_options);
			if (found != null && found.isShown()) {
				list = (ListView) found;
			}
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared with the name as the adapter's item objects.
			if (szName.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				// Advance(0) runs tasks already due so the pick takes effect before the next step.
				Host.Advance(0);
				return;
			}
		}
		throw new AssertionError(szName + " not offered");
	}

	static void ClickText(View view, String szText) {
		// Searches depth first and clicks every TextView with this exact text; return only ends
		// the current branch, so siblings are still visited.
		if (view instanceof TextView && szText.equals(((TextView) view).getText().toString())) {
			view.performClick();
			Host.Advance(0);
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ClickText(((ViewGroup) view).getChildAt(i), szText);
			}
		}
	}

	static byte[] Get(String szPath) throws Exception {
		// Reads raw bytes from the REST server on the local port; the avatar image is binary,
		// which the text helpers cannot carry.
		try (InputStream in = new URL("http://127.0.0.1:8080/WTREST/app/v1/" + szPath).openStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toByteArray();
		}
	}
}
