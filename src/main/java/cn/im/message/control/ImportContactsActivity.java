/*
 * Shows a title, a back link and one import button; the button opens UploadFileActivity with a
 * slide-in-from-right transition. Both the back link and the hardware back key finish the activity
 * with the reverse slide animation. Leaving therefore looks the same either way.
 */
package cn.im.message.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.im.R;
import cn.im.main.BaseActivity;

public class ImportContactsActivity extends BaseActivity 
{
	private TextView		  m_textTitle; 
	private TextView		  m_textBack;
	private Button			  m_btnImport;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_contact);
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textBack  = (TextView)findViewById(R.id.text_back);
		m_btnImport = (Button)findViewById(R.id.button_import);
		m_textTitle.setText("导入通讯录");
		m_textBack.setVisibility(View.VISIBLE);
				
		//返回键单击事件
		m_textBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
				// overridePendingTransition is called right after finish so the closing uses this
				// slide rather than the default window animation.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	
		m_btnImport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ImportContactsActivity.this, UploadFileActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed (returns true) after finishing with the slide; every other key
		// goes to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
