/*
 * Static helpers shared across the app: external-storage paths, time formatting, input checks,
 * image scaling and Base64 transport, emotion text replacement, and foreground and traffic
 * queries. The paths are computed once when the class loads and again by InitAppDir, which also
 * creates the folders. InitAppDir therefore needs to run before anything is written there.
 * BitmaptoString and ConvertStringToIcon are inverses around the downscaled JPEG from
 * GetSmallBitmap.
 */
package cn.im.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CMTool
{
	// 应用目录（SD卡下），InitAppDir 时按当前 SD 卡重新取
	public static String MY_ROOT_DIR = GetRootDir();
	public static String DB_DIR      = MY_ROOT_DIR + "/db";
	public static String PIC_DIR     = MY_ROOT_DIR + "/pic";
	public static String RECORD_DIR  = MY_ROOT_DIR + "/record";
	
	// 图片消息的标记
	private final static String PICTURE_MARK = "/:<bo>";
	
	// 表情代码 <-> 中文名（消息里传代码，列表和通知里显示中文名）
	private final static String[][] EMOTIONS =
	{
		{"/:<wx>", "[微笑]"},
		{"/:<dx>", "[大笑]"},
		{"/:<hx>", "[害羞]"},
		{"/:<ku>", "[哭]"},
		{"/:<fn>", "[发怒]"},
		{"/:<jy>", "[惊讶]"},
		{"/:<zt>", "[赞]"},
		{"/:<ws>", "[握手]"},
	};
	
	/**
	 * These are the bounds GetSmallBitmap samples down toward, as width and height in pixels.
	 */
	private final static int SMALL_WIDTH  = 480;
	private final static int SMALL_HEIGHT = 800;
	
	/**
	 * SimpleDateFormat is not thread-safe, which is why getFormatedTime locks on it. It formats in
	 * the device's time zone.
	 */
	private static SimpleDateFormat m_sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	
	private static String GetRootDir()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/im";
	}
	
	/** 初始化应用目录 **/
	public static void InitAppDir()
	{
		// All four must be reassigned together, since the three subfolders are built from
		// MY_ROOT_DIR.
		MY_ROOT_DIR = GetRootDir();
		DB_DIR      = MY_ROOT_DIR + "/db";
		PIC_DIR     = MY_ROOT_DIR + "/pic";
		RECORD_DIR  = MY_ROOT_DIR + "/record";
		
		String[] szDirs = {MY_ROOT_DIR, DB_DIR, PIC_DIR, RECORD_DIR};
		for (String szDir : szDirs)
		{
			File fileDir = new File(szDir);
			// mkdirs also creates missing parents. Its result is ignored, so a failure shows up
			// only when a file is later written.
			if (!fileDir.exists())
			{
				fileDir.mkdirs();
			}
		}
	}
	
	/** 网络是否连接 **/
	public static boolean CheckNetwork(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network, for example with every connection off, when info is null.
		return info != null && info.isConnected();
	}
	
	/** 当前 Unix 时间（秒） **/
	public static long getUnixTime()
	{
		return System.currentTimeMillis() / 1000;
	}
	
	/** Unix 时间（秒） -> "yyyy-MM-dd HH:mm" **/
	public static String getFormatedTime(long ulTime)
	{
		synchronized (m_sdfTime)
		{
			// ulTime is a long, so multiplying by 1000 to get milliseconds stays in range.
			return m_sdfTime.format(new Date(ulTime * 1000));
		}
	}
	
	public static int dip2px(Context ctx, float fDip)
	{
		float fScale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 11dp at density 1.5 is 16.5, plus 0.5 gives 17.
		return (int) (fDip * fScale + 0.5f);
	}
	
	/** 手机号：1开头的11位数字 **/
	public static boolean getIsMobile(String szMobile)
	{
		// The pattern needs 11 digits, a first digit 1 and a second digit from 3 to 9. A number
		// whose second digit is 2 fails.
		return szMobile != null && szMobile.matches("^1[3-9]\\d{9}$");
	}
	
	public static boolean getIsEmail(String szEmail)
	{
		return szEmail != null && szEmail.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}
	
	/** 图片文件 -> JPEG -> Base64 -> URL 编码；读不出图片时返回 null **/
	public static String BitmaptoString(String szPath)
	{
		if (szPath == null)
		{
			return null;
		}
		
		Bitmap bitmap = GetSmallBitmap(szPath);
		if (bitmap == null)
		{
			return null;
		}
		
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// The image is recompressed as JPEG at quality 100. NO_WRAP keeps the Base64 on one line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
		String szImage = Base64.encodeToString(bStream.toByteArray(), Base64.NO_WRAP);
		try
		{
			// URL encoding keeps the Base64 characters + / = intact in a form value, where a bare
			// + would be read as a space.
			szImage = URLEncoder.encode(szImage, "UTF-8");
		}
		catch (Exception e)
		{
			// If encoding fails, the Base64 text is returned unencoded.
			e.printStackTrace();
		}
		return szImage;
	}
	
	/** BitmaptoString 的反向：URL 解码 -> Base64 解码 -> 图片；失败返回 null **/
	public static Bitmap ConvertStringToIcon(String szImage)
	{
		try
		{
			// A null or malformed string throws and ends in null.
			byte[] bytes = Base64.decode(URLDecoder.decode(szImage, "UTF-8"), Base64.NO_WRAP);
			// decodeByteArray returns null when the bytes are not an image.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/** 按 480x800 缩小读取图片 **/
	public static Bitmap GetSmallBitmap(String szPath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, only the image size is read and no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(szPath, options);
		
		int nSampleSize = 1;
		// The sample size doubles while half the current size still reaches a bound. A 3000x4000
		// photo goes 1 to 2 to 4 and is decoded at about 750x1000. For an unreadable file the loop
		// never runs, and decodeFile returns null.
		while (options.outWidth / (nSampleSize * 2) >= SMALL_WIDTH
				|| options.outHeight / (nSampleSize * 2) >= SMALL_HEIGHT)
		{
			nSampleSize *= 2;
		}
		
		options.inSampleSize = nSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(szPath, options);
	}
	
	/** 图片存为 JPEG 文件 **/
	public static void SaveBmp(Bitmap bmp, File fileBmp)
	{
		try
		{
			OutputStream out = new FileOutputStream(fileBmp);
			// Saved at quality 100. Failures are only printed.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void CopyFile(String szSrcPath, String szDstPath)
	{
		try
		{
			// The bytes are copied in 2 KB chunks. On failure, the exception is only printed.
			InputStream is = new FileInputStream(szSrcPath);
			OutputStream os = new FileOutputStream(szDstPath);
			byte[] buffer = new byte[2 * 1024];
			int count = 0;
			while ((count = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, count);
			}
			os.flush();
			os.close();
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** 文件大小显示，例如 512B、1.5KB、2.3MB **/
	public static String getFileSize(long ulSize)
	{
		// 1023 gives "1023B", 1536 gives "1.5KB", and 1024*1024*1024 still fits in an int.
		if (ulSize < 1024)
		{
			return ulSize + "B";
		}
		else if (ulSize < 1024 * 1024)
		{
			return String.format(Locale.US, "%.1fKB", ulSize / 1024.0);
		}
		else if (ulSize < 1024 * 1024 * 1024)
		{
			return String.format(Locale.US, "%.1fMB", ulSize / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.1fGB", ulSize / (1024.0 * 1024 * 1024));
	}
	
	/** 输入的中文表情名 -> 表情代码（发送前） **/
	public static String ChinaToEmotionReplace(String szText)
	{
		if (szText == null)
		{
			return szText;
		}
		for (String[] emotion : EMOTIONS)
		{
			// Each Chinese name is replaced by its code. The names are distinct, so the order of
			// the table does not change the result.
			szText = szText.replace(emotion[1], emotion[0]);
		}
		return szText;
	}
	
	/** 表情代码 -> 中文表情名（列表、通知显示），图片标记显示为 [图片] **/
	public static String EmotionToChianReplace(String szText)
	{
		if (szText == null)
		{
			return szText;
		}
		for (String[] emotion : EMOTIONS)
		{
			szText = szText.replace(emotion[0], emotion[1]);
		}
		// The picture mark is replaced after the emotion codes.
		return szText.replace(PICTURE_MARK, "[图片]");
	}
	
	/** 本应用是否在前台运行 **/
	public static boolean isRunningForeground(Context ctx)
	{
		ActivityManager am = (ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> listProcess = am.getRunningAppProcesses();
		if (listProcess == null)
		{
			return false;
		}
		String szPackage = ctx.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : listProcess)
		{
			// The process is found by a name equal to the package name, and only
			// IMPORTANCE_FOREGROUND counts as running in front.
			if (info.processName.equals(szPackage))
			{
				return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
	
	/** 保存本应用的流量统计（开机以来收发字节数） **/
	public static void SaveTrafficStats(Context ctx)
	{
		int nUid = ctx.getApplicationInfo().uid;
		// TrafficStats counts bytes since boot for the app's uid. It returns
		// TrafficStats.UNSUPPORTED where the device does not track them, and that value is stored
		// as is.
		SetMgr.PutLong("traffic_rx", TrafficStats.getUidRxBytes(nUid));
		SetMgr.PutLong("traffic_tx", TrafficStats.getUidTxBytes(nUid));
	}
}
