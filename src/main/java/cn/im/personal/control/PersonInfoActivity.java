/*
 * Shows the local user's profile and lets them change their head image. On start it paints the
 * cached user model and asks the server for fresh profile data. Each entry of the reply is parsed
 * into a CmdPacket and applied by OnC2SReceivedPacket, which fills m_imsUserModel, the text views
 * and the shared caches. A new head image flows through onActivityResult: the user picks or
 * captures a picture, CropImageActivity crops it, and UploadPictures sends it as a Base64 PUT. The
 * activity registers as a packet listener in onCreate and unregisters on both back paths and in
 * onDestroy; after a successful upload, finishing reports result code 120.
 */
package cn.im.personal.control;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.control.MoreContactsActivity;
import cn.im.data.ImsUserModel;
import cn.im.dealhead.CropImageActivity;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.net.ResponseError;
import cn.im.net.ResponseSuccess;
import cn.im.util.CMTool;
import cn.im.view.ActionSheetDialog;
import cn.im.view.ActionSheetDialog.OnSheetItemClickListener;
import cn.im.view.ShowProgressDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BaseActivity implements IHttpRequest{

	private TextView m_textHeadTitle;
	private TextView m_textBack;
	private RelativeLayout m_layoutSetName,m_layoutSetTheme,m_layoutSetGender,m_layoutSetMobile,m_layoutSetAddress,m_layoutSetArea,m_layoutHead,m_layoutMore;
	private TextView m_textAddress,m_textRealName,m_textTheme,m_textMobile,m_textArea,m_textTelephone,m_textSex;
	private ImageView m_imageHead;
	private MyApplication m_application;
	/**
	 * Request codes for the head image flow, matched against requestCode in onActivityResult; the
	 * contacts screen is started with the literal 100 instead.
	 */
	private static final int FLAG_CHOOSE_DEFAULT =4;
	private static final int FLAG_CHOOSE_IMG =5;
	private static final int FLAG_CHOOSE_PHONE =6;
	private static final int FLAG_MODIFY_FINISH =7;
	// 图片名称
	private static String m_szLocalTempImageFileName = "";
	public static final String IMAGE_PATH = CMTool.PIC_DIR;
	// 图片SD地址
	public final static File FILE_SDCARD = Environment.getExternalStorageDirectory();
	/**
	 * Camera captures are written under FILE_PIC_SCREENSHOT, a folder that SelectPicture creates
	 * with mkdirs on first use.
	 */
	public final static File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	public final static File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");
	/**
	 * Shared Volley queue from the application. Requests are tagged so the profile fetch
	 * ("getuserinfo") can be cancelled when leaving the screen.
	 */
	private RequestQueue m_queue;
	/**
	 * Cached profile model. The fetch, contacts and upload handlers change it in place and write
	 * it back to the cache.
	 */
	private ImsUserModel m_imsUserModel;
	/**
	 * Base64 form of the cropped image, kept so the upload response handler can decode it back
	 * into the head view.
	 */
	private String m_strImage;
	/**
	 * Set only after a successful upload; both back paths then call setResult(120) so the caller
	 * knows the head image changed.
	 */
	private boolean m_bUpdateImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		
		m_textHeadTitle = (TextView) findViewById(R.id.text_title);
		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textHeadTitle.setText("个人资料");
		m_textBack.setVisibility(View.VISIBLE);
		m_textAddress = (TextView) findViewById(R.id.set_address_text);
		m_textRealName = (TextView) findViewById(R.id.set_realname_text);
		m_textTheme = (TextView) findViewById(R.id.set_theme_text);
		m_textSex = (TextView) findViewById(R.id.set_gender_text);
		m_textMobile = (TextView) findViewById(R.id.set_mobile_text);
		m_textArea = (TextView) findViewById(R.id.set_location_text);
		m_textTelephone = (TextView) findViewById(R.id.set_cellphone_text);
		m_imageHead = (ImageView) findViewById(R.id.image_head);
		m_layoutSetAddress = (RelativeLayout) findViewById(R.id.userset_address_layout);
		m_layoutSetArea = (RelativeLayout) findViewById(R.id.userset_location_layout);
		m_layoutSetGender = (RelativeLayout) findViewById(R.id.userset_gender_layout);
		m_layoutSetMobile = (RelativeLayout) findViewById(R.id.userset_mobile_layout);
		m_layoutSetName = (RelativeLayout) findViewById(R.id.userset_realname_layout);
		m_layoutSetTheme = (RelativeLayout) findViewById(R.id.userset_singnature_layout);
		m_layoutMore = (RelativeLayout) findViewById(R.id.layout_more_mobile);
		m_layoutHead = (RelativeLayout) findViewById(R.id.userset_headview_layout);
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Must be paired with RemovePacketNotifyListener, which the back button, the back key and
		// onDestroy all call.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		
		m_textBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the profile fetch is cancelled here; an upload tagged "updateimage" is left
				// to finish.
				m_queue.cancelAll("getuserinfo");
				m_application.m_responseSuccess.RemovePacketNotifyListener(PersonInfoActivity.this);	
				if(m_bUpdateImage){
					setResult(120);
				}
				
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);	
			}
		});
		
		m_imsUserModel = m_application.GetCacheInstance().getImsUserModel();
		if(m_imsUserModel != null){
			// The URL embeds the user ID and the model's edit time. A successful upload replaces
			// m_ulEdittime with the server's value, so later loads build a different URL.
			ImageLoader.getInstance().displayImage(ResponseSuccess.HTTPURL+"user/headericon/"+m_imsUserModel.m_ulUserID+"/"+m_imsUserModel.m_ulEdittime, m_imageHead);
		}
		// GetUserInfo shows a progress dialog; both OnHttpRequestSuccess and OnHttpRequestError
		// dismiss it.
		GetUserInfo();
		m_layoutSetName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				OnShowSetTextActivity(SetTextActivity.SET_USERINFO_REALNAME);
			}
		});
		m_layoutSetTheme.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				OnShowSetTextActivity(SetTextActivity.SET_USERINFO_THEME);
			}
		});
		m_layoutSetMobile.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				OnShowSetTextActivity(SetTextActivity.SET_USERINFO_TELEPHONE);
			}
		});
		m_layoutSetAddress.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				OnShowSetTextActivity(SetTextActivity.SET_USERINFO_ADDRESS);
			}
		});
		
		m_layoutSetGender.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Started with startActivity, so no result from the gender screen is read here.
				Intent intent = new Intent(PersonInfoActivity.this,SetGenderActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutSetArea.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonInfoActivity.this,SetRegionActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonInfoActivity.this,MoreContactsActivity.class);
				// The edited contacts come back through onActivityResult, which matches result
				// code 100 and copies the "contacts" extra into the model.
				intent.putExtra("contacts", m_imsUserModel.m_strContacts);
				intent.putExtra("userid", m_imsUserModel.m_ulUserID);
				intent.putExtra("name", m_imsUserModel.m_strRealName);
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				
			}
		});
			
		m_layoutHead.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SelectPicture();
			}
		});
	}

	
	/**
	 * Opens the shared text editor screen; sType, one of the SetTextActivity constants, goes in
	 * the "SET_TYPE" extra and picks which field is edited.
	 */
	private void OnShowSetTextActivity(short sType){
		Intent intent = new Intent(PersonInfoActivity.this,SetTextActivity.class);
		intent.putExtra("SET_TYPE", sType);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	

	
	/**
	 * Takes the user ID from the IMCImpl local model rather than m_imsUserModel, and lets
	 * ResponseSuccess build the request. The tag lets the back handlers cancel it.
	 */
	private void GetUserInfo(){
		ShowProgressDialog.show(this);
		long ulUserid = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		JsonArrayRequest request = m_application.m_responseSuccess.GetUserInfo(ulUserid);
		request.setTag("getuserinfo");
		m_queue.add(request);
		
	}
	
	private void SelectPicture(){
		ActionSheetDialog actionSheetDialog = new ActionSheetDialog(this)
		.builder()
		.setCancelable(false)
		.setCanceledOnTouchOutside(true)
		.addSheetItem("本地相册", ActionSheetDialog.SheetItemColor.Blue,
				new OnSheetItemClickListener() {

					@Override
					public void onClick(int which) {
						Intent intent = new Intent();

						/* 开启Pictures画面Type设定为image */
						intent.setAction(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, FLAG_CHOOSE_IMG);
						overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
						
					}
				})
		.addSheetItem("相机拍照", ActionSheetDialog.SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// ActivityNotFoundException, thrown when no camera app can handle the
						// intent, is swallowed, so the tap then does nothing.
						try {
							// 判断内存卡是否可用，可用则进行储存
							String status = Environment.getExternalStorageState();
							// When external storage is not mounted, no camera intent is sent and
							// the user gets no feedback.
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								m_szLocalTempImageFileName ="";
								// The file name is the current time in milliseconds: a time of
								// 1234 gives "1234.png". The field is static and keeps the name
								// until the capture result returns.
								m_szLocalTempImageFileName = (String.valueOf(new Date().getTime()) + ".png");
								File filePath = FILE_PIC_SCREENSHOT;
								if (!filePath.exists()) {
									filePath.mkdirs();
								}
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								File f = new File(filePath, m_szLocalTempImageFileName);
								Uri u = Uri.fromFile(f);
								intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
								// With EXTRA_OUTPUT the camera writes the image straight to this
								// file. The result intent carries no path, so onActivityResult
								// rebuilds it from the stored name.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
								startActivityForResult(intent, FLAG_CHOOSE_PHONE);
								overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
							}
						} catch (ActivityNotFoundException e) {
							
						}
					}
				});
		actionSheetDialog.show();
	}
	
	/**
	 * Drives the head image flow: a gallery pick or camera capture leads to CropImageActivity,
	 * whose FLAG_MODIFY_FINISH result starts the upload. Cancelled steps fail the RESULT_OK checks
	 * and end the flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
		// This branch tests only the result code, so it matches any request whose result is 100,
		// as the contacts screen returns.
		if (resultCode == 100) {
			String strContacts = data.getStringExtra("contacts");
			if(strContacts!=null){
				m_imsUserModel.m_strContacts=strContacts;
			}
			
		}
		else if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// A URI with an authority is a content URI, resolved to a file path through the
				// DATA column. A URI without one is used directly as a file path.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri, proj, null,
							null, null);
					if (null == cursor) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}
					// Only the first row is read; the query is for a single image.
					cursor.moveToFirst();
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					
					Intent intent = new Intent(this,CropImageActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				
				} else {
					Intent intent = new Intent(this,CropImageActivity.class);
					intent.putExtra("path", uri.getPath());
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				}
			}
			
		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {
			// Relies on m_szLocalTempImageFileName still holding the name set before the capture
			// started.
			File f = new File(FILE_PIC_SCREENSHOT,m_szLocalTempImageFileName);
			Intent intent = new Intent(this,CropImageActivity.class);
			intent.putExtra("path", f.getAbsolutePath());
			startActivityForResult(intent, FLAG_MODIFY_FINISH);

		}
		else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) {
			if(data!=null){
				String path = data.getStringExtra("path");
				if(path!=null){
					// CMTool.BitmaptoString turns the cropped file into the upload string; a null
					// result skips the upload.
					m_strImage = CMTool.BitmaptoString(path);
					if(m_strImage!=null){
						UploadPictures(m_strImage);
					}
				}

			}
		}

	}
	
	/**
	 * Sends a PUT to user/headerimage/<userID> with body {"headericon": strImage}; errors from
	 * Volley go to ResponseError.
	 */
	private void UploadPictures(String strImage){
		long ulUserID = m_imsUserModel.m_ulUserID;
		String szUrl = ResponseSuccess.HTTPURL+"user/headerimage/"+ulUserID;
		JSONObject object = new JSONObject();
		try {
			object.put("headericon", strImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,szUrl,
				object,new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A positive "ret" becomes the new edit time and is saved to the
							// cache. Any non-empty value counts as success: "0" shows the success
							// toast but keeps the old edit time. A non-numeric value makes
							// parseLong throw, which lands in the catch and its third toast.
							String strResult = response.getString("ret");
							if(strResult!=null&&!strResult.equals("")){
								if(Long.parseLong(strResult)>0){
									m_imsUserModel.m_ulEdittime = Long.parseLong(strResult);
									m_application.GetCacheInstance().SetImsUserModel(m_imsUserModel);
									m_application.GetCacheInstance().UpdateLocalUserInfo(m_imsUserModel);
								}
								Toast.makeText(PersonInfoActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
								m_bUpdateImage = true;
								// Decodes the uploaded string back into the head view;
								// convertStringToIcon returns null when decoding fails.
								m_imageHead.setImageBitmap(convertStringToIcon(m_strImage));
							}
							else{
								Toast.makeText(PersonInfoActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(PersonInfoActivity.this, "网络超时", Toast.LENGTH_SHORT).show();

						}

						
					}
				},new ResponseError());
		request.setTag("updateimage");
		m_queue.add(request);
	}
	
	
	/* Base64 字符串 -> Bitmap，同时另存为 ffa.jpg */
	public Bitmap convertStringToIcon(String st) {
		// URL-decodes the string as UTF-8, Base64-decodes it with NO_WRAP, then also writes the
		// bitmap as a quality-100 JPEG to ffa.jpg under CMTool.PIC_DIR. Any exception, such as an
		// unwritable folder or bytes that don't decode, returns null.
		Bitmap bitmap;
		try {
			OutputStream out = new FileOutputStream(CMTool.PIC_DIR + "/ffa.jpg");
			byte[] bitmapArray;

			bitmapArray = Base64.decode(URLDecoder.decode(st, "utf-8"),
					Base64.NO_WRAP);

			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			return bitmap;

		} catch (Exception e) {
			return null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same exit steps as the back button; it cancels the fetch,
		// unregisters, sets result 120 after an upload, and returns true to consume the event.
		boolean returnValue =false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			m_queue.cancelAll("getuserinfo");
			m_application.m_responseSuccess.RemovePacketNotifyListener(this);
			if(m_bUpdateImage){
				setResult(120);
			}		
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);	
			returnValue = true;
			
		}
		else{
			// Keys other than back keep their default handling.
			returnValue = super.onKeyDown(keyCode, event);
		}	
		return returnValue;
	}
	
	/**
	 * Acts only on XNS_IM / FETCH_USER_INFO packets and ignores others. Each missing string
	 * attribute becomes "" so the text views never show null. Real name and mobile are not in the
	 * packet; they come from the cached model. The updated model is written to the cache, the
	 * local user info and IMCImpl.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_USER_INFO")) {
			short sGender = InCmdPacket.GetAttribUS("gender");
			m_imsUserModel.m_sGender = sGender;
			m_imsUserModel.m_strTheme =InCmdPacket.GetAttrib("theme")==null?"":InCmdPacket.GetAttrib("theme");
			m_imsUserModel.m_strProvince = InCmdPacket.GetAttrib("province")==null?"":InCmdPacket.GetAttrib("province");
			m_imsUserModel.m_strCity = InCmdPacket.GetAttrib("city")==null?"":InCmdPacket.GetAttrib("city");
			m_imsUserModel.m_strRegion = InCmdPacket.GetAttrib("region")==null?"":InCmdPacket.GetAttrib("region");
			m_imsUserModel.m_strAddress = InCmdPacket.GetAttrib("address")==null?"":InCmdPacket.GetAttrib("address");
			m_imsUserModel.m_strContacts = InCmdPacket.GetAttrib("contacts")==null?"":InCmdPacket.GetAttrib("contacts");
			
			m_textRealName.setText(m_imsUserModel.m_strRealName);
			// Gender 0 shows the first label; any other value shows the second.
			m_textSex.setText(sGender==0?"男":"女");
			m_textMobile.setText(m_imsUserModel.m_strMobile);
			// Province, city and region are joined with no separator: "A", "B", "C" displays as
			// "ABC".
			m_textArea.setText(m_imsUserModel.m_strProvince+m_imsUserModel.m_strCity+m_imsUserModel.m_strRegion);
			m_textMobile.setText(m_imsUserModel.m_strMobile);
			m_textTheme.setText(m_imsUserModel.m_strTheme);
			m_textAddress.setText(m_imsUserModel.m_strAddress);
			m_application.GetCacheInstance().SetImsUserModel(m_imsUserModel);
			m_application.GetCacheInstance().UpdateLocalUserInfo(m_imsUserModel);
			m_application.m_IMCImpl.SetLocalUserModel(m_imsUserModel);
		}
	
		
	}	
	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		ShowProgressDialog.cancleDialog();
		String strResult = "";
		try {
			strResult = jsonArray.getJSONObject(0).getString("result");
			// OnSuccess throws JSONException when the result is not a JSON array. OnFailed then
			// retries it as a JSON object carrying "ret".
			OnSuccess(strResult);
		} catch (Exception e) {
			e.printStackTrace();
			OnFailed(strResult);		
		}				
	}
	
	private void OnSuccess(String strResult) throws JSONException{
		JSONArray array = new JSONArray(strResult);
		for(int i=0;i<array.length();i++){
			try {
				// Each array element is a packet string. An entry that fails to parse or apply is
				// skipped, and the rest are still processed.
				String obj = array.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(obj);
				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {

			}					
		}		
	}
	
	/**
	 * A result of {"ret":"ok"} means no packets came back. The screen is then redrawn from the
	 * cached model, which is saved again. Any other shape of result is only logged.
	 */
	private void OnFailed(String strResult){
		String szRet = "";
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			szRet = jsonObject.getString("ret");
			if(szRet!=null&&szRet.equals("ok")){
				// Null region parts are changed to "" first, because string concatenation would
				// otherwise show the word "null" in the area text.
				m_imsUserModel.m_strCity =m_imsUserModel.m_strCity==null?"":m_imsUserModel.m_strCity;
				m_imsUserModel.m_strRegion =m_imsUserModel.m_strRegion==null?"":m_imsUserModel.m_strRegion;
				m_imsUserModel.m_strProvince =m_imsUserModel.m_strProvince==null?"":m_imsUserModel.m_strProvince;
				
				m_textRealName.setText(m_imsUserModel.m_strRealName);
				m_textSex.setText(m_imsUserModel.m_sGender==0?"男":"女");
				m_textMobile.setText(m_imsUserModel.m_strMobile);
				m_textArea.setText(m_imsUserModel.m_strProvince+m_imsUserModel.m_strCity+m_imsUserModel.m_strRegion);
				m_textMobile.setText(m_imsUserModel.m_strMobile);
				m_textTheme.setText(m_imsUserModel.m_strTheme);
				m_textAddress.setText(m_imsUserModel.m_strAddress);
				m_application.GetCacheInstance().SetImsUserModel(m_imsUserModel);
				m_application.GetCacheInstance().UpdateLocalUserInfo(m_imsUserModel);
				m_application.m_IMCImpl.SetLocalUserModel(m_imsUserModel);					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
			
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		ShowProgressDialog.cancleDialog();
		if(m_imsUserModel!=null){
			m_imsUserModel.m_strCity =m_imsUserModel.m_strCity==null?"":m_imsUserModel.m_strCity;
			m_imsUserModel.m_strRegion =m_imsUserModel.m_strRegion==null?"":m_imsUserModel.m_strRegion;
			m_imsUserModel.m_strProvince =m_imsUserModel.m_strProvince==null?"":m_imsUserModel.m_strProvince;
			
			m_textRealName.setText(m_imsUserModel.m_strRealName);
			m_textSex.setText(m_imsUserModel.m_sGender==0?"男":"女");
			m_textMobile.setText(m_imsUserModel.m_strMobile);
			m_textArea.setText(m_imsUserModel.m_strProvince+m_imsUserModel.m_strCity+m_imsUserModel.m_strRegion);
			m_textMobile.setText(m_imsUserModel.m_strMobile);
			m_textTheme.setText(m_imsUserModel.m_strTheme);
			m_textAddress.setText(m_imsUserModel.m_strAddress);			
		}		
		
		
	}

	@Override
	protected void onDestroy() {
		// Unregisters again here to cover exits that skip the back button and back key handlers.
		super.onDestroy();
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
}
