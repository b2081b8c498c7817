/*
 * Shows the first-start guide. The start button clears the "firstboot" setting through SetMgr,
 * then opens LoginActivity and closes the guide.
 */
package cn.im.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.im.R;
import cn.im.login.LoginActivity;
import cn.im.util.SetMgr;

/**
 * 首次启动的引导页：点击开始后不再显示，进入登录界面
 */
public class FirstWelcome extends BaseActivity {

	private Button m_btnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_welcome);

		m_btnStart = (Button) findViewById(R.id.btn_start);
		m_btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				//引导只显示一次
				SetMgr.PutBoolean("firstboot", false);

				Intent intent = new Intent(FirstWelcome.this, LoginActivity.class);
				startActivity(intent);
				// Finishing the guide means Back from the login screen does not return here.
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
}
