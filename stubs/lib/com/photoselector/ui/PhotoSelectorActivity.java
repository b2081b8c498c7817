// Stand-in for the PhotoSelector library: lists the device's images (MediaStore), tap to check up to the
// "key_max" extra, starts with the "selected" extra checked; 完成 returns the checked PhotoModel list as
// the Serializable extra "photos" with RESULT_OK. Views are built in code.
package com.photoselector.ui;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.photoselector.model.PhotoModel;

/**
 * Loads image paths newest first, then checks each path of the "selected" extra before building
 * views, so the grid and counts start with them; a path not on the device list is inserted at the
 * front, and one already checked is not added twice. m_listSelected keeps tap order and is copied
 * into the result. A tap on an unchecked photo at the limit only shows a toast. The title shows a
 * count only when "key_max" was given. Each getView reuses the cell and decodes its thumbnail on
 * the spot with a 200-pixel limit.
 */
public class PhotoSelectorActivity extends Activity implements AdapterView.OnItemClickListener {
	/** 设备上的图片 */
	private List<PhotoModel> m_listPhoto = new ArrayList<PhotoModel>();
	/** 已选图片，按选择顺序 */
	private List<PhotoModel> m_listSelected = new ArrayList<PhotoModel>();
	private int m_nMax;
	private TextView m_textTitle;
	private Button m_btnOk;
	private PhotoAdapter m_adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_nMax = getIntent().getIntExtra("key_max", Integer.MAX_VALUE);

		LoadPhotos();
		List<PhotoModel> listChoosed = (List<PhotoModel>) getIntent().getSerializableExtra("selected");
		if (listChoosed != null) {
			for (PhotoModel choosed : listChoosed)
				Preselect(choosed.getOriginalPath());
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		m_textTitle = new TextView(this);
		m_textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		m_btnOk = new Button(this);
		bar.addView(m_textTitle, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(m_btnOk);
		root.addView(bar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		m_adapter = new PhotoAdapter();
		grid.setAdapter(m_adapter);
		grid.setOnItemClickListener(this);
		root.addView(grid, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		m_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnConfirm();
			}
		});
		UpdateCount();
	}

	/** 查询 MediaStore 中的图片，新的在前 */
	private void LoadPhotos() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null)
			return;
		try {
			int nColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				PhotoModel model = new PhotoModel();
				model.setOriginalPath(cursor.getString(nColumn));
				m_listPhoto.add(model);
			}
		} finally {
			cursor.close();
		}
	}

	/** 传入的已选图片；不在列表中的放到最前 */
	private void Preselect(String strPath) {
		PhotoModel found = null;
		for (PhotoModel model : m_listPhoto) {
			if (model.getOriginalPath() != null && model.getOriginalPath().equals(strPath)) {
				found = model;
				break;
			}
		}
		if (found == null) {
			found = new PhotoModel();
			found.setOriginalPath(strPath);
			m_listPhoto.add(0, found);
		}
		if (!found.isChecked()) {
			found.setChecked(true);
			m_listSelected.add(found);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PhotoModel model = m_listPhoto.get(position);
		if (model.isChecked()) {
			model.setChecked(false);
			m_listSelected.remove(model);
		} else {
			if (m_listSelected.size() >= m_nMax) {
				Toast.makeText(this, "最多选择" + m_nMax + "张", Toast.LENGTH_SHORT).show();
				return;
			}
			model.setChecked(true);
			m_listSelected.add(model);
		}
		m_adapter.notifyDataSetChanged();
		UpdateCount();
	}

	private void UpdateCount() {
		m_textTitle.setText(m_nMax == Integer.MAX_VALUE ? "选择图片"
				: "选择图片 (" + m_listSelected.size() + "/" + m_nMax + ")");
		m_btnOk.setText("完成(" + m_listSelected.size() + ")");
	}

	private void OnConfirm() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("photos", new ArrayList<PhotoModel>(m_listSelected));
		Intent data = new Intent();
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_listPhoto.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listPhoto.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				int nSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110,
						getResources().getDisplayMetrics());
				cell = new FrameLayout(PhotoSelectorActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, nSize));
				ImageView image = new ImageView(PhotoSelectorActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				CheckBox check = new CheckBox(PhotoSelectorActivity.this);
				check.setClickable(false);
				check.setFocusable(false);
				cell.addView(check, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.RIGHT));
			}
			PhotoModel model = m_listPhoto.get(position);
			((ImageView) cell.getChildAt(0)).setImageBitmap(
					PhotoPreviewActivity.LoadBitmap(model.getOriginalPath(), 200));
			((CheckBox) cell.getChildAt(1)).setChecked(model.isChecked());
			return cell;
		}
	}
}
