/*
 * Holds one static SQLite connection to a message database that is copied from a bundled raw
 * resource into CMTool.DB_DIR, and runs the login-record and chat-message queries against it.
 * InitDB must succeed first, because it sets m_bIsLoad, and every other method checks that flag
 * and otherwise does nothing or returns an empty result. Messages are stored per local user, and a
 * conversation is the set of rows between two user IDs in either direction. Voice messages are
 * kept in the text form written by InsertImsMsg and parsed back by GetImsMsg.
 */
package cn.im.util;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import cn.im.R;
import cn.im.message.model.ImsMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DBMgr
{
	private final static String DBFILE = "im_msg.db";
	
	private static SQLiteDatabase m_db;
	
	/**
	 * Set to true only after m_db has been opened, and it gates every query, so m_db is never used
	 * before it exists.
	 */
	private static boolean m_bIsLoad = false;
	
	public static boolean InitDB(Resources res, boolean bForceCopy)
	{
		boolean bLoad = false;
		
		// Once loaded, later calls return true at once, even with bForceCopy set.
		if (m_bIsLoad)
		{
			bLoad = m_bIsLoad;
		}
		else
		{
			// Without mounted external storage, no copy or open is attempted and false is
			// returned.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				m_bIsLoad = false;
			}
			else
			{
				File fileDB = new File(CMTool.DB_DIR, DBFILE);
				
				// The bundled database is copied when the file is missing or a fresh copy is
				// forced; a forced copy overwrites the existing file along with its stored
				// messages.
				if (!fileDB.exists() || bForceCopy)
				{
					File fileTmpDir = new File(CMTool.DB_DIR);
					if(!fileTmpDir.exists())
					{
						fileTmpDir.mkdirs();
					}
					
					InputStream is = res.openRawResource(R.raw.im_msg);  
			        FileOutputStream fos;
		            try
		            {
		            	int count = 0;
		            	byte[] buffer = new byte[2 * 1024];
		            	
		            	fos = new FileOutputStream(CMTool.DB_DIR + "/" + DBFILE);
		            	
		            	// Copies in 2 KB chunks until read reports no more bytes.
		            	while((count = is.read(buffer))>0)
		            	{
		            		fos.write(buffer, 0, count);
		            	}
		            	
		            	fos.flush();
		            	fos.close();
		            	is.close();
		            }
		            catch (FileNotFoundException e)
		            {
		                e.printStackTrace();
		                m_bIsLoad = false;
		                // bLoad is still false here, so a failed copy reports false.
		                return bLoad;
		            }
		            catch (IOException e)
		            {
		                e.printStackTrace();
		                m_bIsLoad = false;
		                return bLoad;
		            }
				}
				
				try
				{
					// Checked again because the copy step may not have produced the file.
					if (fileDB.exists())
		            {
						m_db = SQLiteDatabase.openDatabase(CMTool.DB_DIR + "/" + DBFILE, null, SQLiteDatabase.OPEN_READWRITE);
						m_bIsLoad = true;
						bLoad = true;
		            }
		            else
		            {
		            	m_bIsLoad = false;
		            }
				}
				catch (SQLiteException e)
				{
					e.printStackTrace();
					m_bIsLoad = false;
	            }
			}
		}
		
		return bLoad;
	}
	
	public static void UpdateLastLoginUser(String szUsername, String szPwd)
	{
		// Only changes the login row with id 1, so nothing is updated unless that row already
		// exists in the bundled database; a null name or password is stored as the text null
		// through String.valueOf.
		if (m_bIsLoad)
		{
			// quotes are doubled so the values stay inside their SQL literals
			String szSql = String.format("update im_login set username = '%s', pwd = '%s' where id = 1",
					String.valueOf(szUsername).replace("'", "''"), String.valueOf(szPwd).replace("'", "''"));
			
			try
			{
				m_db.execSQL(szSql);
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static String GetLastLoginUsername()
	{
		// Stays empty when the database is not loaded, the id 1 row is missing, or its username is
		// null.
		String szUsername = "";
		
		if (!m_bIsLoad)
		{
		}
		else
		{
			String szSql = "select username from im_login where id = 1";
			try
			{
				Cursor cursor = m_db.rawQuery(szSql, null);
				if (cursor.moveToNext() && cursor.getString(0) != null)
				{
					szUsername = cursor.getString(0);
				}
				
				cursor.close();
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
		
		return szUsername;
	}
	
	public static String GetLastLoginUserpwd()
	{
		// Empty under the same conditions as the username lookup.
		String szUserpwd = "";
		
		if (!m_bIsLoad)
		{}
		else
		{
			String szSql = "select pwd from im_login where id = 1";
			try
			{
				Cursor cursor = m_db.rawQuery(szSql, null);
				if (cursor.moveToNext() && cursor.getString(0) != null)
				{
					szUserpwd = cursor.getString(0);
				}
				cursor.close();
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
		
		return szUserpwd;
	}
	
	public static List<ImsMessage> GetImsMsg(long ulLocalUserID, long ulUserID1, long ulUserID2, int topNum)
	{
		// Returns the newest topNum messages of the conversation, with no rows skipped.
		return GetImsMsg(ulLocalUserID, ulUserID1, ulUserID2, 0, topNum);
	}
	
	public static List<ImsMessage> GetImsMsg(long ulLocalUserID, long ulUserID1, long ulUserID2, int rownum, int rowcount)
	{
		List<ImsMessage> listMsg = new ArrayList<ImsMessage>();
		
		if (!m_bIsLoad)
		{}
		else
		{
			// Rows for the pair in either direction, newest first by rowid; rownum is the number
			// of rows to skip and rowcount is the most to return, so rownum 20 and rowcount 20
			// give the 21st to 40th newest.
			String szSql = String.format("select fromid, toid, time, msg, fontsize, fontcolor, fontflag, fontface,resourceid,uuid from im_msg where userid = %d and ((fromid = %d and toid = %d) or (fromid = %d and toid = %d)) order by rowid desc limit %d, %d", ulLocalUserID, ulUserID1, ulUserID2, ulUserID2, ulUserID1, rownum, rowcount);
			
			try
			{
				Cursor cursor = m_db.rawQuery(szSql, null);
				while (cursor.moveToNext())
				{
					ImsMessage imsMsg = new ImsMessage();
					
					imsMsg.m_ulFromUserID = cursor.getLong(0);
					imsMsg.m_ulToUserID = cursor.getLong(1);
					imsMsg.m_ulTime = cursor.getLong(2);				
					imsMsg.m_szMessage = cursor.getString(3);
					imsMsg.m_ulFontSize = cursor.getLong(4);
					imsMsg.m_ulFontColor = cursor.getLong(5);
					imsMsg.m_ulFontFlag = cursor.getLong(6);
					imsMsg.m_szFontFace = cursor.getString(7);
					imsMsg.m_ulResourceID = cursor.getLong(8);
					imsMsg.m_szUID = cursor.getString(9);
					
					// Voice messages are stored as the three-character prefix 语音: followed by
					// digits, and substring(3) keeps only the digits. So 语音:15 gives an audio
					// count of 15, while a number too large for a long falls back to 0.
					if (imsMsg.m_szMessage.matches("^语音:\\d+$"))
					{				
							try
							{
								imsMsg.m_ulAudioCount = Long.parseLong(imsMsg.m_szMessage.substring(3));
							}
							catch (Exception e)
							{
								e.printStackTrace();
								imsMsg.m_ulAudioCount = 0;
							}
						
					}
					// Counts the /:<bo> markers, where limit -1 keeps trailing empty pieces;
					// a/:<bo>b/:<bo> splits into three pieces and gives 2.
					imsMsg.m_ulBmpCount=imsMsg.m_szMessage.split("/:<bo>",-1).length-1;
					
					listMsg.add(imsMsg);
				}
				
				cursor.close();
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
		
		return listMsg;
	}
	
	public static void DeleteUserImsMsg(long ulRowID)
	{
		if (!m_bIsLoad)
		{}
		else
		{		
			// Deletes one row by SQLite's rowid, whatever local user or conversation it belongs
			// to.
			String szSql = String.format("delete from im_msg where rowid = %d", ulRowID);
			
			try
			{
				m_db.execSQL(szSql);
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	public static void  ClearImsMsg(long ulLocalUserID, long ulChatUserID)
	{
		if (!m_bIsLoad)
		{}
		else
		{	
			// Covers both directions between the two users, limited to rows stored for the local
			// user.
			String szSql = String.format("delete from im_msg where userid = %d and ((fromid = %d and toid = %d) or (fromid = %d and toid = %d))",
					ulLocalUserID, ulLocalUserID, ulChatUserID, ulChatUserID, ulLocalUserID);
			try
			{
				m_db.execSQL(szSql);
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void  ClearAllImsMsg(long ulUserID)
	{
		if (!m_bIsLoad)
		{}
		else
		{	
			// Removes every message stored for the given local user.
			String szSql = String.format("delete from im_msg where userid = %d", ulUserID);
			try
			{
				m_db.execSQL(szSql);
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static ImsMessage GetLastImsMsg(long ulLocalUserID, long ulUserID1, long ulUserID2)
	{
		// Newest message of the conversation, or null when it has none or the database is not
		// loaded.
		List<ImsMessage> listMsg = GetImsMsg(ulLocalUserID, ulUserID1, ulUserID2, 1);
		return (listMsg.size() > 0) ? listMsg.get(0) : null;
	}
	
	public static void InsertImsMsg(long ulLocalUserID, ImsMessage imsMsg)
	{
		if (!m_bIsLoad)
		{}
		else
		{	
			// Rewrites the caller's own message text to the voice form that GetImsMsg later parses
			// back into m_ulAudioCount.
			if (imsMsg.m_ulAudioCount > 0)
			{
				imsMsg.m_szMessage = String.format("语音:%d", imsMsg.m_ulAudioCount);
			}
			String szNewMsg = imsMsg.m_szMessage.replace("'", "''");
			
			// A null UID is stored as an empty string, while a null font face becomes the text
			// null through String.valueOf.
			String szSql = String.format("insert into im_msg " +
								   "(userid, fromid, toid, time, msg, fontsize, fontcolor, fontflag, fontface,uuid,resourceid) " +
								   "values(%d, %d, %d, %d, '%s', %d, %d, %d, '%s','%s',%d)",
								   
								   ulLocalUserID,
								   imsMsg.m_ulFromUserID,
								   imsMsg.m_ulToUserID,
								   imsMsg.m_ulTime,
								   szNewMsg,
								   imsMsg.m_ulFontSize,
								   imsMsg.m_ulFontColor,
								   imsMsg.m_ulFontFlag,
								   String.valueOf(imsMsg.m_szFontFace).replace("'", "''"),
								   (imsMsg.m_szUID == null)?"":imsMsg.m_szUID.replace("'", "''"),
								   imsMsg.m_ulResourceID
				     );
			
			try
			{
				m_db.execSQL(szSql);
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	public static void UpdateImsMsgResourceid(String strUUID,long ulReourceID)
	{
		if (!m_bIsLoad)
		{}
		else
		{		
			// Finds the row by the uuid written in InsertImsMsg; every row with that uuid gets the
			// new resource ID.
			String szSql = String.format("update im_msg set resourceid = %d where uuid = '%s'", ulReourceID,
					String.valueOf(strUUID).replace("'", "''"));
			
			try
			{
				m_db.execSQL(szSql);
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
