/*
 * Composes and posts a colleague-circle entry made of a text message and up to three photos. The
 * photo grid is backed by m_selectedList, which ends with a placeholder whose path is "default".
 * Tapping the placeholder offers the album picker or the camera, and both results rebuild the list
 * so the placeholder stays last. Publishing checks the input, then UploadPicture runs on a worker
 * thread, encodes each real photo and posts JSON through the shared Volley queue. Outcomes reach
 * the main thread through handler, and on success the activity returns result 20 so the caller
 * reloads its page.
 */
package cn.im.use;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.main.BaseActivity;
import cn.im.net.ResponseError;
import cn.im.net.ResponseSuccess;
import cn.im.util.CMTool;
import cn.im.util.CacheData;
import cn.im.util.Util;
import cn.im.view.ActionSheetDialog;
import cn.im.view.ShowProgressDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SendStateActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	/** 来自相册选取 **/
    private final int SELECT_IMAGE_CODE = 1001;
    /** 最大选取图片数量 **/
    private final int MAX_PHOTOS = 100;
    /**取消与返回**/
    private TextView m_textBack;
    /**发布**/
    private TextView m_textRight;
    /**标题**/
    private TextView m_textTitle;
    /**输入框**/
    private EditText m_editMessage;
    /**网格**/
    private GridView m_gridImage;
    /**图片列表**/
    private List<PhotoModel> m_selectedList;
    /**适配器**/
    private GdAdapter m_adapter;
    /**
     * Message codes sent to handler by the upload code; UPLOAD_Error covers both Volley errors and
     * responses that cannot be read.
     */
    private final int UPLOAD_SUCCESS = 10;
    private final int UPLOAD_FAILED = 11;
    private final int UPLOAD_Error = 12;
    /**
     * Application-wide request queue; uploads are tagged "colleageimage" so that leaving the
     * screen can cancel them.
     */
    private RequestQueue m_queue;
    private MyApplication m_application;
    /**缓存*/
    private CacheData m_cacheData;
    /**图片地址*/
	private String m_strChooseImage = "";
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there even
	 * though the upload is started from a worker thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPLOAD_SUCCESS) {
				ShowProgressDialog.cancleDialog();
				Toast.makeText(SendStateActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				// ColleagueCircleActivity reloads its page when it receives this result code.
				setResult(20);
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			} else if (msg.what == UPLOAD_FAILED) {
				ShowProgressDialog.cancleDialog();
				Toast.makeText(SendStateActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			} else if (msg.what == UPLOAD_Error) {
				ShowProgressDialog.cancleDialog();
				Toast.makeText(SendStateActivity.this, "网络超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_state);
		initView();
	}

	private void initView() {
		m_textBack = (TextView)findViewById(R.id.text_back);
		m_textRight = (TextView)findViewById(R.id.text_right);
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_editMessage = (EditText)findViewById(R.id.text_message);
		m_gridImage = (GridView)findViewById(R.id.gd);
		m_textTitle.setText("同事圈");
		m_textBack.setVisibility(View.VISIBLE);
		m_textRight.setVisibility(View.VISIBLE);
		m_textBack.setText("取消");
		m_textRight.setText("发布");
		
		
		// The list starts with only the placeholder, so a tap at position 0 opens the picture
		// chooser.
		m_selectedList = new ArrayList<PhotoModel>();
		PhotoModel photoModel = new PhotoModel();
		photoModel.setOriginalPath("default");
		m_selectedList.add(photoModel);
		m_adapter = new GdAdapter(this, m_selectedList);
		m_gridImage.setAdapter(m_adapter);
		m_gridImage.setOnItemClickListener(this);
		m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
		m_cacheData = new CacheData(this);
		m_textBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Cancelling by tag drops a pending upload so that its callbacks are not delivered
				// after the screen closes.
				m_queue.cancelAll("colleageimage");
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		m_textRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!CMTool.CheckNetwork(SendStateActivity.this)){
					Toast.makeText(SendStateActivity.this, "网络异常，请连接网络", Toast.LENGTH_SHORT).show();
					return;
				}
				final String strMessage = m_editMessage.getText().toString();
				// A non-empty message is required even when photos have been chosen.
				if(strMessage == null || strMessage.equals("") || m_selectedList.size() == 0){
					Toast.makeText(SendStateActivity.this, "请输入信息或选择图片", Toast.LENGTH_SHORT).show();
					return;
				}
				// The placeholder counts toward the size, so four entries mean three photos; for
				// example, four photos give a size of five and are rejected.
				if(m_selectedList != null && m_selectedList.size() > 4){
					Toast.makeText(SendStateActivity.this, "不得大于三张图片，请重新选择图片", Toast.LENGTH_SHORT).show();
					return;
				}
				ShowProgressDialog.show(SendStateActivity.this,"正在上传，请等待。。。");
				// Decoding and encoding photos is slow, so it runs off the UI thread, and the
				// result comes back through handler.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						UploadPicture(strMessage);						
					}
				}).start();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The last position is the placeholder tile; any other position previews the chosen
		// photos, copied without the placeholder.
		if (position == m_selectedList.size() - 1) {
			SelectPicture();
        } else {
            List<PhotoModel> lists = new ArrayList<PhotoModel>();
            lists.addAll(m_selectedList);
            lists.remove(lists.size() - 1);
            Bundle bundle = new Bundle();
            bundle.putSerializable("photos", (Serializable) lists);
            CommonUtils.launchActivity(this, PhotoPreviewActivity.class, bundle);
        }
	}
	private void enterChoosePhoto() {
        // 已选择相片列表
        List<PhotoModel> choosed = new ArrayList<PhotoModel>();
        // The guard avoids removing from an empty list; otherwise the last element, the
        // placeholder, is dropped so that only real photos are passed as "selected".
        if (m_selectedList.size() > 0) {
            choosed.addAll(m_selectedList);
            choosed.remove(choosed.size() - 1);
        }

        Intent intent = new Intent(SendStateActivity.this, PhotoSelectorActivity.class);
        intent.putExtra("key_max", MAX_PHOTOS);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("selected", (ArrayList) choosed);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, SELECT_IMAGE_CODE);
    } 
	private void SelectPicture(){
		ActionSheetDialog actionSheetDialog = new ActionSheetDialog(this).builder()
				.setCancelable(false).setCanceledOnTouchOutside(true)
				.addSheetItem("本地相册", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						enterChoosePhoto();
					}
				})
				.addSheetItem("相机拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// 判断sd卡状态
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							// Without mounted external storage the camera option returns without
							// any message.
							return;
						}
						// The size includes the placeholder, so with 100 photos the list holds 101
						// entries and the camera is refused.
						if (m_selectedList.size() > MAX_PHOTOS) {
							Toast.makeText(SendStateActivity.this, "最多上传100张", Toast.LENGTH_SHORT).show();
							return;
						}else{
							Util.selectPicFromCamera(SendStateActivity.this);
						}
					}
				});
			actionSheetDialog.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			m_queue.cancelAll("colleageimage");
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or camera returns another code and leaves the list untouched.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case SELECT_IMAGE_CODE:
				// The picker's result replaces the whole selection, and a fresh placeholder is
				// appended after it.
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
				m_selectedList.clear();
				m_adapter.notifyDataSetChanged();
				m_selectedList.addAll(photos);
				PhotoModel photoModel = new PhotoModel();
				photoModel.setOriginalPath("default");
				m_selectedList.add(photoModel);
				m_adapter.notifyDataSetChanged();
				break;
			case 10002:// 拍照获取图片
				if (Util.cameraFile != null && Util.cameraFile.exists()) {
					m_strChooseImage = Util.cameraFile.getAbsolutePath();
					PhotoModel photoModel1 = new PhotoModel();
					photoModel1.setChecked(true);
					photoModel1.setOriginalPath(m_strChooseImage);
					// Removing the placeholder first and adding a new one after the photo keeps
					// the placeholder last.
					if(m_selectedList.size() > 0){
						m_selectedList.remove(m_selectedList.size() - 1);
					}
					m_selectedList.add(photoModel1);
					PhotoModel photoModel2 = new PhotoModel();
					photoModel2.setChecked(false);
					photoModel2.setOriginalPath("default");
					m_selectedList.add(photoModel2);
					m_adapter.notifyDataSetChanged();
					// Scanning registers the new camera file with the media store so that other
					// apps can see it.
					MediaScannerConnection.scanFile(this, new String[] { m_strChooseImage }, null, null);
				} else {
					Util.showToast(this, "获取照片失败，请重试");
				}
				break;
			default:
				break;
			}
		}
	}
	/**上传图片*/
	private void UploadPicture(String strMessage){
		long ulUserID = m_cacheData.getImsUserModel().m_ulUserID;
		// Example: user 42 posts to HTTPURL followed by "zone/42".
		String szUrl = ResponseSuccess.HTTPURL+"zone/"+ulUserID;
		// The one-argument encode uses the platform default charset and turns spaces into "+", so
		// "hi there" becomes "hi+there".
		String strEncodedMessage = URLEncoder.encode(strMessage);
		JSONObject object = new JSONObject();
		try {
			object.put("content", strEncodedMessage);
			object.put("photos", GetAppendImage());
		} catch (Exception e) {
			e.printStackTrace();
			// A photo that cannot be read fails the post instead of sending it without photos.
			handler.sendEmptyMessage(UPLOAD_FAILED);
			return;
		}
		JsonObjectRequest uploadPicture = new JsonObjectRequest(Request.Method.POST, szUrl, object, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonobj) {
				try {
					ShowProgressDialog.cancleDialog();
					// Only a "ret" of "ok" counts as success and any other value is a failure; a
					// missing "ret" throws into the catch below and reports UPLOAD_Error.
					String strResult = jsonobj.getString("ret");
					if(strResult != null && strResult.equals("ok")){
						handler.sendEmptyMessage(UPLOAD_SUCCESS);
					}else{
						handler.sendEmptyMessage(UPLOAD_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_Error);
				}
			}
		}, new ResponseError() {
			@Override
			public void onErrorResponse(VolleyError call) {
				super.onErrorResponse(call);
				// Network and server errors are reported with the same code and toast as a
				// timeout.
				handler.sendEmptyMessage(UPLOAD_Error);
			}
		});
		// This tag is what the cancel button and the back key match in cancelAll.
		uploadPicture.setTag("colleageimage");
		m_queue.add(uploadPicture);

	}
	/** 获取追加的图片 */
	private String GetAppendImage() {
		String strImage = null;
		StringBuffer strImages = new StringBuffer();
		String urlString = null;
		if (m_selectedList != null && m_selectedList.size() > 0) {
			// The bound size-1 skips the trailing placeholder, and the last real photo, at size-2,
			// gets no trailing comma. Example: three photos plus the placeholder give "A,B,C",
			// while the placeholder alone gives an empty string.
			for (int i = 0; i < m_selectedList.size()-1; i++) {
				if (i == m_selectedList.size() - 2) {
					strImage = BitmaptoString(m_selectedList.get(i).getOriginalPath());
					urlString = strImage;
				}else {
					strImage = BitmaptoString(m_selectedList.get(i).getOriginalPath());
					urlString = strImage + ",";
				}
				if (urlString != null) {
					strImages.append(urlString);
				}
			}
		}
		return strImages.toString();
	}
	/**
	 * 将bitmap转String
	 * 
	 * @param path
	 * @return
	 */
	public String BitmaptoString(String path) {
		String string = null;
		if (path == null) {
			return null;
		}
		// The bitmap comes from CMTool.GetSmallBitmap and is re-encoded below as JPEG at quality
		// 100.
		Bitmap bitmap = CMTool.GetSmallBitmap(path);
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
		byte[] bytes = bStream.toByteArray();
		// NO_WRAP keeps the Base64 text on a single line with no newline characters.
		string = Base64.encodeToString(bytes, Base64.NO_WRAP);// Base64 编码
		try {
			// URL-encoding escapes the Base64 characters "+", "/" and "=" as %2B, %2F and %3D.
			// UTF-8 is always supported in Java, so the catch is not expected to run.
			string = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return string;
	}
}
