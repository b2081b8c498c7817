/*
 * Robolectric checks of CMTool's phone and e-mail tests, its time formatting in Unix seconds, and
 * a bitmap's round trip through a file and text.
 */
package cn.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** The checks and formats that the sign-in, chat and profile screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CMToolTest {

	@Test
	public void MobileAndEmailChecks() {
		// Only 11 digits starting with 1 pass; 10 digits, a leading 2 or 12 digits fail.
		assertTrue(CMTool.getIsMobile("13912345678"));
		assertFalse(CMTool.getIsMobile("1391234567"));
		assertFalse(CMTool.getIsMobile("23912345678"));
		assertFalse(CMTool.getIsMobile("139123456789"));
		assertTrue(CMTool.getIsEmail("li.si@mail.example.cn"));
		assertFalse(CMTool.getIsEmail("li.si@mail"));
		assertFalse(CMTool.getIsEmail("li si@mail.cn"));
	}

	@Test
	public void TimesAreUnixSeconds() {
		// The expected text is built in the system time zone to the minute, so getFormatedTime
		// must read 1700000000 as seconds.
		String szExpected = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
				.format(Instant.ofEpochSecond(1700000000L));
		assertEquals(szExpected, CMTool.getFormatedTime(1700000000L));
		long ulNow = CMTool.getUnixTime();
		// The current time is in seconds, allowed to differ by under 5.
		assertTrue(Math.abs(ulNow - System.currentTimeMillis() / 1000) < 5);
	}

	@Test
	public void PictureTextRoundTrip() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		File file = new File(CMTool.PIC_DIR, "round.jpg");
		// The bitmap is saved as a file, the file read back as text, and the text decoded; the
		// 40×30 size must survive.
		CMTool.SaveBmp(bmp, file);
		String szText = CMTool.BitmaptoString(file.getPath());
		Bitmap back = CMTool.ConvertStringToIcon(szText);
		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
	}
}
