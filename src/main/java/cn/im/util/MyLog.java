/*
 * Sends tagged messages to Android's log at the chosen level and also appends each one,
 * time-stamped, to a text file under CMTool.MY_ROOT_DIR. The five public level methods all funnel
 * into doLog, which checks the two static switches. writeLogtoFile keeps one lazily opened file
 * and writer pair shared by every call.
 */
package cn.im.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyLog
{
	private static Boolean SWITCH_LOG           = true;
	private static Boolean SWITCH_WRITE_TO_FILE = true;
	
	private static String LOG_FILE_NAME = "log.txt";
	
	private static File       m_fileLog     = null;
	private static FileWriter m_fileWriter  = null;
	private static PrintWriter m_printWriter = null;
	
	private static SimpleDateFormat m_sdfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		
	public static void w(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'W');
	}
	
	public static void e(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'E');
	}
	
	public static void d(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'D');
	}
	
	public static void i(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'I');
	}
	
	public static void v(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'V');
	}
	
	private static void doLog(String szTag, String szMsg, char charType)
	{
		// Turning SWITCH_LOG off silences both logcat and the file, while SWITCH_WRITE_TO_FILE
		// only controls the file.
		if (SWITCH_LOG)
		{
			final String szINFO = szMsg;
			
			switch (charType)
			{
			case 'V':
				Log.v(szTag, szINFO);
				break;
				
			case 'D':
				Log.d(szTag, szINFO);
				break;
				
			case 'I':
				Log.i(szTag, szINFO);
				break;
				
			case 'W':
				Log.w(szTag, szINFO);
				break;
				
			case 'E':
				Log.e(szTag, szINFO);
				break;
				
			default:
				Log.v(szTag, szINFO);
				break;
			}

			if (SWITCH_WRITE_TO_FILE)
			{
				writeLogtoFile(charType, szTag, szINFO);
			}
		}
	}
	
	private static void writeLogtoFile(char charType, String szTag, String szText)
	{
		// When storage is unmounted, the file and writers are dropped, so the first call after
		// remounting opens them again.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			m_fileLog = null;
			m_fileWriter = null;
			m_printWriter = null;
		}
		else
		{
			if (m_fileLog == null)
			{
				m_fileLog = new File(CMTool.MY_ROOT_DIR + "/" + LOG_FILE_NAME);
			}
			
			try
			{
				if (m_fileWriter == null)
				{
					// Opened in append mode, so lines from earlier runs stay in the file.
					m_fileWriter = new FileWriter(m_fileLog, true);
				}
				
				if (m_printWriter == null)
				{
					// Created once and reused for every later line; its auto-flush and the
					// explicit flush push each line out at once.
					m_printWriter = new PrintWriter(m_fileWriter, true);
				}
				
				// %C prints the level letter in upper case, so a line reads as the timestamp, the
				// letter, the tag in angle brackets, then the text.
				String szMsg = String.format("%s %C:<%s> %s", m_sdfLog.format(new Date()), charType, szTag, szText);
				
				m_printWriter.println(szMsg);
				m_printWriter.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
