/*
 * Drives sign-in: credentials come from the form or from the last saved login, go to
 * UserLoginUtil, and its LoginInter callbacks decide what happens next. A successful reply is a
 * JSON array of packet strings, each parsed into a CmdPacket and dispatched by namespace and
 * command. A login packet caches the user model, saves the credentials and asks UserLoginUtil for
 * departments and a TCP connection; JumpNextPage then opens MainActivity. An error reply's "ret"
 * value picks a toast, a dialog to choose a company again, or a countdown banner. Every way a
 * request ends re-enables the login button and dismisses the progress dialog.
 */
package cn.im.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.main.MainActivity;
import cn.im.net.CmdPacket;
import cn.im.util.CacheData;
import cn.im.util.DBMgr;
import cn.im.view.EditTextWithDel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements UserLoginUtil.LoginInter
{
	private Button				m_btnLogin;
	private Button				m_btnRegister;
	private EditTextWithDel		m_editPassword;
	private EditTextWithDel		m_editUsername;
	private Button				m_btnFindPassword;
	private ProgressDialog		m_progressDialog;
	/**
	 * User model loaded from CacheData. A non-null value is one of the conditions for auto-login
	 * in onCreate.
	 */
	private ImsUserModel		m_imsUserModel;
	private CacheData			m_cache;
	private TextView			m_textTip;

	private UserLoginUtil		m_LoginUtil;				// 登录工具

	private MyApplication		m_application;

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		setContentView ( R.layout.activity_login );

		m_btnLogin = ( Button ) this.findViewById ( R.id.btn_login );
		m_btnRegister = ( Button ) this.findViewById ( R.id.btn_register );
		m_textTip = ( TextView ) this.findViewById ( R.id.text_tip );
		m_editPassword = ( EditTextWithDel ) this
				.findViewById ( R.id.edit_password );
		m_editUsername = ( EditTextWithDel ) this
				.findViewById ( R.id.edit_username );
		m_btnFindPassword = ( Button ) this.findViewById ( R.id.button_password );

		m_application = ( MyApplication ) this.getApplication ( );

		// The util is created and this activity is registered as its LoginInter before any Login
		// call can happen, so no callback is lost.
		m_LoginUtil = new UserLoginUtil ( this );
		m_LoginUtil.SetLoginInter ( this );

		m_cache = new CacheData ( this );

		// Must be loaded before the auto-login check below, which requires it.
		m_imsUserModel = m_cache.getImsUserModel ( );

		// 初始化UserName和Password
		if ( DBMgr.GetLastLoginUsername ( ) != null
				&& !DBMgr.GetLastLoginUsername ( ).equals ( "" ) )
		{
			m_editUsername.setText ( DBMgr.GetLastLoginUsername ( ) );
		}

		if ( DBMgr.GetLastLoginUserpwd ( ) != null
				&& !DBMgr.GetLastLoginUserpwd ( ).equals ( "" ) )
		{
			m_editPassword.setText ( DBMgr.GetLastLoginUserpwd ( ) );

		}

		// 有缓存的账号密码和用户信息时自动登录
		if ( DBMgr.GetLastLoginUsername ( ) != null
				&& !DBMgr.GetLastLoginUsername ( ).equals ( "" )
				&& DBMgr.GetLastLoginUserpwd ( ) != null
				&& !DBMgr.GetLastLoginUserpwd ( ).equals ( "" )
				&& m_imsUserModel != null )
		{
			// 如果UserModel==null 则清空密码
			if ( m_imsUserModel == null )
			{
				DBMgr.UpdateLastLoginUser ( DBMgr.GetLastLoginUsername ( ) , "" );
			}

			// Arguments go password first, then username, matching Login's signature.
			Login ( DBMgr.GetLastLoginUserpwd ( ) , DBMgr.GetLastLoginUsername ( ) );
		}

		// 跳转注册
		m_btnRegister.setOnClickListener ( new View.OnClickListener ( )
		{
			@Override
			public void onClick ( View view )
			{
				Intent intent = new Intent ( LoginActivity.this , //
						RegisterActivity.class );

				startActivity ( intent );
				overridePendingTransition (
						R.anim.in_from_right , R.anim.out_to_left );
			}
		} );

		// 登入事件
		m_btnLogin.setOnClickListener ( new View.OnClickListener ( )
		{
			@Override
			public void onClick ( View view )
			{
				String szPassword = m_editPassword.getText ( ).toString ( );
				String szUsername = m_editUsername.getText ( ).toString ( );

				// 数据校验
				if ( szUsername != null && !szUsername.equals ( "" ) )
				{
					if ( szPassword != null && !szPassword.equals ( "" ) )
					{
						Login ( szPassword , szUsername );
					}
					else
					{
						Toast.makeText ( LoginActivity.this , "密码不能为空" , Toast.LENGTH_SHORT ).show ( );
					}
				}
				else
				{
					Toast.makeText ( LoginActivity.this , "用户名不能为空" ,
							Toast.LENGTH_SHORT ).show ( );
				}
			}
		} );

		// 密码找回
		m_btnFindPassword.setOnClickListener ( new View.OnClickListener ( )
		{
			@Override
			public void onClick ( View v )
			{
				Intent intent = new Intent ( LoginActivity.this , //
						FindPasswordActivity.class );

				startActivity ( intent );
				overridePendingTransition (
						R.anim.in_from_right , R.anim.out_to_left );
			}
		} );
	}

	// 登录
	private void Login ( String szPassword , String szUsername )
	{
		// Disabled so repeated taps cannot start a second request. OnHttpRequestSuccess,
		// OnHttpRequestError, OnHttpError and the cancel button each re-enable it.
		m_btnLogin.setEnabled ( false );

		m_progressDialog = new ProgressDialog ( this );
		m_progressDialog.setMessage ( "登录中..." );
		// Back and outside taps cannot close the dialog; only the cancel button can. That button
		// only dismisses the dialog and re-enables login, and makes no call to m_LoginUtil.
		m_progressDialog.setCancelable ( false );
		m_progressDialog.setProgressStyle ( ProgressDialog.STYLE_SPINNER );
		m_progressDialog.setButton ( "取消" ,
				new DialogInterface.OnClickListener ( )
				{
					@Override
					public void onClick ( DialogInterface dialog , int which )
					{
						m_progressDialog.dismiss ( );
						m_btnLogin.setEnabled ( true );
					}
				} );
		m_progressDialog.show ( );

		// UserLogin takes username first, the reverse of Login's parameters.
		m_LoginUtil.UserLogin ( szUsername , szPassword );
	}

	/**
	 * Only the XNS_IM namespace is handled; any other namespace or command is ignored.
	 */
	public void OnC2SReceivedPacket ( CmdPacket InCmdPacket )
	{
		String szXNS = InCmdPacket.GetXns ( );
		String szCmd = InCmdPacket.GetCmd ( );

		if ( szXNS.equals ( "XNS_IM" ) )
		{
			// 用户上线
			if ( szCmd.equals ( "FETCH_USER_LOGIN" ) )
			{
				OnLogin ( InCmdPacket );
			}

			// 处理加入企业返回消息
			else if ( szCmd.equals ( "FETCH_USER_LOGIN_JOIN" ) )
			{
				OnFetchUserLoginJoin ( InCmdPacket );
			}
		}

	}

	/**
	 * Fills a fresh model from the packet through m_IMCImpl and caches it, which lets the next
	 * launch auto-login. The saved credentials are the edit-field contents, which onCreate
	 * prefilled when auto-login ran.
	 */
	private void OnLogin ( CmdPacket inCmdPacket )
	{
		ImsUserModel userModel = new ImsUserModel ( );
		m_application.m_IMCImpl.PopCmdPacketToImsLocalUserModel ( inCmdPacket , userModel );
		m_cache.SetImsUserModel ( userModel );

		// 更新DB缓存账号密码
		String szPassword = m_editPassword.getText ( ).toString ( );
		String szUsername = m_editUsername.getText ( ).toString ( );
		DBMgr.UpdateLastLoginUser ( szUsername , szPassword );

		m_progressDialog.dismiss ( );

		// Departments are requested first, then the TCP connection is opened.
		m_LoginUtil.GetDepartmentsAndUsersByCompanyid ( );
		m_LoginUtil.TcpConnect ( );

	}

	private void OnFetchUserLoginJoin ( CmdPacket InCmdPacket )
	{	
		// Join replies are not handled on this screen; they are queued on the application's
		// pending list.
		m_application.m_IMCImpl.GetUnOperationMsgList ( ).add ( InCmdPacket );
	}

	public void OnHttpRequestSuccess ( JSONArray jsonArray )
	{
		m_btnLogin.setEnabled ( true );

		if ( m_progressDialog != null )
		{
			m_progressDialog.dismiss ( );
		}

		String strPacket = null;
		// Packets are dispatched in array order. For example ["a","b"] calls OnC2SReceivedPacket
		// twice. A string that fails to read or parse is skipped silently and the loop continues.
		for ( int i = 0 ; i < jsonArray.length ( ) ; ++i )
		{
			try
			{
				strPacket = jsonArray.getString ( i );
				CmdPacket cmdPacket = new CmdPacket ( );
				cmdPacket.SetString ( strPacket );

				OnC2SReceivedPacket ( cmdPacket );

			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Expects a JSON object with a "ret" field. If the text is not JSON or "ret" is missing,
	 * getString throws, the stack trace is logged and no message is shown. A null message shows
	 * nothing either.
	 */
	public void OnHttpRequestError ( String szErrorMsg )
	{
		m_btnLogin.setEnabled ( true );

		if ( m_progressDialog != null )
		{
			m_progressDialog.dismiss ( );
		}

		if ( szErrorMsg != null )
		{
			try
			{
				JSONObject dataJson = new JSONObject ( szErrorMsg );

				String szRet = dataJson.getString ( "ret" );
				if ( szRet != null && szRet.equals ( "error" ) )
				{
					Toast toast = Toast.makeText (
							LoginActivity.this , "您输入的密码错误" , Toast.LENGTH_SHORT );
					toast.show ( );
				}
				else if ( szRet != null && szRet.equals ( "noExist" ) )
				{
					Toast toast = Toast.makeText (
							LoginActivity.this , "您输入的帐号不存在" , Toast.LENGTH_SHORT );
					toast.show ( );
				}
				else if ( szRet != null && szRet.equals ( "waiting" ) )
				{
					Toast toast = Toast.makeText ( LoginActivity.this ,
							"企业管理员审核中,请等待!" , Toast.LENGTH_SHORT );
					toast.show ( );
				}
				else if ( szRet != null && szRet.equals ( "setting" ) )
				{
					WaitOperation ( );
				}
				else
				{
					// Any other value is treated as the compound "result:extra" form that
					// MoreOperation parses.
					MoreOperation ( szRet );
				}

			}
			catch ( JSONException e )
			{
				e.printStackTrace ( );
			}
		}
	}

	/**
	 * Called when no reply was received at all, so there is no ret to inspect.
	 */
	public void OnHttpError ( )
	{
		m_btnLogin.setEnabled ( true );

		if ( m_progressDialog != null )
		{
			m_progressDialog.dismiss ( );
		}

		Toast toast = Toast.makeText (
				LoginActivity.this , "网络异常" , Toast.LENGTH_SHORT );
		toast.show ( );

	}

	/** "ret":"setting" 时询问是否重新选择企业 */
	private void WaitOperation ( )
	{
		// Confirm reopens JoinCreateCompanyActivity with the current form credentials and no
		// realname; cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder ( this );
		builder.setTitle ( "选择企业" );
		builder.setMessage ( "企业管理员审核中,是否重新选择企业?" );

		builder.setPositiveButton ( "确认" , new DialogInterface.OnClickListener ( )
		{

			@Override
			public void onClick ( DialogInterface dialog , int which )
			{
				Intent intent = new Intent ( LoginActivity.this , //
						JoinCreateCompanyActivity.class );
				intent.putExtra ( "username" , m_editUsername.getText ( ).toString ( ) );
				intent.putExtra ( "password" , m_editPassword.getText ( ).toString ( ) );

				startActivity ( intent );
				overridePendingTransition (
						R.anim.in_from_right , R.anim.out_to_left );

			}
		} );
		builder.setNegativeButton ( "取消" , null );
		builder.create ( );
		builder.show ( );
	}

	/** 处理更多操作 */
	private void MoreOperation ( String strOperation )
	{
		if ( strOperation != null )
		{
			// ret格式为 "结果:附加信息"
			String[] array = strOperation.split ( ":" );

			String strResult = array[ 0 ];
			final String strTip = array[ 1 ];

			if ( strResult.equals ( "waiting" ) )
			{
				Toast toast = Toast.makeText ( LoginActivity.this , "企业管理员审核中,请等待!" ,
						Toast.LENGTH_SHORT );
				toast.show ( );
				Waitting ( strTip );
			}
			else
			{
				RefuseOperation ( strTip );
			}
		}
	}

	/** 拒绝加入企业 */
	private void RefuseOperation ( final String strTip )
	{

		// The positive button dials strTip with ACTION_CALL. The negative button reopens company
		// selection with the current form credentials.
		AlertDialog.Builder builder = new AlertDialog.Builder ( this );
		builder.setTitle ( "选择企业" );
		builder.setMessage ( "您的申请被企业管理员拒绝!" );

		builder.setPositiveButton ( "联系管理员" , new DialogInterface.OnClickListener ( )
		{
			@Override
			public void onClick ( DialogInterface dialog , int which )
			{
				Intent intent = new Intent ( Intent.ACTION_CALL , Uri.parse ( "tel:" + strTip ) );
				LoginActivity.this.startActivity ( intent );

			}
		} );
		builder.setNegativeButton ( "重新选择" , new DialogInterface.OnClickListener ( )
		{
			@Override
			public void onClick ( DialogInterface dialog , int which )
			{
				Intent intent = new Intent ( LoginActivity.this , //
						JoinCreateCompanyActivity.class );
				intent.putExtra ( "username" , m_editUsername.getText ( ).toString ( ) );
				intent.putExtra ( "password" , m_editPassword.getText ( ).toString ( ) );

				startActivity ( intent );
				overridePendingTransition ( R.anim.in_from_right , R.anim.out_to_left );

			}
		} );
		builder.create ( );
		builder.show ( );
	}

	private void Waitting ( String strTip )
	{
		m_textTip.setVisibility ( View.VISIBLE );

		// The tip is the countdown length in seconds; a non-numeric tip makes Integer.valueOf
		// throw here.
		int nTip = Integer.valueOf ( strTip );

		new UpdateUITask ( nTip ).execute ( );
	}

	/**
	 * Counts down on a background thread, sleeping about one second before publishing each value.
	 * For example, a count of 3 shows 3, then 2, then 1, and then the tip is hidden. A count of 0
	 * skips the loop and hides the tip at once.
	 */
	private class UpdateUITask extends AsyncTask<Integer , Integer , Integer>
	{
		/**
		 * Remaining seconds. After construction only doInBackground changes it; the UI reads the
		 * published copies instead.
		 */
		int	m_nCount;

		public UpdateUITask ( int nCount )
		{
			m_nCount = nCount;
		}

		@Override
		protected Integer doInBackground ( Integer ... params )
		{
			while ( m_nCount != 0 )
			{
				try
				{
					Thread.sleep ( 1000 );
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace ( );
				}
				publishProgress ( m_nCount );
				m_nCount--;
			}

			return 0;
		}

		@Override
		protected void onPostExecute ( Integer result )
		{
			m_textTip.setVisibility ( View.GONE );

			super.onPostExecute ( result );
		}

		@Override
		protected void onProgressUpdate ( Integer ... values )
		{
			// Runs on the main thread, so updating the TextView is allowed here but not in
			// doInBackground.
			m_textTip.setText ( String.format ( "企业管理员审核中,请等待(%s)" , values[ 0 ] ) );

			super.onProgressUpdate ( values );
		}

	}

	@Override
	public boolean onKeyDown ( int keyCode , KeyEvent event )
	{
		boolean result = false;
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Stops packet notifications before finishing. onDestroy repeats the call, so on back
			// it runs twice.
			m_LoginUtil.RemovePacketNotify ( );
			finish ( );
			result = true;
		}
		else
		{
			result = super.onKeyDown ( keyCode , event );
		}
		return result;
	}

	@Override
	protected void onDestroy ( )
	{
		m_LoginUtil.RemovePacketNotify ( );
		super.onDestroy ( );
	}

	// 跳转下页面
	@Override
	public void JumpNextPage ( )
	{
		// Reached through LoginInter once login completes. It opens MainActivity, closes this
		// screen, and then stops notifications so none reach the finished activity.
		Intent intent = new Intent ( this , MainActivity.class );
		startActivity ( intent );
		overridePendingTransition ( R.anim.in_from_right , R.anim.out_to_left );

		finish ( );
		m_LoginUtil.RemovePacketNotify ( );
	}
}
