/*
 * Shows a picture cut to its centred square and scaled to the head size, then saves it when the
 * right header button is pressed. The source path comes in the "path" extra and is loaded through
 * CMTool.GetSmallBitmap. The cropped bitmap built in onCreate is the one that gets saved. A
 * missing picture ends the activity at once with a toast and no result set.
 */
package cn.im.dealhead;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.main.BaseActivity;
import cn.im.util.CMTool;

import java.io.File;

/**
 * 头像裁剪：取图片中间的正方形并缩放到头像大小，确定后存成文件，
 * 以 "path" 返回给调用者（RESULT_OK）；取消则直接返回
 */
public class CropImageActivity extends BaseActivity {

	/**
	 * 头像边长（像素）
	 */
	private static final int HEAD_SIZE = 200;

	private TextView m_textBack;
	private TextView m_textHeaderTitle;
	private TextView m_textRight;
	private ImageView m_imageCrop;
	/**
	 * Set once in onCreate and read by the confirm click, so the saved file always matches what is
	 * shown.
	 */
	private Bitmap m_bmpCrop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textHeaderTitle = (TextView) findViewById(R.id.text_title);
		m_textRight = (TextView) findViewById(R.id.text_right);
		m_imageCrop = (ImageView) findViewById(R.id.image_crop);
		m_textHeaderTitle.setText("裁剪头像");

		Bitmap bmpSrc = CMTool.GetSmallBitmap(getIntent().getStringExtra("path"));
		if (bmpSrc == null) {
			Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		m_bmpCrop = CropCenter(bmpSrc);
		m_imageCrop.setImageBitmap(m_bmpCrop);

		m_textBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_textRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Always the same file name in CMTool.PIC_DIR, so each confirmed crop replaces the
				// previous file.
				File fileHead = new File(CMTool.PIC_DIR, "head_crop.jpg");
				CMTool.SaveBmp(m_bmpCrop, fileHead);

				Intent intent = new Intent();
				intent.putExtra("path", fileHead.getAbsolutePath());
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	/**
	 * 取中间的正方形，缩放为 HEAD_SIZE x HEAD_SIZE
	 */
	private Bitmap CropCenter(Bitmap bmpSrc) {
		int nWidth = bmpSrc.getWidth();
		int nHeight = bmpSrc.getHeight();
		// Example: an 800x600 source gives a 600-pixel side taken from x=100, y=0, then scaled to
		// 200x200.
		int nSide = Math.min(nWidth, nHeight);
		Bitmap bmpSquare = Bitmap.createBitmap(bmpSrc, (nWidth - nSide) / 2, (nHeight - nSide) / 2, nSide, nSide);
		return Bitmap.createScaledBitmap(bmpSquare, HEAD_SIZE, HEAD_SIZE, true);
	}
}
