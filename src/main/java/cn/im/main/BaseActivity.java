package cn.im.main;

import android.app.Activity;

/**
 * 除 MainActivity、DepartmentActivity 外所有界面的基类
 */
public class BaseActivity extends Activity {

}
