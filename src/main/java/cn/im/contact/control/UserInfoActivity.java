/*
 * Shows one colleague's profile and lets the user call, text or email them, start a chat, or copy
 * them into the phone's address book. The user ID passed in the launching Intent selects the full
 * record from the application cache, and UpdateUI renders that record into the views, including
 * one clickable row per extra contact entry. The record held in m_toUserInfo is replaced when a
 * FETCH_USER_INFO packet arrives (pushed, or unpacked from an HTTP JSON array) or when a child
 * screen returns result code 20, and each replacement ends in UpdateUI. Every click handler reads
 * m_toUserInfo when it fires, so it always acts on the latest record. Leaving the screen cancels
 * Volley requests tagged "memebrinfo" and unregisters the packet listener that onCreate added.
 */
package cn.im.contact.control;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.net.ResponseSuccess;
import cn.im.view.ActionSheetDialog;
import cn.im.view.ActionSheetDialog.OnSheetItemClickListener;
import cn.im.view.ActionSheetDialog.SheetItemColor;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;

/**
 * Implements IHttpRequest so JSON array responses arrive through OnHttpRequestSuccess; pushed
 * packets reach OnC2SReceivedPacket after onCreate registers this object with the application's
 * m_responseSuccess.
 */
public class UserInfoActivity extends BaseActivity implements IHttpRequest {

	private TextView m_textTitle;
	private TextView m_textBack;
	private TextView m_textRight;
	private TextView m_textAddress;
	private TextView m_textEmail;
	private TextView m_textRegion;
	private TextView m_textMobile;
	private TextView m_textName;
	private TextView m_textDescription;
	private TextView m_textTelephone;
	private ImageView m_imageHead;
	private RequestQueue m_queue;
	private MyApplication m_application;
	/**
	 * The profile on display. It is reassigned in onCreate, OnFetchUserInfo and onActivityResult,
	 * and every listener below reads the field itself rather than a copy.
	 */
	private ImsUserModel m_toUserInfo;
	/**
	 * Holds the "isfrom" extra; the value "userchat" makes the chat row close this screen instead
	 * of opening another chat.
	 */
	private String m_strFrom;

	// 发送邮件布局
	private RelativeLayout m_layoutEmail;

	private RelativeLayout m_layoutAddress;
	private RelativeLayout m_layoutMobile;
	private RelativeLayout m_layoutLocation;
	private LinearLayout m_layoutUserChat;
	private LinearLayout m_layoutDailNumber;
	private LinearLayout m_layoutMoreContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textRight = (TextView) findViewById(R.id.text_right);
		m_textAddress = (TextView) findViewById(R.id.text_address); // 工作地址
		m_textEmail = (TextView) findViewById(R.id.text_email);
		m_textRegion = (TextView) findViewById(R.id.text_region);
		m_textMobile = (TextView) findViewById(R.id.text_mobile);
		// Bound to the text_department view, but UpdateUI fills it with the real name.
		m_textName = (TextView) findViewById(R.id.text_department);
		m_textDescription = (TextView) findViewById(R.id.text_description);
		m_textTelephone = (TextView) findViewById(R.id.text_telphone);

		m_imageHead = (ImageView) findViewById(R.id.image_head);

		m_layoutAddress = (RelativeLayout) findViewById(R.id.layout_set_address);
		m_layoutMobile = (RelativeLayout) findViewById(R.id.layout_set_mobile);
		m_layoutEmail = (RelativeLayout) findViewById(R.id.layout_set_email);
		m_layoutLocation = (RelativeLayout) findViewById(R.id.layout_set_location);
		m_layoutUserChat = (LinearLayout) findViewById(R.id.layout_user_chat);
		m_layoutDailNumber = (LinearLayout) findViewById(R.id.layout_mobile);
		m_layoutMoreContacts = (LinearLayout) findViewById(R.id.layout_more_contacts);

		m_textTitle.setText("个人信息");
		m_textBack.setVisibility(View.VISIBLE);
		m_textRight.setVisibility(View.VISIBLE);
		m_textRight.setText("更多");

