// Stand-in for the PhotoSelector library: shows the photos it is handed (extra "photos", a list of
// PhotoModel) one at a time with previous / next buttons. Views are built in code.
package com.photoselector.ui;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;

/**
 * Opens on the first photo and steps one place per button; ShowPhoto ignores an index outside the
 * list, and an empty list shows 0/0 with both buttons off. LoadBitmap doubles the sample size
 * while the longest side divided by twice it stays at or above the limit: 4000 pixels with limit
 * 1280 stops at sample 2, about 2000 pixels.
 */
public class PhotoPreviewActivity extends Activity {
	private List<PhotoModel> m_listPhoto;
	private int m_nCurrent;
	private ImageView m_imagePhoto;
	private TextView m_textIndex;
	private Button m_btnPrev;
	private Button m_btnNext;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_listPhoto = (List<PhotoModel>) getIntent().getSerializableExtra("photos");
		if (m_listPhoto == null)
			m_listPhoto = new ArrayList<PhotoModel>();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		m_imagePhoto = new ImageView(this);
		m_imagePhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
		root.addView(m_imagePhoto, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		m_btnPrev = new Button(this);
		m_btnPrev.setText("上一张");
		m_textIndex = new TextView(this);
		m_textIndex.setTextColor(Color.WHITE);
		m_textIndex.setGravity(Gravity.CENTER);
		m_btnNext = new Button(this);
		m_btnNext.setText("下一张");
		bar.addView(m_btnPrev);
		bar.addView(m_textIndex, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(m_btnNext);
		root.addView(bar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		m_btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowPhoto(m_nCurrent - 1);
			}
		});
		m_btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowPhoto(m_nCurrent + 1);
			}
		});
		ShowPhoto(0);
	}

	private void ShowPhoto(int nIndex) {
		if (m_listPhoto.size() == 0) {
			m_textIndex.setText("0/0");
			m_btnPrev.setEnabled(false);
			m_btnNext.setEnabled(false);
			return;
		}
		if (nIndex < 0 || nIndex >= m_listPhoto.size())
			return;
		m_nCurrent = nIndex;
		m_imagePhoto.setImageBitmap(LoadBitmap(m_listPhoto.get(nIndex).getOriginalPath(), 1280));
		m_textIndex.setText((nIndex + 1) + "/" + m_listPhoto.size());
		m_btnPrev.setEnabled(nIndex > 0);
		m_btnNext.setEnabled(nIndex < m_listPhoto.size() - 1);
	}

	/** 按最长边缩小读取图片，读不到为 null */
	static Bitmap LoadBitmap(String strPath, int nMaxSide) {
		if (strPath == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strPath, options);
		int nSample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (nSample * 2) >= nMaxSide)
			nSample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = nSample;
		return BitmapFactory.decodeFile(strPath, options);
	}
}
