/*
 * Camera capture and toast helpers. selectPicFromCamera makes a timestamp-named jpg path under
 * CMTool.PIC_DIR, keeps it in the static cameraFile and asks the camera app to write the photo
 * there, so the result handler can find the photo through that field.
 */
package cn.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

public class Util
{
	// 拍照时照片保存的文件
	public static File cameraFile;
	
	/** 拍照，照片存到 PIC_DIR，结果以请求码 10002 返回 **/
	public static void selectPicFromCamera(Activity activity)
	{
		File fileDir = new File(CMTool.PIC_DIR);
		if (!fileDir.exists())
		{
			fileDir.mkdirs();
		}
		cameraFile = new File(fileDir, System.currentTimeMillis() + ".jpg");
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		activity.startActivityForResult(intent, 10002);
	}
	
	public static void showToast(Context ctx, String szText)
	{
		Toast.makeText(ctx, szText, Toast.LENGTH_SHORT).show();
	}
}
