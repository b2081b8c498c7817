/*
 * Shows one picture full-screen with pinch-zoom from PhotoViewAttacher and closes on any touch
 * that reaches the activity. Intent extras pick the source: when "bchat" is true, FromChat shows a
 * chat picture from a cached file named after sender, receiver and time, or fetches it from the
 * server as command packets, then decodes it, saves it under that name and shows it. Otherwise
 * NotFromChat loads a zone resource or a user's header image through Universal Image Loader.
 * onCreate must read the extras and set up the request queue and display options before either
 * branch runs.
 */
package cn.im.contact.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.imageutil.PhotoViewAttacher;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.ResponseSuccess;
import cn.im.util.CMTool;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigImageViewActivity extends BaseActivity {
	private ImageView m_imageView;
	private PhotoViewAttacher m_attacher;
	private ImsUserModel m_ImsUserModel;
	private DisplayImageOptions disOptions;
	private String m_szImage;
	private RequestQueue m_queue;
	/**
	 * Server id of the big chat picture, sent as the "resourceid" query value; 0 when the intent
	 * omits it.
	 */
	private long m_ulResourceID = 0;
	//fromid toid time bchat
	private long m_ulFromUserID = 0;
	private long m_ulToUserID = 0;
	private long m_ulTime = 0;
	private boolean m_bChat = false;
	private ProgressBar m_ProgressBar;
	private MyApplication m_application;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.big_image);	
		m_imageView = (ImageView)findViewById(R.id.div_main);
		m_ProgressBar = (ProgressBar) findViewById(R.id.progress);  
		// User whose header image NotFromChat loads when no "imagesource" extra is given; may be
		// null.
		m_ImsUserModel = getIntent().getParcelableExtra("cn.zhenghe.ImsUserInfo");
		// Wraps the image view to add zoom and pan; it is released in onDestroy.
		m_attacher = new PhotoViewAttacher(m_imageView);
		m_ulResourceID = getIntent().getLongExtra("resourceid", 0);
		m_ulFromUserID = getIntent().getLongExtra("fromid", 0);
		m_ulToUserID = getIntent().getLongExtra("toid", 0);
		m_ulTime = getIntent().getLongExtra("time", 0);
		m_bChat = getIntent().getBooleanExtra("bchat", false);
		m_application = (MyApplication)getApplication();
		// Shared application-wide Volley queue; FromChat adds its request here.
		m_queue = m_application.getmRequestQueue();
		m_szImage = getIntent().getStringExtra("imagesource");
		initDisplayImageOptions();	
		if (m_bChat == true)
		{
			FromChat();
		}
		else
		{
			NotFromChat();
		}		
	}
	
	private void FromChat()
	{		
		// Name of the cached big picture. For example, fromid 12, toid 34 and time 5678 give
		// "12-34-5678-0big.jpg"; the fourth field is always 0.
		String szBmpName = String.format("%s-%s-%s-%sbig.jpg", m_ulFromUserID, m_ulToUserID, m_ulTime, 0);
		File bmpFile = new File(CMTool.PIC_DIR+File.separator+szBmpName);
		if (bmpFile.exists())
		{//不用再取大图了	
			// BitmapFactory returns null for a file it cannot decode, and the view is then left
			// blank.
			Bitmap bmpSrc = BitmapFactory.decodeFile(CMTool.PIC_DIR+File.separator+szBmpName);
			m_ProgressBar.setVisibility(View.GONE);     
			m_imageView.setImageBitmap(bmpSrc);
		}
		else
		{//去取大图
			if (m_ulResourceID == 0)
			{//已下图未下大图的情况下
				m_ProgressBar.setVisibility(View.GONE);     
				// Same name without the "big" suffix, e.g. "12-34-5678-0.jpg", shown as a stand-by
				// picture while the big one is requested.
				szBmpName = String.format("%s-%s-%s-%s.jpg", m_ulFromUserID, m_ulToUserID, m_ulTime, 0);
				File bmpSmallFile = new File(CMTool.PIC_DIR+File.separator+szBmpName);	
				if (bmpSmallFile.exists() == true)
				{
					Bitmap bmpSrc = BitmapFactory.decodeFile(CMTool.PIC_DIR+File.separator+szBmpName);
					if (bmpSrc != null)
					{
						m_imageView.setImageBitmap(bmpSrc);
					}
				}		
			}		
			// The request is sent whether or not a small copy was shown above; GetUrl turns id 77
			// into ".../leaveword/getChatBigPicture?resourceid=77".
			String szUrl = ResponseSuccess.HTTPURL+"leaveword/getChatBigPicture";
			HashMap<String, String> maps=new HashMap<String, String>();
			maps.put("resourceid", m_ulResourceID+"");
			JsonArrayRequest request = new JsonArrayRequest(GetUrl(szUrl, maps), new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					try {
						// The reply is expected as an array whose first object has a "result"
						// string that itself parses as a JSON array of command packets.
						JSONObject result = response.getJSONObject(0);
						String strResult = result.getString("result");
						if ((strResult != null) && (!strResult.equals("")))
						{
							JSONArray jsonArray = new JSONArray(strResult);
							if (jsonArray.length() >0)
							{
								for (int i=0;i < jsonArray.length();i++)
								{
									// Each packet has its own try, so one bad packet hides the
									// progress bar but the loop still reads the rest.
									try {
										String obj = jsonArray.getString(i);
										CmdPacket cmdPacket = new CmdPacket();
										cmdPacket.SetString(obj);
										String szXNS = cmdPacket.GetXns();
										String szCmd = cmdPacket.GetCmd();
										if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_CHAT_DOWNBIG_PIC"))
										{
											String strUrl = cmdPacket.GetAttrib("bigPicture");
											// The "bigPicture" attribute is a string that CMTool
											// turns into a bitmap; saving it under the big name
											// lets the next opening take the local-file branch in
											// FromChat.
											Bitmap bmpSrc = CMTool.ConvertStringToIcon(strUrl);
											String szBmpName = String.format("%s-%s-%s-%sbig.jpg", m_ulFromUserID, m_ulToUserID, m_ulTime, 0);
											File bmpFile = new File(CMTool.PIC_DIR+File.separator+szBmpName);
											CMTool.SaveBmp(bmpSrc, bmpFile);
											
											m_ProgressBar.setVisibility(View.GONE); 
											m_imageView.setImageBitmap(bmpSrc);
										}	
									} catch (Exception e) {
										m_ProgressBar.setVisibility(View.GONE); 
									}				
								}	
							}
						}
					} catch (Exception e) {
						m_ProgressBar.setVisibility(View.GONE);   
						e.printStackTrace();
					}
				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					m_ProgressBar.setVisibility(View.GONE);   
				}
			});
			// The tag groups this request so it can be cancelled with
			// RequestQueue.cancelAll("getimage").
			request.setTag("getimage");
			m_queue.add(request);
		}	
	}
	private void NotFromChat()
	{
		if ((m_szImage != null) && (!m_szImage.equals("")))
		{
			// For example, imagesource "abc.jpg" loads HTTPURL + "zone/resource/abc.jpg".
			String szSrcPic =ResponseSuccess.HTTPURL + "zone/resource/" + m_szImage;
			LoadImageUrl(szSrcPic);
		}
		else
		{
			if (m_ImsUserModel != null)
			{
				// The edit time is part of the URL, so a changed header image gets a new key in
				// the loader's memory and disk caches.
				String szSrcPic = ResponseSuccess.HTTPURL + "user/headerimage/" + m_ImsUserModel.m_ulUserID + "/" + m_ImsUserModel.m_ulEdittime;
				LoadImageUrl(szSrcPic);
			}
		}
	}
	private void LoadImageUrl(String szSrcPic)
	{
		// disOptions shows the administrator drawable while loading, on an empty URI and on
		// failure; only a completed load hides the progress bar.
		ImageLoader.getInstance().displayImage(szSrcPic, m_imageView,disOptions, 
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						m_ProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

				}, new ImageLoadingProgressListener(){  
	                  
			    @Override  
				public void onProgressUpdate(String imageUri, View view, int current,  
			            int total) { 
		        	// Any progress callback sets the bar straight to 100, whatever current and
		        	// total are.
		        	m_ProgressBar.setProgress(100); 
				}});
	}
	public void onDestroy() {  
        super.onDestroy();  
        
        // Releases the attacher's hold on the image view when the activity is destroyed.
        m_attacher.cleanup();  
    }  
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event that reaches the activity closes it and is reported as consumed.
		finish();
		return true;		
	}
	private void initDisplayImageOptions() {
		 // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, at the cost of transparency.
		 disOptions = new DisplayImageOptions.Builder()  
		        .showImageOnLoading(R.drawable.administrator)  
		        .showImageForEmptyUri(R.drawable.administrator)  
		        .showImageOnFail(R.drawable.administrator) 
		        .cacheInMemory(true)  
		        .cacheOnDisk(true)  
		        .considerExifParams(true)  
		        .bitmapConfig(Bitmap.Config.RGB_565)
		        .displayer(new FadeInBitmapDisplayer(100))  
		        .build();  
	}
	/**
	 * Appends params as a query string; with several keys the order follows HashMap iteration. For
	 * example, {"resourceid":"77"} gives szUrl + "?resourceid=77".
	 */
	public String GetUrl(String szUrl, HashMap<String, String> params)
	{
		String returnUrl = szUrl;
		if (params != null)
		{
			Iterator iter=params.keySet().iterator();
			StringBuffer sb = null;
			while (iter.hasNext()) {
				Object key=iter.next();
				Object value=params.get(key);
				if (sb == null)
				{
					sb = new StringBuffer();
					sb.append("?");
				}
				else	
				{
					 sb.append("&");
				}
				sb.append(key);
				sb.append("=");
				sb.append(value);
			}
			// an empty map adds no query string
			if (sb != null)
			{
				returnUrl = szUrl + sb.toString();
			}
		}
		
		return returnUrl;
	}
}
