/*
 * Runs a one-to-one chat screen: it shows stored messages for the partner, pulls pending
 * leave-word messages and older history from the server, and draws text, picture and voice bubbles
 * in a list. Outgoing text goes straight to m_IMCImpl.SendMessage. A picture or voice is first
 * added and stored locally, then uploaded by HTTP PUT under a random UUID. The message itself is
 * sent only when the upload reply's FETCH_CHAT_UPLOAD packet returns a resource id. Server packets
 * arrive through OnC2SReceivedPacket and HTTP results through OnHttpRequestSuccess. The paging
 * offset m_nStartNum and the attachment time m_ulUnixTime are shared state that many of these
 * paths read and move.
 */
package cn.im.contact.control;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.message.model.ImsMessage;
import cn.im.message.model.ImsMessageItem;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.net.IPacketNotify;
import cn.im.net.ResponseError;
import cn.im.net.ResponseSuccess;
import cn.im.util.CMTool;
import cn.im.util.DBMgr;
import cn.im.util.VoiceRecorder;
import cn.im.util.VoiceRecorder.RecorderCallBack;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChatActivity extends BaseActivity implements IPacketNotify,
		IHttpRequest {
	/**
	 * Created on the first press of the record button and reused for every later recording; its
	 * callback is MyRecorderCallBack.
	 */
	private VoiceRecorder m_voiceRecorder;

	private ImsUserModel m_localUserInfo;
	private ImsUserModel m_toUserInfo;

	private Button m_btnBack;
	private Button m_btnUser;
	private Button m_btnSend;
	private EditText m_editMessage;
	private ListView m_listViewChat;
	/**
	 * Rows the adapter draws, index 0 at the top; it stays null when either user is missing in
	 * onCreate.
	 */
	private List<ImsMessage> m_listMessage;
	private TextView m_textUserName;
	private ImageView m_imageChatMore;
	private ImageView m_imageVoice;
	private MyChatAdapter m_adapter;
	private LinearLayout m_layoutMore;
	private MediaPlayer m_mediaPlayer;
	/**
	 * One listener serves every bubble; it finds the message through the ChatFormClickPram tag set
	 * on each row.
	 */
	private final ChatFormClickListener m_chatFormClickListener = new ChatFormClickListener();

	private MyApplication m_application;
	/**
	 * Read from the "flag" extra; the value "1" hides the partner-info button.
	 */
	private String m_szflag;
	private RequestQueue m_queue;
	/**
	 * Time stamp of the last picture or voice added locally. It names the saved local file and is
	 * reused as the time of the message sent once the upload reply arrives, so the stored row and
	 * the sent message share one time.
	 */
	private long m_ulUnixTime;

	/**
	 * Paging offset shared by local loads and server history requests. FetchChatLog adds the rows
	 * it read, each send adds one, GetHistoryWord adds m_nRowcount before its reply arrives, and a
	 * full reload resets it to 0. Example: 10 rows loaded and one text sent gives 11; a scroll to
	 * the top then asks the server for rows from 11 and moves the offset to 21.
	 */
	private int m_nStartNum = 0;
	/**
	 * Rows asked for per server history page.
	 */
	private int m_nRowcount = 10;

	private RelativeLayout m_layoutWord;
	private Button m_btnRecord;
	/**
	 * True while the text box is shown; false while the hold-to-record button replaces it.
	 */
	private boolean m_bIsWordInput = true;

	/**
	 * Inflated on the first tap of the more icon and added again to m_layoutMore on each later
	 * open.
	 */
	private LinearLayout m_layoutChatMoreMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.user_chat);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnUser = (Button) findViewById(R.id.button_user);
		m_textUserName = (TextView) findViewById(R.id.text_username);
		m_listViewChat = (ListView) findViewById(R.id.list_chat);
		m_editMessage = (EditText) findViewById(R.id.edit_message);
		m_btnSend = (Button) findViewById(R.id.button_send);
		m_imageChatMore = (ImageView) findViewById(R.id.image_emotions);
		m_imageVoice = (ImageView) findViewById(R.id.image_voice);
		m_layoutMore = (LinearLayout) findViewById(R.id.layout_more);
		m_layoutMore.setVisibility(View.GONE);

		m_layoutWord = (RelativeLayout) findViewById(R.id.layout_word);
		m_btnRecord = (Button) findViewById(R.id.btn_record);

		// Without extras m_szflag stays null and the user button stays visible.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			m_szflag = getIntent().getExtras().getString("flag");
		}

		m_application = (MyApplication) this.getApplication();
		m_queue = m_application.getmRequestQueue();

		m_localUserInfo = m_application.GetCacheInstance().getImsUserModel();
		m_toUserInfo = this.getIntent().getParcelableExtra(
				"cn.zhenghe.ImsUserInfo");

		// When either user is missing, only the back button gets a listener, m_listMessage
		// stays null and no packets reach this screen.
		if (m_localUserInfo == null || m_toUserInfo == null) {
			Toast toast = Toast.makeText(this, "获取联系人信息失败",
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// Only a chat with both users takes packets and replies.
			m_application.m_responseSuccess.AddPacketNotifyListener(this);
			m_application.AddPacketNotifyListener(this);

			// Opening the chat clears the unread count kept for this partner, when such an item
			// exists.
			ImsMessageItem messageItem = m_application.m_IMCImpl
					.GetFriendMessage(m_toUserInfo.m_ulUserID);
			if (messageItem != null) {
				if (messageItem.m_nMessageCount != 0)
					messageItem.m_nMessageCount = 0;
			}

			m_listMessage = new ArrayList<ImsMessage>();
			m_adapter = new MyChatAdapter();
			m_listViewChat.setAdapter(m_adapter);

			// Local rows are shown first; GetLeaveWord then asks the server for waiting messages,
			// and its reply reloads the list from the local store.
			FetchChatLog(10);

			this.GetLeaveWord();

			m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			m_textUserName.setText(m_toUserInfo.m_strRealName);
			m_listViewChat.setSelected(true);

			// 设置监听
			m_listViewChat.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// History is requested only when scrolling stops with the first row visible;
					// each such stop sends one request at the current m_nStartNum.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						int position = m_listViewChat.getFirstVisiblePosition();
						if (position == 0) {
							GetHistoryWord();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			m_btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty box sends nothing; text of spaces only still goes out.
					if (m_editMessage.getText().length() == 0)
						return;
					ImsMessage message = new ImsMessage();
					message.m_ulToUserID = m_toUserInfo.m_ulUserID;
					message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
					message.m_ulTime = CMTool.getUnixTime();
					// Text passes through ChinaToEmotionReplace before sending, and getView
					// applies EmotionToChianReplace when drawing, so the two conversions pair up.
					message.m_szMessage = CMTool.ChinaToEmotionReplace(m_editMessage.getText()
							.toString());
					// Fixed font fields, the same values picture and voice messages carry.
					message.m_ulFontSize = 9;
					message.m_ulFontColor = 0x00000000;
					message.m_ulFontFlag = 0;
					message.m_szFontFace = "宋体";

					SendMessage(message);
				}
			});

			if (m_szflag != null && m_szflag.equals("1")) {
				m_btnUser.setVisibility(View.INVISIBLE);
			}
			m_btnUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserChatActivity.this,
							UserInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.zhenghe.ImsUserInfo",m_toUserInfo);
					intent.putExtras(bundle);
					// Request code 20 comes back to onActivityResult, which handles only
					// RESULT_LOAD_IMAGE and passes anything else to super.
					startActivityForResult(intent, 20);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			});

			m_editMessage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the text box scrolls to the bottom and closes the more panel;
					// returning false lets the text box still handle the touch itself.
					m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
					m_layoutMore.setVisibility(View.GONE);
					return false;
				}
			});

			// 语音按钮
			m_imageVoice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_layoutMore.setVisibility(View.GONE);

					// The keyboard is hidden before switching modes.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(),
							0);

					// Toggles between the text box and the record button and swaps the icon to the
					// other mode.
					if (m_bIsWordInput) {
						m_bIsWordInput = false;
						m_imageVoice.setImageResource(R.drawable.selector_chat_keyboard);
						m_layoutWord.setVisibility(View.GONE);
						m_btnRecord.setVisibility(View.VISIBLE);
					} else {
						m_bIsWordInput = true;
						m_imageVoice.setImageResource(R.drawable.selector_chat_voice);
						m_layoutWord.setVisibility(View.VISIBLE);
						m_btnRecord.setVisibility(View.GONE);
					}
				}
			});

			// 按住录音
			m_btnRecord.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						Log.i("RECORD", "RECORD   ACTION_DOWN");

						m_btnRecord.setBackgroundResource(R.drawable.selector_voice_press);
						m_btnRecord.setText("松开  结束");

						if (m_voiceRecorder == null) {
							m_voiceRecorder = new VoiceRecorder(
									UserChatActivity.this);
							m_voiceRecorder
									.SetCallBack(new MyRecorderCallBack());
						}

						// Every recording starts under the one name "temp.amr"; the callback
						// copies each finished file to a per-message name.
						m_voiceRecorder.Start("temp.amr");
						break;

					case MotionEvent.ACTION_MOVE:
						// A negative Y means the finger has moved above the top edge of the
						// button; releasing there cancels instead of sending.
						if (event.getY() < 0) {
							m_btnRecord.setText("松开取消发送");
						} else {
							m_btnRecord.setText("松开  结束");
						}

						break;

					case MotionEvent.ACTION_UP:
						Log.i("RECORD", "RECORD   ACTION_UP");

						m_btnRecord.setBackgroundResource(R.drawable.selector_voice);
						m_btnRecord.setText("按住  说话");

						// Same test as on move: released above the button the recording is
						// cancelled, released on or below it the recording is stopped.
						if (event.getY() < 0) {
							m_voiceRecorder.Cancel();
						} else {
							m_voiceRecorder.Stop();
						}
						break;

					case MotionEvent.ACTION_CANCEL:
						// A cancelled gesture always discards the recording.
						m_voiceRecorder.Cancel();

						m_btnRecord.setBackgroundResource(R.drawable.selector_voice);
						m_btnRecord.setText("按住  说话");
						break;

					default:
						break;
					}

					return false;
				}
			});

			// 发送图片
			m_imageChatMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editMessage.getWindowToken(),
							0);

					if (m_layoutChatMoreMain == null) {
						m_layoutChatMoreMain = (LinearLayout) LayoutInflater
								.from(UserChatActivity.this).inflate(
										R.layout.layout_chat_more, null);
						LinearLayout layoutChatMorePic = (LinearLayout) m_layoutChatMoreMain
								.findViewById(R.id.layout_chat_pic);
						layoutChatMorePic
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Opens the system picker over external images; the pick
										// returns to onActivityResult under RESULT_LOAD_IMAGE.
										Intent intent = new Intent(
												Intent.ACTION_PICK,
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(intent,
												RESULT_LOAD_IMAGE);
										overridePendingTransition(
												R.anim.in_from_right,
												R.anim.out_to_left);
									}
								});
					}

					// The more icon toggles the panel; both branches scroll to the bottom so the
					// last row stays in view beside the panel.
					if (m_layoutMore.getVisibility() == View.GONE) {
						// Clearing first keeps the panel holding the one inflated view, which is
						// added again on every open.
						m_layoutMore.removeAllViews();
						m_layoutMore.addView(m_layoutChatMoreMain);
						m_layoutMore.setVisibility(View.VISIBLE);
						m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
					} else {
						m_layoutMore.setVisibility(View.GONE);
						m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
					}
				}
			});
		}

		// Wired outside the branch above, so the screen can be closed even when the user data
		// failed to load.
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserChatActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

	}

	/**
	 * Request code for the image picker, distinct from the 20 used for the user info screen.
	 */
	private static final int RESULT_LOAD_IMAGE = 0x1234;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick that carries data is handled; anything else goes straight to
		// super.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
		
			// Asks the content resolver for the DATA column to get the picked file's path.
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String picturePath = null;

			// With no cursor the URI's own path is used if it ends in one of four image
			// extensions. Example: a path ending ".png" is taken; one ending ".bmp" shows a toast
			// and leaves picturePath null.
			if (cursor == null) {
				if (selectedImage != null) {
					String tmpPath = selectedImage.getPath();
					if (tmpPath != null && (tmpPath.endsWith(".jpg") || tmpPath.endsWith(".jpeg") 
							|| tmpPath.endsWith(".png")|| tmpPath.endsWith(".gif"))) {
						picturePath = tmpPath;
					} else {
						Toast.makeText(this, "相片格式不支持", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "相片不能选取", Toast.LENGTH_SHORT).show();
				}
			} else {
				// A cursor with no rows leaves picturePath null after a toast.
				if (cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndexOrThrow(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);

				} else {
					Toast.makeText(this, "云相册相片不能选取", Toast.LENGTH_SHORT).show();
				}
				cursor.close();
			}

			// The network check comes after the path is resolved, so an offline pick shows the
			// toast and adds nothing to the chat.
			if (!CMTool.CheckNetwork(this)) {
				Toast.makeText(this, "网络未连接，请连接网络", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (picturePath != null && !picturePath.equals("")) {
				// Each picture is keyed by its own image UUID, shared by the message and its upload.
				String strImageUUID = UUID.randomUUID().toString();

				// The same UUID goes in as both message key and image key; UploadPic sends it as
				// keyId and finds the row by it when the reply arrives.
				AddImageMessageToItem(picturePath, strImageUUID, strImageUUID);
				UploadPic(picturePath, strImageUUID, strImageUUID);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void AddImageMessageToItem(String strUrl, String strUUID,
			String strImageUUID) {

		// Kept in the field so SendBmpMessage, called later from the upload reply, sends the
		// message with this same time.
		m_ulUnixTime = CMTool.getUnixTime();
		ImsMessage message = new ImsMessage();
		message.m_ulToUserID = m_toUserInfo.m_ulUserID;
		message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
		message.m_ulTime = m_ulUnixTime;
		// Picture messages carry this fixed text; getView tells them apart by m_ulBmpCount, not by
		// the text.
		message.m_szMessage = "/:<bo>";
		message.m_ulFontSize = 9;
		message.m_ulFontColor = 0x00000000;
		message.m_ulFontFlag = 0;
		message.m_szFontFace = "宋体";
		message.m_ulBmpCount = 1;
		message.m_nType = ImsMessage.UUMessageTypePicture;
		message.m_szUID = strUUID;
		message.m_szImageUUID = strImageUUID;

		// The picked file is saved into PIC_DIR as "from-to-time-0.jpg", the name ShowImage
		// builds, so this row is drawn from the local copy without a download. Example: users 5
		// and 9 at time 1700 give "5-9-1700-0.jpg".
		Bitmap bmpSrc = BitmapFactory.decodeFile(strUrl);
		String szBmpName = String.format("%s-%s-%s-%s.jpg",
				m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID,
				m_ulUnixTime, 0);
		File bmpFile = new File(CMTool.PIC_DIR + File.separator + szBmpName);
		CMTool.SaveBmp(bmpSrc, bmpFile);

		m_listMessage.add(message);

		// The row is stored in the local database and added to the list kept by m_IMCImpl before
		// any upload starts, so it is kept locally even when the upload never completes.
		DBMgr.InsertImsMsg(m_localUserInfo.m_ulUserID, message);
		m_application.m_IMCImpl.AddImsMessageItem(message, 0);

		// Set after storing; while true ShowImage shows the row's progress bar, and UploadPic's
		// reply sets it back to false.
		message.m_bImageUpload = true;
		m_listMessage.set(m_listMessage.size() - 1, message);

		m_adapter.notifyDataSetChanged();

		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);

		// Only a true result from AddUserToRecentUser sends the main-page broadcast; the same
		// block follows each kind of send in this class.
		boolean bAdd = m_application.GetCacheInstance().AddUserToRecentUser(
				m_toUserInfo.m_ulUserID);

		if (bAdd) {
			Intent intent = new Intent();
			intent.setAction("cn.im.mainpagefragment");
			intent.putExtra("bupdate", true);
			sendBroadcast(intent);
		}
	}

	/**
	 * Adds a recorded voice row before its upload; strUrl is not read.
	 */
	private void AddAudioMessageToItem(String strUrl, String strUUID) {
		m_ulUnixTime = CMTool.getUnixTime();
		ImsMessage message = new ImsMessage();
		// The length in seconds of the recorder's last recording goes into both the text and
		// m_ulAudioCount, the field getView and the click listener use to mark a voice row.
		message.m_szMessage = "语音:" + m_voiceRecorder.GetLastTimeInSec();
		message.m_ulAudioCount = m_voiceRecorder.GetLastTimeInSec();

		message.m_ulToUserID = m_toUserInfo.m_ulUserID;
		message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
		message.m_ulTime = m_ulUnixTime;
		message.m_ulFontSize = 9;
		message.m_ulFontColor = 0x00000000;
		message.m_ulFontFlag = 0;
		message.m_szFontFace = "宋体";
		message.m_nType = ImsMessage.UUMessageTypeVoice;
		message.m_szUID = strUUID;

		m_listMessage.add(message);
		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);

		DBMgr.InsertImsMsg(m_localUserInfo.m_ulUserID, message);
		m_application.m_IMCImpl.AddImsMessageItem(message, 0);

		m_adapter.notifyDataSetChanged();

		boolean bAdd = m_application.GetCacheInstance().AddUserToRecentUser(
				m_toUserInfo.m_ulUserID);

		if (bAdd) {
			Intent intent = new Intent();
			intent.setAction("cn.im.mainpagefragment");
			intent.putExtra("bupdate", true);
			sendBroadcast(intent);
		}
	}

	/*
	 * 将二进制语音文件进行编码
	 */
	public String EncodeBase64File(File fileRecord) throws Exception {
		FileInputStream inputFile = new FileInputStream(fileRecord);
		byte[] buffer = new byte[(int) fileRecord.length()];
		inputFile.read(buffer);
		inputFile.close();

		// The whole file is read into a buffer sized to its length, Base64 encoded, then
		// URL-encoded as UTF-8, so characters such as '+', '/' and '=' reach the server escaped.
		return URLEncoder.encode(new BASE64Encoder().encode(buffer), "utf-8");
	}

	/**
	 * 对Base64字符串数据进行解码，存到指定文件路径下面
	 * 
	 * @param imgStr
	 *            Base64编码的数据
	 * @return 是否写入成功
	 */
	public static boolean GenerateVoicePath(String imgStr, String savedImagePath) {

		// Returns false for null input or for any decode or write error.
		if (imgStr == null) // 数据为空
			return false;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			// Base64解码
			byte[] b = decoder.decodeBuffer(imgStr);

			for (int i = 0; i < b.length; ++i) {
				if (b[i] < 0) {
					b[i] += 256;
				}
			}

			// The output file is created or overwritten at the given path.
			OutputStream out = new FileOutputStream(savedImagePath);
			out.write(b);
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 聊天界面显示时, 该联系人的新消息只震动不通知
		if (m_toUserInfo != null)
			m_application.SetIsChatNow("user", m_toUserInfo.m_ulUserID);
	}

	@Override
	protected void onPause() {
		// Cleared on every pause, so the partner counts as the open chat only while this screen is
		// resumed.
		m_application.SetNotChatNow();
		super.onPause();
	}

	@Override
	protected void onStop() {
		try {
			// Playback stops when the screen is hidden; the player object is kept until onDestroy
			// releases it.
			if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
				m_mediaPlayer.stop();
				Log.i("RECORD", "PLAYER   stop");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStop();
	}

	/**
	 * 用户当前按的是back键
	 */
	@Override
	public void onBackPressed() {

		// Back first closes the more panel; only the next press leaves the screen.
		if (m_layoutMore.getVisibility() == View.VISIBLE)
			m_layoutMore.setVisibility(View.GONE);
		else {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

			super.onBackPressed();
		}
	}

	private int FetchChatLog(int nRowCount) {
		// Reads up to nRowCount stored rows for this pair, starting at offset m_nStartNum.
		List<ImsMessage> listMessages = DBMgr.GetImsMsg(
				m_application.m_IMCImpl.GetLocalUserID(),
				m_localUserInfo.m_ulUserID, m_toUserInfo.m_ulUserID, m_nStartNum,
				nRowCount);

		// The offset moves by the rows actually read, so a short last page does not skip rows
		// later.
		m_nStartNum += listMessages.size();

		for (ImsMessage item : listMessages) {
			// Each row goes to the front, so the list holds them in the reverse of the order
			// GetImsMsg returns. Example: rows A, B, C read onto a list holding D give C, B, A, D.
			m_listMessage.add(0, item);
		}

		m_adapter.notifyDataSetChanged();

		return listMessages.size();
	}

	@Override
	protected void onDestroy() {
		// Stops packet callbacks and HTTP replies from reaching this screen after it is gone.
		m_application.RemovePacketNotifyListener(this);
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		if (m_mediaPlayer != null)
			m_mediaPlayer.release();

		super.onDestroy();
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Packets are routed by namespace and command; any other pair is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {
			// A live MESSAGE and a FETCH_LEAVEWORD packet take the same path.
			if (szCmd.equals("MESSAGE") || szCmd.equals("FETCH_LEAVEWORD")) {
				OnMessage(InCmdPacket);
			} else if (szCmd.equals("FETCH_CHAT_UPLOAD")) {
				OnFetchChatUpload(InCmdPacket);
			}
		}
	}

	private void OnMessage(CmdPacket InCmdPacket) {
		// Packets from other users are ignored. The list is rebuilt from the local store, not
		// appended to, and only when the application holds a message item for this partner.
		if (InCmdPacket.GetFromUID() == m_toUserInfo.m_ulUserID) {
			ImsMessageItem imsMessage = m_application.m_IMCImpl
					.GetFriendMessage(m_toUserInfo.m_ulUserID);
			if (imsMessage != null) {
				imsMessage.m_nMessageCount = 0;

				m_nStartNum = 0;
				m_listMessage.clear();
				FetchChatLog(10);

				m_adapter.notifyDataSetChanged();
				m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
			}
		}
	}

	private void OnFetchChatUpload(CmdPacket inCmdPacket) {
		// The reply's resource id and voice length decide what is sent; keyId is the UUID that was
		// passed to UploadVoice or UploadPic.
		long ulResourceID = inCmdPacket.GetAttribUL("resourceid");
		long ulVoiceTime = inCmdPacket.GetAttribUL("voicetime");
		String strUUID = inCmdPacket.GetAttrib("keyId");
		// A positive voicetime marks a voice upload; zero or less is treated as a picture.
		if (ulVoiceTime > 0) {
			SendVoiceMessage(ulResourceID, strUUID, ulVoiceTime);
		} else
			SendBmpMessage(ulResourceID, strUUID);

		m_adapter.notifyDataSetChanged();
		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);

		// The stored row with this UUID gets the server resource id, which ShowImage and the click
		// listener use to download the file where no local copy exists.
		DBMgr.UpdateImsMsgResourceid(strUUID, ulResourceID);
	}

	private void SendBmpMessage(long ulResourceID, String strUUID) {
		ImsMessage message = new ImsMessage();

		message.m_ulToUserID = m_toUserInfo.m_ulUserID;
		message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
		// Uses m_ulUnixTime from the last locally added attachment rather than a new time, so the
		// sent message carries the same time as the stored row and its local file. If another
		// picture or voice was added before this reply, that later time is used.
		message.m_ulTime = m_ulUnixTime;
		message.m_szMessage = "/:<bo>";
		message.m_ulFontSize = 9;
		message.m_ulFontColor = 0x00000000;
		message.m_ulFontFlag = 0;
		message.m_szFontFace = "宋体";
		message.m_ulBmpCount = 1;
		message.m_ulResourceID = ulResourceID;
		message.m_szUID = strUUID;
		message.m_nType = ImsMessage.UUMessageTypePicture;

		// Counted in the paging offset like a text send; no row is added here, since
		// AddImageMessageToItem added it already.
		m_nStartNum++;
		m_application.m_IMCImpl.SendMessage(message);
	}

	private void SendVoiceMessage(long ulResourceID, String strUUID,
			long ulVoiceTime) {
		ImsMessage message = new ImsMessage();

		message.m_ulToUserID = m_toUserInfo.m_ulUserID;
		message.m_ulFromUserID = m_localUserInfo.m_ulUserID;
		// Same time rule as SendBmpMessage, taken from the last AddAudioMessageToItem.
		message.m_ulTime = m_ulUnixTime;
		message.m_szMessage = "语音:" + ulVoiceTime;
		message.m_ulFontSize = 9;
		message.m_ulFontColor = 0x00000000;
		message.m_ulFontFlag = 0;
		message.m_szFontFace = "宋体";
		message.m_ulAudioCount = ulVoiceTime;
		message.m_ulResourceID = ulResourceID;
		message.m_szUID = strUUID;
		message.m_nType = ImsMessage.UUMessageTypeVoice;

		m_nStartNum++;
		m_application.m_IMCImpl.SendMessage(message);

	}

	private void SendMessage(ImsMessage message) {
		// Offline, nothing is sent or added and the typed text stays in the box.
		if (!CMTool.CheckNetwork(this)) {
			Toast.makeText(this, "网络未连接，请连接网络", Toast.LENGTH_SHORT).show();
			return;
		}

		// Counted before the row is added, keeping the offset equal to the rows the list gained
		// from sends.
		m_nStartNum++;

		m_application.m_IMCImpl.SendMessage(message);

		m_listMessage.add(message);
		m_adapter.notifyDataSetChanged();

		// The box is cleared only after a send.
		m_editMessage.setText("");
		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);

		boolean bAdd = m_application.GetCacheInstance().AddUserToRecentUser(
				m_toUserInfo.m_ulUserID);

		if (bAdd) {
			Intent intent = new Intent();
			intent.setAction("cn.im.mainpagefragment");
			intent.putExtra("bupdate", true);
			sendBroadcast(intent);
		}
	}

	/**
	 * Draws each message as one bubble, on the right for the local user and on the left for the
	 * partner, with a time header above when needed.
	 */
	private class MyChatAdapter extends BaseAdapter {

		ViewHolder holder;

		@Override
		public int getCount() {
			return m_listMessage.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			// The message time serves as the row id.
			return m_listMessage.get(arg0).m_ulTime;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {

			final ImsMessage message = m_listMessage.get(arg0);
			holder = null;

			// New rows get a ViewHolder and one ChatFormClickPram tag; recycled rows reuse both,
			// so every view state below has to be set on every bind.
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = getLayoutInflater().inflate(R.layout.user_chat_list,
						null);

				holder.m_textMessage = (TextView) arg1
						.findViewById(R.id.text_message);
				holder.m_textTime = (TextView) arg1.findViewById(R.id.text_time);
				holder.m_viewUserHeader = (ImageView) arg1
						.findViewById(R.id.view_header);
				holder.m_layoutChatForm = (LinearLayout) arg1
						.findViewById(R.id.layout_chatform);
				holder.m_imageChat = (ImageView) arg1
						.findViewById(R.id.image_chat);
				holder.m_imageVoice = (ImageView) arg1
						.findViewById(R.id.image_voice);
				holder.m_imageProgressBar = (ProgressBar) arg1
						.findViewById(R.id.image_progress);
				holder.m_frameImage = (FrameLayout) arg1
						.findViewById(R.id.frame_image);

				holder.m_layoutChatForm = (LinearLayout) arg1
						.findViewById(R.id.layout_chatform);
				holder.m_layoutChatForm
						.setOnClickListener(m_chatFormClickListener);

				holder.m_pram = new ChatFormClickPram();
				holder.m_pram.m_image = holder.m_imageVoice;
				holder.m_layoutChatForm.setTag(holder.m_pram);

				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			// Voice is tested first, so a row with both counts shows as voice. Example:
			// m_ulAudioCount 7 shows the text 7" beside the voice icon.
			if (message.m_ulAudioCount > 0) {
				holder.m_textMessage.setText(String.format("%d\"",
						message.m_ulAudioCount));

				holder.m_imageVoice.setVisibility(View.VISIBLE);
				holder.m_frameImage.setVisibility(View.GONE);
				holder.m_textMessage.setVisibility(View.VISIBLE);

				if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID)
					holder.m_imageVoice
							.setImageResource(R.drawable.chatto_voice_playing);
				else
					holder.m_imageVoice
							.setImageResource(R.drawable.chatfrom_voice_playing);
			} else {
				holder.m_imageVoice.setVisibility(View.GONE);
				holder.m_frameImage.setVisibility(View.VISIBLE);
				holder.m_textMessage.setVisibility(View.GONE);

				// With no voice, a positive picture count shows the image frame; otherwise the
				// text is shown after emotion conversion.
				if (message.m_ulBmpCount > 0) {
					ShowImage(message, holder);
				} else {
					holder.m_frameImage.setVisibility(View.GONE);
					holder.m_textMessage.setVisibility(View.VISIBLE);
					holder.m_textMessage.setText(CMTool.EmotionToChianReplace(message.m_szMessage));
				}
			}

			// The click tag is refreshed on each bind, so a recycled row opens or plays the
			// message it now shows.
			holder.m_pram.m_msg = message;
			holder.m_textMessage.setLinksClickable(true);

			String szTimeMarkCurrent = CMTool.getFormatedTime(m_listMessage
					.get(arg0).m_ulTime);

			// The first row always has a header; a later row shows one only when its formatted
			// time differs from the row above, so rows in the same formatted time share one
			// header.
			if (arg0 == 0) {
				holder.m_textTime.setText(szTimeMarkCurrent);
				holder.m_textTime.setVisibility(View.VISIBLE);
			} else {
				String szTimeMarkPrevious = CMTool
						.getFormatedTime(m_listMessage.get(arg0 - 1).m_ulTime);

				if (szTimeMarkCurrent.equals(szTimeMarkPrevious)) {
					holder.m_textTime.setVisibility(View.GONE);
				} else {
					holder.m_textTime.setText(szTimeMarkCurrent);
					holder.m_textTime.setVisibility(View.VISIBLE);
				}
			}

			// Layout params are changed in place, so the rule for the other side is removed with a
			// 0 anchor first; a recycled row may have been laid out for the other sender.
			RelativeLayout.LayoutParams paramOfHeader = (RelativeLayout.LayoutParams) holder.m_viewUserHeader
					.getLayoutParams();

			RelativeLayout.LayoutParams paramOfMessage = (RelativeLayout.LayoutParams) holder.m_layoutChatForm
					.getLayoutParams();

			if (message.m_ulFromUserID == m_localUserInfo.m_ulUserID) {
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
						0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);

				paramOfMessage.addRule(RelativeLayout.RIGHT_OF,
						0);
				paramOfMessage
						.addRule(RelativeLayout.LEFT_OF, R.id.view_header);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);

				holder.m_layoutChatForm
						.setBackgroundResource(R.drawable.selector_chatform_to);
				holder.m_layoutChatForm.setGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);

				// The avatar URL ends with the user's edit time, so a new edit time gives a new
				// URL and ImageLoader loads it rather than reusing an image cached under the old
				// one.
				String szSrcPic = ResponseSuccess.HTTPURL
						+ "user/headericon/" + m_localUserInfo.m_ulUserID
						+ "/" + m_localUserInfo.m_ulEdittime;
				holder.m_viewUserHeader.setTag(szSrcPic);
				ImageLoader.getInstance().displayImage(szSrcPic,
						holder.m_viewUserHeader);

			} else {
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
						0);
				paramOfHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.m_viewUserHeader.setLayoutParams(paramOfHeader);

				paramOfMessage.addRule(RelativeLayout.LEFT_OF,
						0);
				paramOfMessage.addRule(RelativeLayout.RIGHT_OF,
						R.id.view_header);
				holder.m_layoutChatForm.setLayoutParams(paramOfMessage);

				holder.m_layoutChatForm
						.setBackgroundResource(R.drawable.selector_chatform_from);
				holder.m_layoutChatForm.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);

				String szSrcPic = ResponseSuccess.HTTPURL
						+ "user/headericon/" + m_toUserInfo.m_ulUserID + "/"
						+ m_toUserInfo.m_ulEdittime;
				holder.m_viewUserHeader.setTag(szSrcPic);
				ImageLoader.getInstance().displayImage(szSrcPic,
						holder.m_viewUserHeader);
			}

			// A new listener on each bind; only a tap on the partner's avatar opens the user info
			// screen, marked as coming from this chat.
			holder.m_viewUserHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (message.m_ulFromUserID != m_localUserInfo.m_ulUserID) {
						Intent intent = new Intent(UserChatActivity.this,
								UserInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.zhenghe.ImsUserInfo",m_toUserInfo);
						intent.putExtra("isfrom", "userchat");
						intent.putExtras(bundle);
						startActivityForResult(intent, 20);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
				}
			});

			return arg1;
		}

		public final class ViewHolder {
			TextView m_textTime;
			TextView m_textMessage;
			ImageView m_viewUserHeader;
			LinearLayout m_layoutChatForm;
			ImageView m_imageChat;
			ImageView m_imageVoice;
			ChatFormClickPram m_pram;
			ProgressBar m_imageProgressBar;
			FrameLayout m_frameImage;
		}

		/**
		 * Shows a picture bubble: a placeholder first, then the local file named
		 * "from-to-time-0.jpg" if it exists, else a download by resource id that is saved under
		 * that same name.
		 */
		private void ShowImage(final ImsMessage message, final ViewHolder holder) {

			holder.m_imageChat.setImageDrawable(getResources().getDrawable(
					R.drawable.chat_pic_loading));

			String szBmpName = String.format("%s-%s-%s-%s.jpg",
					message.m_ulFromUserID, message.m_ulToUserID,
					message.m_ulTime, 0);
			File bmpFile = new File(CMTool.PIC_DIR + File.separator
					+ szBmpName);

			// The progress bar follows m_bImageUpload, so it shows only for a local picture whose
			// upload reply has not yet come back.
			if (message.m_bImageUpload) {
				holder.m_imageProgressBar.setVisibility(View.VISIBLE);
			} else {
				holder.m_imageProgressBar.setVisibility(View.GONE);
			}

			// The view is tagged with the message it shows on every bind, so a download that
			// ends after the row was recycled for another message leaves it alone.
			holder.m_imageChat.setTag(message);
			if (bmpFile.exists()) {
				// Local files are decoded through ZoomBitmap to reduce their size.
				Bitmap bmpSrc = ZoomBitmap(CMTool.PIC_DIR + File.separator
						+ szBmpName);
				holder.m_imageChat.setImageBitmap(bmpSrc);
			} else {

				long ulResourceID = message.m_ulResourceID;
				String szUrl = ResponseSuccess.HTTPURL
						+ "leaveword/getChatPicture";

				HashMap<String, String> maps = new HashMap<String, String>();
				// The resource id is the only query parameter; GetUrl turns it into
				// "?resourceid=N".
				maps.put("resourceid", ulResourceID + "");

				JsonArrayRequest request = new JsonArrayRequest(GetUrl(szUrl,
						maps),

				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {

						// The progress bar is hidden on any successful response, even one that
						// carries no picture.
						holder.m_imageProgressBar.setVisibility(View.GONE);

						try {
							// The reply is an array whose first object holds a "result" string,
							// itself a JSON array of packet strings; only an XNS_IM
							// FETCH_CHAT_DOWN_PIC packet carries the picture, in its "picture"
							// attribute.
							String strResult = response.getJSONObject(0)
									.getString("result");
							if (strResult != null && !strResult.equals("")) {
								JSONArray commandList = new JSONArray(
										strResult);
								if (commandList.length() > 0) {
									for (int i = 0; i < commandList.length(); i++) {
										try {
											String xmlString = commandList
													.getString(i);
											CmdPacket cmdPacket = new CmdPacket();
											cmdPacket.SetString(xmlString);

											String szXNS = cmdPacket.GetXns();
											String szCmd = cmdPacket.GetCmd();

											if (szXNS.equals("XNS_IM")
													&& szCmd.equals("FETCH_CHAT_DOWN_PIC")) {

												String strUrl = cmdPacket
														.GetAttrib("picture");
												Bitmap bmpSrc = CMTool
														.ConvertStringToIcon(strUrl);
												String szBmpName = String
														.format("%s-%s-%s-%s.jpg",
																message.m_ulFromUserID,
																message.m_ulToUserID,
																message.m_ulTime,
																0);
												File bmpFile = new File(
														CMTool.PIC_DIR
																+ File.separator
																+ szBmpName);
												CMTool.SaveBmp(bmpSrc, bmpFile);

												// The bitmap is set only while the view still
												// shows this message. It is saved under the
												// cache name regardless, so the next bind takes the
												// local-file branch.
												if (holder.m_imageChat.getTag() == message) {
													holder.m_imageChat
															.setImageBitmap(bmpSrc);
												}
											}
										} catch (Exception e) {
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

				// The tag lets these requests be cancelled together through the queue.
				request.setTag("getimage");
				m_queue.add(request);
			}
		}

		/**
		 * Two-pass decode: the first pass reads only the size, the second decodes with a sample
		 * size. Images are reduced only when both sides exceed 200 pixels.
		 */
		private Bitmap ZoomBitmap(String strPath) {
			final BitmapFactory.Options options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true; // 获取尺寸而非bitmap对象
			BitmapFactory.decodeFile(strPath, options);
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = 1;

			if (outWidth != 0 && outHeight != 0 && outWidth > 200
					&& outHeight > 200) {
				// Averages width and height counted in hundreds of pixels. Example: 800 by 600
				// gives (8 + 6) / 2 = 7; the decoder rounds down to a power of two, so the image
				// is decoded at a quarter of each side.
				int sampleSize = (outWidth / 100 + outHeight / 100) / 2;
				options.inSampleSize = sampleSize;
			}

			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(strPath, options);
		}

	}

	/**
	 * Links a row to the click listener: m_image is fixed per inflated row, while m_msg changes on
	 * each bind.
	 */
	private class ChatFormClickPram {
		public ImsMessage m_msg;
		public ImageView m_image;
	}

	private class ChatFormClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			ChatFormClickPram pram = (ChatFormClickPram) v.getTag();
			if (pram == null)
				return;

			ImsMessage imsMsg = pram.m_msg;
			final ImageView imageMark = pram.m_image;
			if (imsMsg == null)
				return;

			// A picture bubble opens BigImageViewActivity with the resource id, both user ids and
			// the time, the same values that name the local file.
			if (imsMsg.m_ulBmpCount > 0) {
				Intent intent = new Intent(UserChatActivity.this,
						BigImageViewActivity.class);
				intent.putExtra("resourceid", imsMsg.m_ulResourceID);
				intent.putExtra("fromid", imsMsg.m_ulFromUserID);
				intent.putExtra("toid", imsMsg.m_ulToUserID);
				intent.putExtra("time", imsMsg.m_ulTime);
				intent.putExtra("bchat", true);
				intent.putExtras(intent);
				startActivity(intent);
			}

			// A voice file is looked up under RECORD_DIR as "from-to-time.amr", the pattern the
			// download below writes. Example: users 5 and 9 at time 1700 give "5-9-1700.amr".
			if (imsMsg.m_ulAudioCount > 0) {
				String filePath = String.format("%s/%d-%d-%d.amr",
						CMTool.RECORD_DIR, imsMsg.m_ulFromUserID,
						imsMsg.m_ulToUserID, imsMsg.m_ulTime);
				File file = new File(filePath);
				if (file.exists()) {
					PlayVoice(filePath, imsMsg, imageMark);
				} else {

					// With no local file, the voice is fetched by resource id through the
					// getChatVoice request.
					long ulResourceID = imsMsg.m_ulResourceID;
					String szUrl = ResponseSuccess.HTTPURL
							+ "leaveword/getChatVoice";

					HashMap<String, String> maps = new HashMap<String, String>();
					maps.put("resourceid", ulResourceID + "");

					JsonArrayRequest request = new JsonArrayRequest(GetUrl(
							szUrl, maps),

					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							try {
								String strResult = response.getJSONObject(0)
										.getString("result");
								if (strResult != null && !strResult.equals("")) {
									JSONArray commandList = new JSONArray(
											strResult);
									if (commandList.length() > 0) {
										for (int i = 0; i < commandList
												.length(); i++) {
											try {
												String xmlString = commandList
														.getString(i);
												CmdPacket cmdPacket = new CmdPacket();
												cmdPacket.SetString(xmlString);

												String szXNS = cmdPacket
														.GetXns();
												String szCmd = cmdPacket
														.GetCmd();

												if (szXNS.equals("XNS_IM")
														&& szCmd.equals("FETCH_CHAT_DOWN_VOICE")) {

													String strUrl = cmdPacket
															.GetAttrib("voice");
													// The decoded voice is written to the looked-up path
													// and then played; if the write fails, setDataSource
													// in PlayVoice fails and its IOException branch
													// shows a toast.
													if (strUrl != null) {
														GenerateVoicePath(
																strUrl,
																String.format(
																		"%s/%d-%d-%d.amr",
																		CMTool.RECORD_DIR,
																		imsMsg.m_ulFromUserID,
																		imsMsg.m_ulToUserID,
																		imsMsg.m_ulTime));
														PlayVoice(filePath,
																imsMsg,
																imageMark);
													}
												}
											} catch (Exception e) {
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});

					request.setTag("getvoice");
					m_queue.add(request);

				}
			}
		}
	}

	/**
	 * Uses one shared MediaPlayer: a tap while anything is playing stops it, and a tap while idle
	 * plays the given file, so tapping a second voice during playback only stops the first.
	 */
	private void PlayVoice(final String strFilePath, final ImsMessage imsMsg,
			final ImageView imageMark) {
		try {
			if (m_mediaPlayer == null) {
				m_mediaPlayer = new MediaPlayer();
			}

			if (m_mediaPlayer.isPlaying()) {
				m_mediaPlayer.stop();
				Log.i("RECORD", "PLAYER   stop");
			} else {
				m_mediaPlayer.reset();
				m_mediaPlayer.setDataSource(strFilePath);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
				Log.i("RECORD", "PLAYER   playing...");
			}

			// The handler is bound to the main looper so the polling thread below can change the
			// icon on the UI thread.
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
							imageMark
									.setImageResource(R.drawable.chatto_voice_playing_f1);
						else
							imageMark
									.setImageResource(R.drawable.chatfrom_voice_playing_f1);
						break;
					case 1:
						if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
							imageMark
									.setImageResource(R.drawable.chatto_voice_playing_f2);
						else
							imageMark
									.setImageResource(R.drawable.chatfrom_voice_playing_f2);
						break;
					case 2:
						if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
							imageMark
									.setImageResource(R.drawable.chatto_voice_playing_f3);
						else
							imageMark
									.setImageResource(R.drawable.chatfrom_voice_playing_f3);
						break;
					case -1:
						if (imsMsg.m_ulFromUserID == m_localUserInfo.m_ulUserID)
							imageMark
									.setImageResource(R.drawable.chatto_voice_playing);
						else
							imageMark
									.setImageResource(R.drawable.chatfrom_voice_playing);
						break;
					}
					super.handleMessage(msg);
				}
			};

			// Polls every 500 ms while the player is playing and cycles frames 0, 1, 2; when
			// playback ends it sends -1, restoring the still icon. After a stop the loop ends at
			// once and only -1 is sent.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					int i = 0;
					while (m_mediaPlayer.isPlaying()) {
						handler.sendEmptyMessage(i % 3);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						}
						i++;
					}
					handler.sendEmptyMessage(-1);
				}
			});

			thread.start();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(this, "文件未找到", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Takes the sample size from the shorter side only. Example: 4000 by 3000 with a request of
	 * 800 by 600 gives round(3000 / 600) = 5; an image within both limits keeps 1.
	 */
	public int CalculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

		}

		return inSampleSize;
	}

	/**
	 * 上传语音
	 */
	public void UploadVoice(String strVoice, String strKeyID,
			String strVoiceTime) {

		String szUrl = ResponseSuccess.HTTPURL + "leaveword/uploadChatData";

		JSONObject object = new JSONObject();
		try {
			// The body is a one-element array; the voice goes in chatImageData, the field pictures
			// also use, together with keyId and voicetime.
			object.put("chatImageData", strVoice);
			object.put("keyId", strKeyID);
			object.put("voicetime", strVoiceTime);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray array = new JSONArray();
		array.put(object);

		JsonArrayRequest request = new JsonArrayRequest(
				Request.Method.PUT,
				szUrl,
				array,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						try {
							String strResult = response.getJSONObject(0)
									.getString("result");
							if (strResult == null || strResult.equals(""))
								return;

							// The result string is an array of packet strings, each fed to
							// OnC2SReceivedPacket, where FETCH_CHAT_UPLOAD sends the voice
							// message. A bad packet is skipped; a reply that cannot be parsed
							// shows a timeout toast.
							JSONArray commandList = new JSONArray(strResult);
							if (commandList.length() <= 0)
								return;

							for (int i = 0; i < commandList.length(); i++) {
								try {
									String xmlString = commandList.getString(i);
									CmdPacket cmdPacket = new CmdPacket();
									cmdPacket.SetString(xmlString);

									OnC2SReceivedPacket(cmdPacket);
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(UserChatActivity.this, "网络超时",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new ResponseError() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
					}
				});

		request.setTag("uploadvoice");
		m_queue.add(request);
	}

	/**
	 * 上传图片
	 */
	private void UploadPic(String picturePath, final String strUUID,
			final String strImageUUID) {
		// Same endpoint and body shape as UploadVoice but without voicetime; OnFetchChatUpload
		// takes its picture branch whenever the reply's voicetime is not above zero.
		String szUrl = ResponseSuccess.HTTPURL + "leaveword/uploadChatData";

		// The image is read from its path and turned into a string by BitmaptoString.
		String strImage = CMTool.BitmaptoString(picturePath);

		JSONObject object = new JSONObject();
		try {
			object.put("chatImageData", strImage);
			object.put("keyId", strUUID);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray array = new JSONArray();
		array.put(object);
		JsonArrayRequest request = new JsonArrayRequest(Request.Method.PUT,
				szUrl, array, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						try {
							String strResult = response.getJSONObject(0)
									.getString("result");
							if (strResult == null || strResult.equals(""))
								return;

							JSONArray commandList = new JSONArray(strResult);
							if (commandList.length() <= 0)
								return;

							for (int i = 0; i < commandList.length(); i++) {
								try {

									// Before each packet is handled, the row with this image UUID
									// is marked as uploaded; the following redraw in
									// OnFetchChatUpload then hides its progress bar.
									for (ImsMessage item : m_listMessage) {
										if (item.m_szImageUUID != null) {
											if (item.m_szImageUUID
													.equals(strImageUUID)) {

												item.m_bImageUpload = false;
												break;
											}
										}
									}

									String xmlString = commandList.getString(i);
									CmdPacket cmdPacket = new CmdPacket();
									cmdPacket.SetString(xmlString);

									OnC2SReceivedPacket(cmdPacket);
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(UserChatActivity.this, "网络超时",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new ResponseError() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
					}
				});

		request.setTag("uploadpicture");
		m_queue.add(request);
	}

	/**
	 * 获取网络请求的数据
	 */
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Stays empty if parsing fails before the result is read, and is then what OnFailed
		// receives.
		String strResult = "";

		try {
			// Only the first object is read; its tag names the request this reply answers and its
			// result holds the payload.
			JSONObject object = jsonArray.getJSONObject(0);
			String tagString = object.getString("tag");
			strResult = object.getString("result");

			if (tagString.equals("getleaveword")) {
				// Pending requests with the same tag are cancelled before the reply is handled.
				m_queue.cancelAll("getleaveword");
				OnGetLeaveWord(strResult);
			}

			if (tagString.equals("gethistoryword")) {
				m_queue.cancelAll("gethistoryword");
				OnGetHistroyWord(strResult);
			}

			// The uploadvoice tag routes to OnUploadPicture, which feeds the packets to
			// OnC2SReceivedPacket in the same way the UploadVoice listener does.
			if (tagString.equals("uploadvoice")) {
				m_queue.cancelAll("uploadvoice");
				OnUploadPicture(strResult);
			}

		} catch (Exception e) {
			e.printStackTrace();
			OnFailed(strResult);
		}
	}

	/**
	 * Server history rows are converted and put at the front of the list without being stored in
	 * the local database. Each goes to index 0, so packets P1, P2 end up as P2, P1 above the rows
	 * already shown.
	 */
	private void OnGetHistroyWord(String strResult) throws JSONException {
		JSONArray commandList = new JSONArray(strResult);
		if (commandList.length() <= 0) {
			return;
		}

		for (int i = 0; i < commandList.length(); i++) {
			try {
				String xmlString = commandList.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(xmlString);

				ImsMessage imsMessage = new ImsMessage();
				m_application.m_IMCImpl.PopCmdPakcetToImsHistoryMessage(
						cmdPacket, imsMessage);

				m_listMessage.add(0, imsMessage);
			} catch (Exception e) {
			}
		}

		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Feeds each packet string of an upload reply back into OnC2SReceivedPacket; a packet that
	 * fails is skipped.
	 */
	private void OnUploadPicture(String strResult) throws JSONException {
		JSONArray commandList = new JSONArray(strResult);
		if (commandList.length() <= 0) {
			return;
		}

		for (int i = 0; i < commandList.length(); i++) {
			try {
				String xmlString = commandList.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(xmlString);

				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With no leave-words and an empty list, server history is fetched instead; with leave-words,
	 * each is stored in the local database and the list is reloaded.
	 */
	private void OnGetLeaveWord(String strResult) throws JSONException {
		JSONArray commandList = new JSONArray(strResult);
		if (commandList.length() <= 0) {

			if (m_listMessage.size() == 0) {
				this.GetHistoryWord();
			}

			return;
		}

		// Walking from the last packet to the first sets the order in which they are inserted into
		// the local store.
		for (int i = commandList.length() - 1; i >= 0; i--) {
			try {
				String xmlString = commandList.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(xmlString);

				ImsMessage imsMessage = new ImsMessage();
				m_application.m_IMCImpl.PopCmdPakcetToImsMessage(cmdPacket,
						imsMessage);
				DBMgr.InsertImsMsg(m_localUserInfo.m_ulUserID, imsMessage);
			} catch (Exception e) {
			}
		}

		// The list is reloaded with the offset reset to 0, so the stored leave-words appear in the
		// first page.
		m_listMessage.clear();

		m_nStartNum = 0;
		FetchChatLog(10);

		m_listViewChat.setSelection(m_listViewChat.getCount() - 1);
		// Once they are stored, the updateleaveword request is sent for this pair.
		UpdateLeaveWordState();
	}

	private void OnFailed(String strResult) {

	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}

	private void GetLeaveWord() {
		// The local id is read from the cache, the same source onCreate used for m_localUserInfo.
		long ulLocalUserID = m_application.GetCacheInstance().getImsUserModel().m_ulUserID;
		long ulFromUserID = m_toUserInfo.m_ulUserID;

		JsonArrayRequest request = m_application.m_responseSuccess
				.GetLeaveWord(ulLocalUserID, ulFromUserID);

		request.setTag("getleaveword");
		m_queue.add(request);
	}

	private void UpdateLeaveWordState() {
		long ulLocalUserID = m_application.GetCacheInstance().getImsUserModel().m_ulUserID;
		long ulFromUserID = m_toUserInfo.m_ulUserID;

		JsonArrayRequest request = m_application.m_responseSuccess
				.UpdateLeaveWord(ulLocalUserID, ulFromUserID);

		request.setTag("updateleaveword");
		m_queue.add(request);
	}

	/**
	 * 获取本地服务器历史信息
	 */
	private void GetHistoryWord() {

		long ulLocalUserID = m_application.GetCacheInstance().getImsUserModel().m_ulUserID;
		long ulFromUserID = m_toUserInfo.m_ulUserID;

		// The offset advances before the reply arrives, so repeated scroll stops ask for
		// successive pages even while earlier ones are pending.
		JsonArrayRequest request = m_application.m_responseSuccess
				.GetHistoryWord(ulLocalUserID, ulFromUserID, m_nStartNum,
						m_nRowcount);
		m_nStartNum += m_nRowcount;

		// A pending leave-word request is cancelled, so its reply is not handled once history
		// loading has begun.
		m_queue.cancelAll("getleaveword");

		request.setTag("gethistoryword");
		m_queue.add(request);
	}

	/**
	 * Appends the entries as "?k=v&k=v" in map iteration order, values as given. Example: a map
	 * holding resourceid 42 gives the URL plus "?resourceid=42"; a null map returns the URL
	 * unchanged.
	 */
	public String GetUrl(String szUrl, HashMap<String, String> params) {
		if (params == null) {
			return szUrl;
		}

		Iterator<String> it = params.keySet().iterator();
		StringBuffer sb = null;
		while (it.hasNext()) {
			String key = it.next();
			String value = params.get(key);
			if (sb == null) {
				sb = new StringBuffer();
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append(key).append("=").append(value);
		}
		szUrl += sb.toString();
		return szUrl;
	}
	

	/**
	 * Turns the last finished recording into a voice row, a local copy and an upload.
	 */
	private class MyRecorderCallBack implements RecorderCallBack {

		@Override
		public void method() {
			File fileRecord = m_voiceRecorder.GetLastRecordFile();

			// Without a recorded file nothing happens.
			if (fileRecord != null) {
				try {

					InputStream bufIS = new BufferedInputStream(
							new FileInputStream(fileRecord));
					// The Base64 text is built before any row is added, so a read error here only
					// shows the failure toast.
					String strVoice = EncodeBase64File(fileRecord);

					int byteRead = 0;
					byte[] bytes = new byte[2048];
					ByteBuffer bbToSend = ByteBuffer.allocate((int) fileRecord
							.length());

					while ((byteRead = bufIS.read(bytes)) > 0) {
						bbToSend.put(bytes, 0, byteRead);
					}

					bufIS.close();

					// Each voice is keyed by a fresh UUID of its own.
					String strUUID = UUID.randomUUID().toString();

					// The row is added first because it sets m_ulUnixTime, which the copy's name
					// below uses.
					AddAudioMessageToItem("", strUUID);
					// The recording is copied beside itself as "from-to-time.amr", the name
					// pattern the click listener builds when looking for a voice to play.
					CMTool.CopyFile(fileRecord.getAbsolutePath(),
							String.format("%s/%d-%d-%d.amr",
									fileRecord.getParent(),
									m_localUserInfo.m_ulUserID,
									m_toUserInfo.m_ulUserID, m_ulUnixTime));

					// Offline, the row and the copy stay but nothing is uploaded, so no message is
					// sent for this recording.
					if (!CMTool.CheckNetwork(UserChatActivity.this)) {
						Toast.makeText(UserChatActivity.this, "网络未连接，请连接网络",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// The length goes as a string; the server's reply returns it as voicetime,
					// which OnFetchChatUpload checks.
					UploadVoice(strVoice, strUUID,
							m_voiceRecorder.GetLastTimeInSec() + "");

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(UserChatActivity.this, "发送失败",
							Toast.LENGTH_SHORT);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(UserChatActivity.this, "发送失败",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
}
