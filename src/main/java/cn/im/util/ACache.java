/*
 * Each get call creates a new instance over the same directory, creating the directory if needed.
 * Instances therefore share files and hold nothing but the path. put writes the deadline and the
 * value in one write. getAsString reads the file back, splits it at the first space and checks the
 * deadline. The JSON methods only wrap these string calls.
 */
package cn.im.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 键值缓存：每个键一个文件，放在应用缓存目录的 ACache 下。
 * 文件内容为 "到期时间(毫秒) 值"，过期的值取出时删除并返回 null。
 */
public class ACache
{
	private final static String CACHE_DIR = "ACache";
	
	private File m_fileDir;
	
	private ACache(File fileDir)
	{
		m_fileDir = fileDir;
		if (!m_fileDir.exists())
		{
			m_fileDir.mkdirs();
		}
	}
	
	public static ACache get(Context ctx)
	{
		return new ACache(new File(ctx.getCacheDir(), CACHE_DIR));
	}
	
	/** 保存字符串，nSaveTime 为保存的秒数 **/
	public void put(String szKey, String szValue, int nSaveTime)
	{
		// 1000L keeps the product a long. 3,000,000 seconds is 3,000,000,000 ms, which would not
		// fit in an int.
		long ulDeadline = System.currentTimeMillis() + nSaveTime * 1000L;
		try
		{
			// Any existing file for the key is replaced.
			OutputStream os = new FileOutputStream(GetFile(szKey));
			os.write((ulDeadline + " " + szValue).getBytes("UTF-8"));
			os.flush();
			os.close();
		}
		catch (Exception e)
		{
			// A failed write is only printed, and the caller cannot tell the value was not stored.
			e.printStackTrace();
		}
	}
	
	public void put(String szKey, JSONObject value, int nSaveTime)
	{
		put(szKey, value.toString(), nSaveTime);
	}
	
	/** 取字符串，不存在或已过期返回 null **/
	public String getAsString(String szKey)
	{
		File file = GetFile(szKey);
		if (!file.exists())
		{
			return null;
		}
		
		String szData;
		try
		{
			InputStream is = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2 * 1024];
			int count = 0;
			while ((count = is.read(buffer)) > 0)
			{
				bos.write(buffer, 0, count);
			}
			is.close();
			szData = bos.toString("UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		// The split is at the first space only, so "5000 a b" gives deadline 5000 and value "a b".
		int nPos = szData.indexOf(' ');
		long ulDeadline = Long.parseLong(szData.substring(0, nPos));
		// A deadline equal to the current time still counts as valid.
		if (System.currentTimeMillis() > ulDeadline)
		{
			// Expired files are removed only when they are read. Files never read again stay until
			// clear().
			file.delete();
			return null;
		}
		return szData.substring(nPos + 1);
	}
	
	public JSONObject getAsJSONObject(String szKey)
	{
		String szData = getAsString(szKey);
		if (szData == null)
		{
			return null;
		}
		try
		{
			return new JSONObject(szData);
		}
		catch (Exception e)
		{
			// Text that is not valid JSON returns null, the same as a missing key.
			e.printStackTrace();
			return null;
		}
	}
	
	/** 清空全部缓存 **/
	public void clear()
	{
		File[] files = m_fileDir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				file.delete();
			}
		}
	}
	
	private File GetFile(String szKey)
	{
		// The key is used directly as the file name.
		return new File(m_fileDir, szKey);
	}
}
