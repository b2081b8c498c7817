/*
 * Checks a remote JSON list for a newer app build, shows a popup describing it, then downloads and
 * opens the installer. One shared instance keeps the fetched version data in fields, so
 * CheckUpdateImmediately or SetNewVersion must fill them before ShowUpdate reads them. The popup's
 * OK button calls DownFile. DownFile saves the file on a background thread, then posts StartUpdate
 * or UpdateError to the handler made in the constructor, so the dialog and installer intent run on
 * that handler's thread. The static m_bNewVersion flag records that a newer build was found.
 */
package cn.im.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.im.R;
import cn.im.net.NetworkTool;
import cn.im.util.CMTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdate
{
	/**
	 * Only set to true by a successful check, but SetNewVersion can set it either way.
	 */
	public static boolean m_bNewVersion = false;
	private static AppUpdate m_AppUpdate = null;
	private Context m_context;
	private String m_szVerFie = "http://app.example/etongandroid/ver.json";
	private ProgressDialog m_progressDialog;
	private Handler m_handler;

	private int		m_nNewVerCode;
	private String	m_szNewVersion;
	private String	m_szNewFile;
	private String	m_szChangeLog;

	private PopupWindow m_popupUpdate;
	private View m_viewUpdate;
	
	/**
	 * Handler() binds to the calling thread's looper, so callbacks posted later by the download
	 * thread run on the thread that first called GetInstance.
	 */
	private AppUpdate(Context context)
	{
		m_context = context;
		m_handler = new Handler();
	}
	
	/**
	 * Creates the instance lazily; later calls ignore their context, so the first caller's context
	 * stays in use until ShowUpdate replaces it.
	 */
	public static AppUpdate GetInstance(Context context)
	{
		if (m_AppUpdate == null)
		{
			m_AppUpdate = new AppUpdate(context);
		}
		return m_AppUpdate;
	}

	/**
	 * Returns true only when the fetch succeeds and the remote code is greater than the installed
	 * one, e.g. remote 12 against installed 11 gives true, and 11 against 11 gives false. An empty
	 * remote list leaves the fields from an earlier fetch or SetNewVersion in place for this
	 * comparison.
	 */
	public boolean CheckUpdateImmediately()
	{
		boolean bRet = true;
		if (!GetNewVerion()
			|| m_nNewVerCode <= GetVerCode())
		{
			bRet = false;
		}
		else
		{
			m_bNewVersion = true;
		}

		return bRet;
	}

	/**
	 * The popup and its button listeners are built once and reused. The passed context replaces
	 * the stored one, so the download dialog and installer intent use it.
	 */
	public void ShowUpdate( View viewParent, Context context)
	{
		m_context = context;
		
    	if (m_popupUpdate == null)
    	{
    		LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		m_viewUpdate = inflater.inflate(R.layout.popup_update, null);
    		m_popupUpdate = new PopupWindow(m_viewUpdate, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    		m_popupUpdate.setBackgroundDrawable(new BitmapDrawable());
    		m_popupUpdate.setAnimationStyle(R.style.popup_style);

    		Button btnUpdate = (Button)m_viewUpdate.findViewById(R.id.btn_ok);
    		Button btnCancel = (Button)m_viewUpdate.findViewById(R.id.btn_cancel);

    		btnUpdate.setOnClickListener(new OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					m_popupUpdate.dismiss();
					// The apkname value from the version data is used directly as the download
					// URL.
					DownFile(m_szNewFile);
				}
	    	});

    		btnCancel.setOnClickListener(new OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					m_popupUpdate.dismiss();
				}
	    	});
    	}

    	// 每次显示本次给出的版本和更新说明
    	TextView textChangelog = (TextView)m_viewUpdate.findViewById(R.id.text_update);
    	textChangelog.setText(String.format("易通%s新版发布啦!\n%s", m_szNewVersion, m_szChangeLog));

    	// Repeated calls while the popup is visible only refresh its text.
    	if (!m_popupUpdate.isShowing())
    	{
    		m_popupUpdate.setFocusable(true);
    		m_popupUpdate.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
    	}
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String GetVerName()
	{
		String szVerName = "";
		PackageManager pm = m_context.getPackageManager();  
		try
		{  
		    PackageInfo packinfo = pm.getPackageInfo("cn.im", 0);
		    szVerName = packinfo.versionName;
		}
		catch (NameNotFoundException e)
		{
		}

		return szVerName;
	}
	
	/**
	 * Static form of the lookup for callers that have only a context.
	 */
	public static String GetVerName(Context context)
	{
		String szVerName = "";
		PackageManager pm = context.getPackageManager();  
		try
		{  
		    PackageInfo packinfo = pm.getPackageInfo("cn.im", 0);
		    szVerName = packinfo.versionName;
		}
		catch (NameNotFoundException e)
		{
		}

		return szVerName;
	}

	/**
	 * Returns -1 when the package is not found, so any remote code of 0 or more counts as newer.
	 */
	public int GetVerCode()
	{
		int nVerCode = -1;
		PackageManager pm = m_context.getPackageManager();  
		try
		{  
		    PackageInfo packinfo = pm.getPackageInfo("cn.im", 0);
		    nVerCode = packinfo.versionCode;
		}
		catch (NameNotFoundException e)
		{
		}

		return nVerCode;
	}

	/**
	 * Reads only the first array entry. A missing field or a non-numeric vercode resets all four
	 * fields and returns false. A network or parse failure returns false and leaves the fields
	 * unchanged. An empty array returns true without touching them.
	 */
	private boolean GetNewVerion()
	{
		boolean bRet = false;
		try
		{
			String verjson = NetworkTool.getContent(m_szVerFie);
			JSONArray array = new JSONArray(verjson);

			if(array.length() > 0)
			{
				JSONObject obj = array.getJSONObject(0);
				try
				{
					m_nNewVerCode = Integer.parseInt(obj.getString("vercode"));
					m_szNewVersion = obj.getString("vername");
					m_szNewFile = obj.getString("apkname");
					m_szChangeLog = obj.getString("changelog");
				}
				catch (Exception e)
				{
					m_nNewVerCode = -1;
					m_szNewVersion = "";
					m_szNewFile = "";
					m_szChangeLog = "";
					return bRet;
				}
			}

			bRet = true;
		}
		catch(Exception e)
		{
		}
	    return bRet;
	}

	private void DownFile(final String url)
	{
		// The dialog cannot be cancelled, so it stays up until StartUpdate or UpdateError
		// dismisses it through the handler.
		m_progressDialog = new ProgressDialog(m_context);
		m_progressDialog.setMessage("正在下载，请稍等...");
		m_progressDialog.setCancelable(false);
		m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_progressDialog.show();

        new Thread()
        {
	        public void run()
	        {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;

				try
				{
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null)
					{
						// Always writes to the same name under CMTool.MY_ROOT_DIR, replacing any
						// earlier download; StartUpdate opens this same path.
						File file = new File(CMTool.MY_ROOT_DIR, "im.apk");
						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;

						while ((ch = is.read(buf)) != -1)
						{
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
						is.close();
					}
					fileOutputStream.flush();
					if (fileOutputStream != null)
					{
						fileOutputStream.close();
					}
					
					// Reached only after the whole body is written; any exception from the request
					// or the file writes goes to UpdateError instead.
					StartUpdate();
				}
				catch (Exception e)
				{
					UpdateError();
				}
	        }
        }.start();
	}

	/**
	 * Posted to the handler so that the dialog and startActivity run on the handler's thread
	 * rather than the download thread. The package-archive MIME type lets the system installer
	 * open the saved file.
	 */
	private void StartUpdate()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				m_progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);  
                intent.setDataAndType(Uri.fromFile(new File(CMTool.MY_ROOT_DIR, "im.apk")), "application/vnd.android.package-archive");  
                m_context.startActivity(intent);
			}
		});
	}

	/**
	 * Only closes the dialog; no other failure notice is shown.
	 */
	private void UpdateError()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				m_progressDialog.dismiss();
			}
		});
	}

    /**
     * Fills the same fields a remote check would, so ShowUpdate can show them without a fetch.
     */
    public void SetNewVersion(boolean bVersion, int nCode, String strVersionName, String strUrl, String strMessage)
    {
        m_bNewVersion = bVersion;
        m_nNewVerCode = nCode;
        m_szNewVersion = strVersionName;
        m_szNewFile = strUrl;
        m_szChangeLog = strMessage;
    }
}
