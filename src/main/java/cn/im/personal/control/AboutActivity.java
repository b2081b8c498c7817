/*
 * Shows the app's "about" screen: a header title, a visible back control, the installed version
 * name and a row that opens this app's page in an app store. The version is read once in onCreate
 * from the package manager. Both the back control and the hardware back key finish the screen with
 * the slide-to-the-right animation pair.
 */
package cn.im.personal.control;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.im.R;
import cn.im.main.BaseActivity;

public class AboutActivity extends BaseActivity {
	
	private TextView m_textVersion;
	private TextView m_textHeaderTitle;
	private TextView m_textBack;
	private RelativeLayout m_layoutComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		m_layoutComment = (RelativeLayout)findViewById(R.id.layout_comment);
		m_textVersion = (TextView)findViewById(R.id.text_version);
		m_textHeaderTitle = (TextView)findViewById(R.id.text_title);
		m_textBack = (TextView)findViewById(R.id.text_back);
		
		m_textHeaderTitle.setText("关于易通");
		m_textBack.setVisibility(View.VISIBLE);
		
	    // Starts empty so that a failed package lookup, which the catch below swallows, leaves
	    // nothing to show.
	    String szVerName = "";   
	    try {   
	        // The lookup uses the fixed package name "cn.im", not getPackageName().
	        PackageInfo packageInfo = getPackageManager()
	        		.getPackageInfo("cn.im", 0);   
	        szVerName = packageInfo.versionName;   
	          
	    } catch (PackageManager.NameNotFoundException e) {   
	    	  
	    } 
	    
	    // An empty version leaves the label blank; otherwise a version "1.2" is shown as "易通 1.2".
	    m_textVersion.setText(szVerName.equals("") ? "" : String.format("易通 %s", szVerName));
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The store link is built from this app's own package name and opened with a plain
				// VIEW intent, when an app-store application is there to take it.
				String szAddress = "market://details?id=" + getPackageName();
				Intent marketIntent = new Intent("android.intent.action.VIEW");
				marketIntent.setData(Uri.parse(szAddress));
				// Without this check, startActivity would throw when no app can handle the market
				// link, so the tap then does nothing.
				if (marketIntent.resolveActivity(getPackageManager()) != null)
					startActivity(marketIntent);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
		// The key is still passed to the base class after finishing, and its result is returned.
		return super.onKeyDown(keyCode, event);
	}
}