		m_application = (MyApplication) getApplication();
		// Shared application queue; requests tagged "memebrinfo" are cancelled on every exit path
		// below.
		m_queue = m_application.getmRequestQueue();
		// Registering here makes this activity receive packets until it is destroyed.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		// Only m_ulUserID of the passed model is used; the next statement swaps in the cache's
		// full record for that ID, looked up among all members.
		m_toUserInfo = getIntent().getParcelableExtra(
				"cn.zhenghe.ImsUserInfo");

		// 从缓存中获取完整的用户资料
		m_toUserInfo = m_application
				.GetCacheInstance()
				.getUserModelByID(m_toUserInfo.m_ulUserID,
						m_application.GetCacheInstance().GetAllMember());
		m_strFrom = getIntent().getStringExtra("isfrom");

		// Runs after m_toUserInfo holds the cached record, so the first render shows the full
		// profile.
		UpdateUI();

		// 功能实现
		m_textRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new sheet is built on every tap, with items in this order: SMS, email, import
				// to contacts, then edit when allowed.
				ActionSheetDialog actionSheetDialog = new ActionSheetDialog(
						UserInfoActivity.this)
						.builder()
						.setCancelable(false)
						.setCanceledOnTouchOutside(true)
						.addSheetItem("发短信", SheetItemColor.Blue,
								new OnSheetItemClickListener() {

									@Override
									public void onClick(int which) {
										PopMsgSheetDialog();
									}
								})
						.addSheetItem("发邮件", SheetItemColor.Blue,
								new OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// 收件人
										String email = "";
										// A null address leaves a single empty recipient, so the
										// mail app opens with the To field blank.
										if (m_toUserInfo.m_strEmail != null) {
											email = m_toUserInfo.m_strEmail;
										}

										String[] reciver = new String[] { email };
										String subject = "";// 主题
										String content = "";// 内容

										Intent mEmailIntent = new Intent(
												android.content.Intent.ACTION_SEND);
										// The rfc822 type makes the chooser offer apps that handle
										// email messages.
										mEmailIntent.setType("message/rfc822");
										mEmailIntent.putExtra(
												android.content.Intent.EXTRA_EMAIL,
												reciver);
										mEmailIntent.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												subject);
										mEmailIntent.putExtra(
												android.content.Intent.EXTRA_TEXT,
												content);
										startActivity(Intent
												.createChooser(mEmailIntent,
														"请选择邮件发送软件"));
									}
								})
						.addSheetItem("导入联系人信息", SheetItemColor.Blue,
								new OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										AddNewContact();
									}
								});

				// 只有本单位创建者才显示编辑资料
				if (m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyCreator == m_application.m_IMCImpl
						.GetLocalUserModel().m_ulUserID
						&& m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyCreator != 0
						&& m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID != 0) {
					// Reached only when the local user created the company and both IDs are
					// nonzero; without the zero checks, two unset IDs (0 and 0) would match. Edit
					// is launched with request code 100.
					actionSheetDialog.addSheetItem("编辑资料",
							SheetItemColor.Blue, new OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									Intent intent = new Intent(
											UserInfoActivity.this,
											ManageUserInfoActivity.class);
									Bundle bundle = new Bundle();
									bundle.putParcelable("data",
											m_toUserInfo);
									intent.putExtras(bundle);
									startActivityForResult(intent, 100);
									overridePendingTransition(
											R.anim.in_from_right,
											R.anim.out_to_left);
								}
							}).show();
				} else {
					// Non-creators get the sheet without the edit item.
					actionSheetDialog.show();
				}
			}
		});

		// 发起聊天
		m_layoutUserChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares against the cache's own user model, so tapping chat on one's own
				// profile only shows a toast.
				if (m_toUserInfo.m_ulUserID == m_application
						.GetCacheInstance().getImsUserModel().m_ulUserID) {
					Toast.makeText(UserInfoActivity.this, "不能跟自己聊天",
							Toast.LENGTH_SHORT).show();
				} else if (m_strFrom != null && m_strFrom.equals("userchat")) {
					// Opened from a chat with this user, so closing returns to that chat instead
					// of stacking a second one.
					finish();
					overridePendingTransition(R.anim.in_from_left,
							R.anim.out_to_right);

				} else {
					Intent intent = new Intent(UserInfoActivity.this,
							UserChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.zhenghe.ImsUserInfo",
							m_toUserInfo);
					intent.putExtras(bundle);
					// Request code 20 here matches the result code that onActivityResult checks;
					// it checks only the result code.
					startActivityForResult(intent, 20);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}

			}
		});

		// 拨打电话
		m_layoutDailNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				PopMobileSheetDialog();
			}
		});

		// 拔打手机号
		m_layoutMobile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// 获得要拔打的手机号码
				final String strMobileString = m_textMobile.getText()
						.toString();
				// Reads the displayed text, which UpdateUI fills with the trimmed username; an
				// empty row opens no dialog.
				if (strMobileString == null || strMobileString.equals("")) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						UserInfoActivity.this);
				builder.setTitle("拨打电话");
				builder.setMessage("确定拨打电话：" + strMobileString);
				builder.setCancelable(true);

				// 确认拔打
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// ACTION_CALL places the call directly without the dialer, which
								// needs the CALL_PHONE permission.
								Intent intent = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:" + strMobileString));
								startActivity(intent);
							}
						});

				// 发短信
				builder.setNegativeButton("发短信",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The smsto: URI opens the SMS app addressed to this number, with
								// the body prefilled by the extra below.
								Intent intent = new Intent(
										Intent.ACTION_SENDTO,
										Uri.parse("smsto:" + strMobileString));
								intent.putExtra("sms_body", "易通:");
								startActivity(intent);
							}
						});

				// show() builds and displays the dialog itself.
				builder.create();
				builder.show();
			}
		});

		m_textBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same cleanup as the hardware back key in onKeyDown; finish() later leads to
				// onDestroy, which repeats it.
				m_queue.cancelAll("memebrinfo");
				m_application.m_responseSuccess
						.RemovePacketNotifyListener(UserInfoActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		// Tapping the avatar opens the full-size image screen with the whole model.
		m_imageHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserInfoActivity.this,
						BigImageViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("cn.zhenghe.ImsUserInfo",
						m_toUserInfo);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Also when the chat button or the system closes this screen, not the back paths.
		m_queue.cancelAll("memebrinfo");
		m_application.m_responseSuccess
				.RemovePacketNotifyListener(UserInfoActivity.this);
		super.onDestroy();
	}

	/**
	 * Consumes the back key and returns true, so the default back handling never runs; other keys
	 * fall through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			m_queue.cancelAll("memebrinfo");
			m_application.m_responseSuccess
					.RemovePacketNotifyListener(UserInfoActivity.this);
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 更新UI 更新个人信息相关的UI界面
	 */
	private void UpdateUI() {
		// Null city or region become empty strings in the region line, so city "X" with a null
		// region shows "X " (trailing space). The avatar URL built next ends in m_ulEdittime, so
		// it changes whenever the profile's edit time does.
		m_textAddress.setText(m_toUserInfo.m_strAddress);
		m_textName.setText(m_toUserInfo.m_strRealName);
		m_textDescription.setText(m_toUserInfo.m_strTheme);
		m_textMobile.setText(m_toUserInfo.m_strUsername.trim());
		m_textTelephone.setText(m_toUserInfo.m_strTelephone);
		m_textEmail.setText(m_toUserInfo.m_strEmail);
		m_textRegion.setText(String.format("%s %s",
				m_toUserInfo.m_strCity == null ? "" : m_toUserInfo.m_strCity,
				m_toUserInfo.m_strRegion == null ? ""
						: m_toUserInfo.m_strRegion));

		// 拼凑图片url地址
		String szSrcPic = ResponseSuccess.HTTPURL + "user/headericon/"
				+ m_toUserInfo.m_ulUserID + "/" + m_toUserInfo.m_ulEdittime;

		// 显示用户头像到界面
		ImageLoader.getInstance().displayImage(szSrcPic, m_imageHead);

		// 显示更多联系方式 (in place of the rows an earlier call added)
		m_layoutMoreContacts.removeAllViews();
		// Returning here leaves the list empty, because it was just cleared.
		String strContacts = m_toUserInfo.m_strContacts;
		if (strContacts == null || strContacts.equals("")) {
			return;
		}

		// Contacts are comma-separated "type:value" pairs. For example, "home:123,fax:456" gives
		// two rows: home/123 and fax/456. Each entry needs a ':' because contact[1] is read; the
		// value is all text after the first one, and may be empty.
		String[] arrayStrings = strContacts.split(",");
		for (int i = 0; i < arrayStrings.length; i++) {
			final String[] contact = arrayStrings[i].split(":", 2);
			View view = LayoutInflater.from(UserInfoActivity.this).inflate(
					R.layout.user_info_item, null);
			TextView textType = (TextView) view.findViewById(R.id.text_type);
			TextView textValue = (TextView) view
					.findViewById(R.id.text_type_value);

			textType.setText(contact[0]);
			// contact[1] is the text after the first ':', so "tel:1:2" shows type "tel" and value
			// "1:2".
			textValue.setText(contact[1]);

			// 监听事件
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 拔打电话
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UserInfoActivity.this);
					builder.setTitle("拨打电话");
					// Each row's listener captures its own contact array, so each row dials its
					// own value.
					builder.setMessage("确定拨打电话：" + contact[1]);
					builder.setCancelable(true);

					// 确认拔打
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_CALL, Uri
													.parse("tel:" + contact[1]));
									startActivity(intent);
								}
							});

					// 取消
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel only closes the dialog.
									dialog.dismiss();
								}
							});

					builder.create();
					builder.show();
				}
			});

			// Rows are appended in the order they appear in the comma-separated string.
			m_layoutMoreContacts.addView(view);
		}
	}

	/**
	 * 短信息对话框
	 */
	private void PopMsgSheetDialog() {
		// Lists the trimmed username as the mobile number, the telephone if it is non-empty, then
		// every extra contact entry. Each item opens an SMS to that number.
		ActionSheetDialog actionMsgSheetDialog = new ActionSheetDialog(
				UserInfoActivity.this).builder().setCancelable(false)
				.setCanceledOnTouchOutside(true);

		// 手机号码短信
		actionMsgSheetDialog.addSheetItem(
				"手机：" + m_toUserInfo.m_strUsername.trim(),
				SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
								.parse("smsto:"
										+ m_toUserInfo.m_strUsername.trim()));
						// The body is prefilled with a fixed prefix.
						intent.putExtra("sms_body", "Acme Inc. IM:");
						startActivity(intent);
					}
				});

		// 普通电话短信
		if (m_toUserInfo.m_strTelephone != null
				&& !m_toUserInfo.m_strTelephone.equals("")) {
			actionMsgSheetDialog.addSheetItem("电话："
					+ m_toUserInfo.m_strTelephone, SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							Intent intent = new Intent(
									Intent.ACTION_SENDTO,
									Uri.parse("smsto:"
											+ m_toUserInfo.m_strTelephone));
							intent.putExtra("sms_body", "Acme Inc. IM:");
							startActivity(intent);
						}
					});
		}

		// 显示更多联系方式
		if (m_toUserInfo != null) {
			String strContacts = m_toUserInfo.m_strContacts;
			if (strContacts != null && !strContacts.equals("")) {

				String[] arrayStrings = strContacts.split(",");
				for (int i = 0; i < arrayStrings.length; i++) {
					final String[] contact = arrayStrings[i].split(":", 2);
					// The label is the raw "type:value" entry, e.g. "fax:456", while the SMS goes
					// to contact[1], "456".
					actionMsgSheetDialog.addSheetItem(arrayStrings[i],
							SheetItemColor.Blue,
							new OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									Intent intent = new Intent(
											Intent.ACTION_SENDTO,
											Uri.parse("smsto:"
													+ contact[1]));
									intent.putExtra("sms_body", "Acme Inc. 易通:");
									startActivity(intent);
								}
							});
				}
			}
		}

		// 显示界面
		actionMsgSheetDialog.show();
	}

	/**
	 * 拔打电话对话框
	 */
	private void PopMobileSheetDialog() {
		// Mirrors PopMsgSheetDialog item for item, but each choice places a call with ACTION_CALL
		// instead of opening an SMS.
		ActionSheetDialog actionSheetDialog = new ActionSheetDialog(
				UserInfoActivity.this).builder().setCancelable(false)
				.setCanceledOnTouchOutside(true);

		// 拔打手机号码
		actionSheetDialog.addSheetItem(
				"手机：" + m_toUserInfo.m_strUsername.trim(),
				SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:"
										+ m_toUserInfo.m_strUsername.trim()));
						startActivity(intent);
					}
				});

		// 拔打普通电话
		if (m_toUserInfo.m_strTelephone != null
				&& !m_toUserInfo.m_strTelephone.equals("")) {
			// Added only for a non-null, non-empty telephone, so the sheet can hold just the
			// mobile item.
			actionSheetDialog.addSheetItem("电话："
					+ m_toUserInfo.m_strTelephone, SheetItemColor.Blue,
					new OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:"
											+ m_toUserInfo.m_strTelephone));
							startActivity(intent);
						}
					});
		}

		// 显示更多联系方式
		if (m_toUserInfo != null) {
			String strContacts = m_toUserInfo.m_strContacts;
			if (strContacts != null && !strContacts.equals("")) {

				String[] arrayStrings = strContacts.split(",");
				for (int i = 0; i < arrayStrings.length; i++) {
					final String[] contact = arrayStrings[i].split(":", 2);
					// Entries are split on ',' with the same format as in UpdateUI, so "home:123"
					// is listed as-is and dials "123".
					actionSheetDialog.addSheetItem(arrayStrings[i],
							SheetItemColor.Blue,
							new OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {

									// 拔打电话
									Intent intent = new Intent(
											Intent.ACTION_CALL, Uri
													.parse("tel:"
															+ contact[1]));
									startActivity(intent);
								}
							});
				}
			}
		}

		// 显示界面
		actionSheetDialog.show();
	}

	/**
	 * 新增联系人
	 */
	private void AddNewContact() {
		// 向"raw_contacts"表插入一条空记录，以获得rawContactId
		// 需要注意“raw_contacts”表和“data”表插入记录的时候是有顺序的，即先raw_contacts再data
		ContentValues values = new ContentValues();
		// An empty ContentValues is enough to create the raw contact; its ID comes back in the
		// returned Uri.
		Uri rawContactUri = UserInfoActivity.this.getContentResolver()
				.insert(RawContacts.CONTENT_URI, values);
		long rawContactId = 0;

		try {
			// If the insert returns null or a Uri without a numeric ID, parseId throws, which is
			// caught here. That happens, for example, when contacts access is denied. In that case
			// nothing else is written.
			rawContactId = ContentUris.parseId(rawContactUri);
		} catch (Exception e) {
			Toast.makeText(UserInfoActivity.this, "请设置易通允许访问通讯录",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 向data表插入姓名数据(选择其中一个名称)
		String strName = "";
		// Real name wins, then company name. If both are empty or null, no name row is written.
		if (m_toUserInfo.m_strRealName != null && !"".equals(m_toUserInfo.m_strRealName)) {
			strName = m_toUserInfo.m_strRealName;
		} else if (m_toUserInfo.m_strCompanyName != null && !"".equals(m_toUserInfo.m_strCompanyName)) {
			strName = m_toUserInfo.m_strCompanyName;
		}

		if (!"".equals(strName)) {
			values.clear();
			// Every data row points at the new raw contact through RAW_CONTACT_ID. The one values
			// object is reused, so clear() drops the previous row's columns first.
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.GIVEN_NAME, strName);// 设置联系人名字
			UserInfoActivity.this.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
		}


		// 向data表插入电话数据（手机）：
		if (!"".equals(m_toUserInfo.m_strMobile)) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, m_toUserInfo.m_strMobile);
			// Stored as a mobile number; the telephone and username rows below are both stored as
			// work numbers.
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			UserInfoActivity.this.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
		}

		// 向data表插入电话数据（固话）：
		if (!"".equals(m_toUserInfo.m_strTelephone)) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, m_toUserInfo.m_strTelephone);
			values.put(Phone.TYPE, Phone.TYPE_WORK);
			UserInfoActivity.this.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
		}

		// 向data表插入电话数据（易通）：
		if (!"".equals(m_toUserInfo.m_strUsername)) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			// The untrimmed username is saved here, while the screens show and dial the trimmed
			// form.
			values.put(Phone.NUMBER, m_toUserInfo.m_strUsername);
			values.put(Phone.TYPE, Phone.TYPE_WORK);
			UserInfoActivity.this.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
		}

		// 向data表插入电子邮件数据
		if (!"".equals(m_toUserInfo.m_strEmail)) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			// Email.DATA is the column holding the address itself.
			values.put(Email.DATA,m_toUserInfo.m_strEmail);
			values.put(Email.TYPE, Email.TYPE_WORK);
			UserInfoActivity.this.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
		}

		// 向data表插入地址数据
		if (!"".equals(m_toUserInfo.m_strAddress)) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			// The address is stored as one formatted string, not split into street, city and other
			// parts.
			values.put(StructuredPostal.FORMATTED_ADDRESS,m_toUserInfo.m_strAddress);
			values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
			UserInfoActivity.this.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
		}


		// Shown whenever the raw contact ID was obtained; the results of the data inserts are not
		// checked.
		Toast toast = Toast.makeText(UserInfoActivity.this, "联系人已导入成功到您的手机通讯录", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Entry point for both pushed packets and those unpacked by OnHttpRequestSuccess. Only
	 * namespace "XNS_IM" with command "FETCH_USER_INFO" is handled; all other packets are ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {

		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")
				&& szCmd.equals("FETCH_USER_INFO")) {
			// 处理个人信息获取应答
			OnFetchUserInfo(InCmdPacket);
		}
	}

	/**
	 * 个人信息获取
	 * 
	 * @param inCmdPacket
	 */
	private void OnFetchUserInfo(CmdPacket inCmdPacket) {
		// A new model is filled from the packet and replaces the cached one, so later clicks use
		// the fetched data.
		m_toUserInfo = new ImsUserModel();
		m_application.m_IMCImpl.PopCmdPacketToImsUserModel(inCmdPacket,
				m_toUserInfo);

		// UpdateUI below rewrites these same views, so the mobile row ends up showing the trimmed
		// username, not m_strMobile.
		m_textAddress.setText(m_toUserInfo.m_strAddress);
		m_textName.setText(m_toUserInfo.m_strRealName);
		m_textDescription.setText(m_toUserInfo.m_strTheme);
		m_textMobile.setText(m_toUserInfo.m_strMobile);
		m_textEmail.setText(m_toUserInfo.m_strEmail);

		UpdateUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 20 is handled, and the returned Intent is expected to carry a
		// Serializable ImsUserModel under "usermodel".
		if (resultCode == 20) {
			// 获取管理资料返回
			m_toUserInfo = (ImsUserModel) data
					.getSerializableExtra("usermodel");

			// A missing extra leaves m_toUserInfo null and skips the refresh.
			if (m_toUserInfo != null) {
				m_textAddress.setText(m_toUserInfo.m_strAddress);
				m_textName.setText(m_toUserInfo.m_strRealName);
				m_textDescription.setText(m_toUserInfo.m_strTheme);
				m_textMobile.setText(m_toUserInfo.m_strMobile);
				m_textEmail.setText(m_toUserInfo.m_strEmail);

				UpdateUI();
			}
		}
	}

	/**
	 * Each array element is the text of one command packet. Each is parsed and dispatched on its
	 * own, and an exception skips only that element: in a three-element array with a bad second
	 * one, the first and third are still handled.
	 */
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {

		/*
		 * 需要分析该数据包的内容，比如json字符串中包含多条数据包
		 */
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String tempString = jsonArray.getString(i);
				CmdPacket tempCmdPacket = new CmdPacket();
				tempCmdPacket.SetString(tempString);
				OnC2SReceivedPacket(tempCmdPacket);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Errors are ignored; the screen keeps showing the record it already has.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {

	}

}
