/*
 * Adapter over the photo list it shares with SendStateActivity. It never changes the list, so the
 * activity edits the list and must notify the adapter. getView loads real photos from local files
 * through ImageLoader and draws the placeholder with a stock icon.
 */
package cn.im.use;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.im.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.photoselector.model.PhotoModel;

import java.util.List;

/**
 * Photo grid of SendStateActivity: one cell per picked photo, and the placeholder whose path is
 * "default" (always last) shows the add icon.
 */
public class GdAdapter extends BaseAdapter {

	private Context m_context;
	/** 图片列表, 与SendStateActivity共用 */
	private List<PhotoModel> m_data;

	public GdAdapter(Context context, List<PhotoModel> data) {
		m_context = context;
		m_data = data;
	}

	@Override
	public int getCount() {
		return m_data.size();
	}

	@Override
	public Object getItem(int position) {
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			// The parent is passed with false, so the cell's layout params apply without the view
			// being attached twice.
			convertView = LayoutInflater.from(m_context).inflate(R.layout.item_gd, parent, false);
			viewHolder.m_imagePhoto = (ImageView)convertView.findViewById(R.id.image_photo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		String strPath = m_data.get(position).getOriginalPath();
		// The placeholder is recognised by its path string, not by its position.
		if ("default".equals(strPath)) {
			// 添加图片的格子; 先取消复用格子里未完成的加载
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.m_imagePhoto);
			// The scale type is set on every bind because cells are reused. CENTER keeps the icon
			// at its natural size, while CENTER_CROP fills the cell with the photo.
			viewHolder.m_imagePhoto.setScaleType(ImageView.ScaleType.CENTER);
			viewHolder.m_imagePhoto.setImageResource(android.R.drawable.ic_menu_add);
		} else {
			viewHolder.m_imagePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage("file://" + strPath, viewHolder.m_imagePhoto);
		}
		return convertView;
	}

	private class ViewHolder {
		/** 图片 */
		public ImageView m_imagePhoto;
	}
}
