/*
 * Static wrapper over one private SharedPreferences file, "im_setting". Init must be called with a
 * Context before any getter or setter, because m_pref is null until then. Every Put writes through
 * commit, which blocks until the value is stored.
 */
package cn.im.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 配置文件（SharedPreferences），取值时键不存在返回给定的默认值 **/
public class SetMgr
{
	private final static String PREF_NAME = "im_setting";
	
	private static SharedPreferences m_pref;
	
	public static void Init(Context ctx)
	{
		m_pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public static String GetString(String szKey, String szDefault)
	{
		return m_pref.getString(szKey, szDefault);
	}
	
	public static void PutString(String szKey, String szValue)
	{
		m_pref.edit().putString(szKey, szValue).commit();
	}
	
	public static boolean GetBoolean(String szKey, boolean bDefault)
	{
		return m_pref.getBoolean(szKey, bDefault);
	}
	
	public static void PutBoolean(String szKey, boolean bValue)
	{
		m_pref.edit().putBoolean(szKey, bValue).commit();
	}
	
	public static long GetLong(String szKey, long ulDefault)
	{
		return m_pref.getLong(szKey, ulDefault);
	}
	
	public static void PutLong(String szKey, long ulValue)
	{
		m_pref.edit().putLong(szKey, ulValue).commit();
	}
}
