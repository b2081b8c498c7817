/*
 * Shows the contact screen: a header title, a back control, the installed version, a phone row
 * that opens the dialer and a feedback row that opens FeedBackActivity. The web row is looked up
 * but gets no click listener. Back, from the control or the hardware key, finishes with the
 * slide-to-the-right animation pair.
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

public class ContactServiceActivity extends BaseActivity {
	
	private TextView m_textVersion;
	private TextView m_textHeaderTitle;
	private TextView m_textBack;
	private RelativeLayout m_layoutWeb;
	private RelativeLayout m_layoutFeed;
	private RelativeLayout m_layoutContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_service);
		
		m_layoutWeb = (RelativeLayout)findViewById(R.id.layout_web);
		m_layoutContact = (RelativeLayout)findViewById(R.id.layout_telephone);
		m_layoutFeed = (RelativeLayout)findViewById(R.id.layout_feedback);
		m_textVersion = (TextView)findViewById(R.id.text_version);
		m_textHeaderTitle = (TextView)findViewById(R.id.text_title);
		m_textBack = (TextView)findViewById(R.id.text_back);
		
		m_textHeaderTitle.setText("联系我们");
		m_textBack.setVisibility(View.VISIBLE);
		
	    // Stays empty when the lookup of package "cn.im" fails, since the catch does nothing.
	    String szVerName = "";   
	    try {   
	        PackageInfo packageInfo = getPackageManager()
	        		.getPackageInfo("cn.im", 0);   
	        szVerName = packageInfo.versionName;   
	          
	    } catch (PackageManager.NameNotFoundException e) {   
	    	  
	    } 
	    
	    // A version "1.2" is shown as "V 1.2"; an empty version leaves the label blank.
	    m_textVersion.setText(szVerName.equals("") ? "" : String.format("V %s", szVerName));
		
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				  // ACTION_DIAL only fills the dialer with the fixed number; the user still has to
				  // press call.
				  Intent intent = new Intent(android.content.Intent.ACTION_DIAL, 
				   Uri.parse("tel:01234567890"));
				  startActivity(intent);
				  overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutFeed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				startActivity(new Intent(ContactServiceActivity.this, FeedBackActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The key is handed on to the base class even after finishing, and its result is returned.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
