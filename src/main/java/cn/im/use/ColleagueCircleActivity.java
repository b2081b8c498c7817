/*
 * Shows the colleague-circle web page for the cached user and links it to native screens. onCreate
 * builds the page URL from the user's company and user IDs and loads it into a WebView. The
 * WebView's client intercepts every link: a "zoneimage" link opens BigImageViewActivity, and no
 * link navigates the page. When a page finishes loading, scripts put the user's real name and
 * header-icon URL into it. The publish button starts SendStateActivity for a result, and a result
 * code of 20 reloads the page.
 */
package cn.im.use;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.im.R;
import cn.im.contact.control.BigImageViewActivity;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.ResponseSuccess;
import cn.im.util.CacheData;
import cn.im.view.ShowProgressDialog;

/**
* 同事圈
*/
public class ColleagueCircleActivity extends BaseActivity {

	/**网页浏览控件*/
	private WebView m_webView;
	/**缓存*/
	private CacheData m_cacheData;
	/**ims User Model */
	private ImsUserModel m_imsUserModel;
	/**加载页面的链接*/
	private static String ZONEURL = ResponseSuccess.IPADDRESS+"/WZone/zone.html?departmentid=";
	/**返回*/
	private TextView m_textBack;
	/**标题*/
	private TextView m_textTilte;
	/**发布*/
	private TextView m_textRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleague_circle);
		m_textBack = (TextView)findViewById(R.id.text_back);
		m_textTilte = (TextView)findViewById(R.id.text_title);
		m_textRight = (TextView)findViewById(R.id.text_add);
		m_textTilte.setText("同事圈");
		m_textBack.setVisibility(View.VISIBLE);
		m_textRight.setVisibility(View.VISIBLE);
		m_cacheData = new CacheData(this);
		m_imsUserModel = m_cacheData.getImsUserModel();
		// Without a cached user nothing is loaded and neither button gets a listener, but the
		// hardware back key still leaves through onKeyDown.
		if(m_imsUserModel != null){
			m_webView = (WebView)findViewById(R.id.webview);
			LoadUrl();
			m_textBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
					overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				}
			});
			m_textRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ColleagueCircleActivity.this,SendStateActivity.class);
					startActivityForResult(intent,100);
					overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 20 is the code SendStateActivity sets after a successful upload; the request code is not
		// checked, so any caller returning 20 triggers a reload.
		if(resultCode == 20){
			LoadUrl();
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void LoadUrl(){
		ShowProgressDialog.show(this);
		// Example: company ID 5 and user ID 42 give ZONEURL followed by "5=42".
		String strUrl = ZONEURL+m_imsUserModel.m_ulCompanyID+"="+m_imsUserModel.m_ulUserID;
		m_webView.getSettings().setJavaScriptEnabled(true); 
		m_webView.getSettings().setDomStorageEnabled(true);
		m_webView.loadUrl(strUrl);
		m_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String str) {
				if(str != null && str.contains("://")){
					String[] strs = str.split("://");
					if(strs.length > 1 && strs[0].equals("zoneimage")){
						Intent intent = new Intent(ColleagueCircleActivity.this,BigImageViewActivity.class);
						intent.putExtra("imagesource", strs[1].substring(11));
						startActivity(intent);
					}
				}
				// Returning true for every URL keeps the WebView from following any link itself,
				// ordinary web links included.
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Dismisses the progress dialog that LoadUrl showed before starting the load.
				ShowProgressDialog.cancleDialog();
				// Example: user 42 with edit time 1700 yields HTTPURL followed by
				// "user/headericon/42/1700".
				String strHeadUrl = String.format("%s%s%d/%d", ResponseSuccess.HTTPURL,"user/headericon/",m_imsUserModel.m_ulUserID,m_imsUserModel.m_ulEdittime);
				String strName = m_imsUserModel.m_strRealName;
				if(strName != null){
					// 转义后再放入脚本中的单引号字符串
					strName = strName.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
				}
				// A null name is formatted as the literal text "null".
				String strRealName = String.format("$('#id_realname').text('%s');", strName);
				// Both scripts run in the loaded page through javascript: URLs and rely on that
				// page defining $ and the targeted elements.
				m_webView.loadUrl("javascript:"+strRealName);
				
				String strHeadIcon = String.format("$('.myheader img').attr('src','%s');", strHeadUrl);
				m_webView.loadUrl("javascript:"+strHeadIcon);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		// The back key leaves with the same slide-out animation as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
