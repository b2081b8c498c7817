/*
 * Lets a user who has no company yet choose between creating one and joining one. onCreate reads
 * the username, password and optional real name from the launching intent. Each button passes the
 * same extras on to CreateCompanyActivity or JoinCompanyActivity, and both are started for a
 * result. The back label and the hardware back key both close the screen with the same slide-out
 * animation, so the two exits look the same.
 */
package cn.im.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.im.R;
import cn.im.main.BaseActivity;
import cn.im.message.control.JoinCompanyActivity;

public class JoinCreateCompanyActivity extends BaseActivity
{
	private TextView		m_textTitle;
	private TextView		m_textBack;
	private Button			m_btnCreate;
	private Button			m_btnJoin;
	/**
	 * Credentials as passed by the caller. They are null if the launching intent lacked the extra,
	 * and are forwarded unchanged to whichever screen the user picks.
	 */
	private String			m_szPassword;
	private String			m_szUserName;
	/**
	 * Optional. LoginActivity's WaitOperation and RefuseOperation never put "realname", so when
	 * launched from there it stays null and is not forwarded.
	 */
	private String			m_szRealName;

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		setContentView ( R.layout.activity_join_create );

		m_textTitle = ( TextView ) findViewById ( R.id.text_title );
		m_textBack = ( TextView ) findViewById ( R.id.text_back );
		m_btnCreate = ( Button ) findViewById ( R.id.btn_create );
		m_btnJoin = ( Button ) findViewById ( R.id.btn_join );

		m_textTitle.setText ( "加入企业" );
		m_textBack.setVisibility ( View.VISIBLE );

		// The extras are read once here; the button handlers below only read these fields when
		// clicked.
		m_szPassword = getIntent ( ).getStringExtra ( "password" );
		m_szUserName = getIntent ( ).getStringExtra ( "username" );
		m_szRealName = getIntent ( ).getStringExtra ( "realname" );

		m_textBack.setOnClickListener ( new View.OnClickListener ( )
		{
			@Override
			public void onClick ( View view )
			{
				finish ( );
				overridePendingTransition ( R.anim.in_from_left , R.anim.out_to_right );
			}
		} );

		// 创建企业
		m_btnCreate.setOnClickListener ( new View.OnClickListener ( )
		{

			@Override
			public void onClick ( View v )
			{
				Intent intent = new Intent ( JoinCreateCompanyActivity.this , //
						CreateCompanyActivity.class );

				intent.putExtra ( "username" , m_szUserName );
				intent.putExtra ( "password" , m_szPassword );
				// Skipped when null, so the next screen only receives a realname extra when one
				// actually came in.
				if ( m_szRealName != null )
				{
					intent.putExtra ( "realname" , m_szRealName );
				}

				// Both buttons use this same request code, so the code alone cannot tell which of
				// the two screens a result came from.
				startActivityForResult ( intent , 0x14 );
				overridePendingTransition ( R.anim.in_from_right , R.anim.out_to_left );
			}
		} );

		// 加入企业
		m_btnJoin.setOnClickListener ( new View.OnClickListener ( )
		{

			@Override
			public void onClick ( View v )
			{
				Intent intent = new Intent ( JoinCreateCompanyActivity.this , //
						JoinCompanyActivity.class );

				intent.putExtra ( "username" , m_szUserName );
				intent.putExtra ( "password" , m_szPassword );
				if ( m_szRealName != null )
				{
					intent.putExtra ( "realname" , m_szRealName );
				}

				startActivityForResult ( intent , 0x14 );
				overridePendingTransition ( R.anim.in_from_right , R.anim.out_to_left );
			}
		} );
	}

	@Override
	public boolean onKeyDown ( int keyCode , KeyEvent event )
	{
		boolean result = false;
		// Back behaves like the back label: finish with the reverse animation, and return true so
		// the default back handling does not also run.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			finish ( );
			overridePendingTransition ( R.anim.in_from_left , R.anim.out_to_right );
			result = true;
		}
		else
		{
			result = super.onKeyDown ( keyCode , event );
		}
		return result;
	}

}
