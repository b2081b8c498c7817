/*
 * Shows two swipeable pages of file lists, both built from the same row layout. The first page is
 * rooted at the fixed path /mnt/sdcard, and the second at a secondary storage mount point found by
 * parsing the output of the `mount` command. Each page keeps its own current directory and a
 * sorted list of its non-hidden entries. While that directory is not the page's root, a parent
 * entry is put first in the list. Tapping a directory reloads that page's list, and tapping a file
 * opens FileDetailActivity with the file's absolute path. The tab buttons, the page-change
 * listener and the intent's "type" extra decide which page is shown, and the back key walks up the
 * first page only.
 */
package cn.im.message.control;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.im.R;
import cn.im.main.BaseActivity;
import cn.im.util.CMTool;
import cn.im.util.FileTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UploadFileActivity extends BaseActivity
{
	private TextView m_textBack;
	private TextView m_textHeaderTitle;

	/**
	 * Pager and its two page views; index 0 is the /mnt/sdcard page and index 1 is the secondary
	 * storage page.
	 */
	private ViewPager m_ViewPager;
	private PagerAdapter m_pagerAdaper;
	private ArrayList<View> m_arrayViews;

	/**
	 * m_btnLocal switches to page 0 and m_btnUploading to page 1; onPageSelected restyles them to
	 * mark the active tab.
	 */
	private Button m_btnLocal, m_btnUploading;
	// 本地文件、SD文件
	private View m_viewLocal, m_viewUploading;

	/**
	 * m_listLocal sits on page 0 and m_listSD on page 1.
	 */
	private ListView m_listLocal, m_listSD;
	/**
	 * Only attached as the empty view of the second page's list, so it appears when no secondary
	 * storage is found or a directory there lists nothing.
	 */
	private TextView m_textEmpty;
	private MyFileAdapter m_adapterLocal;
	private FileUploadAdapter m_adapterUpload;

	// 当前路径
	private TextView m_textCurrentPath, m_textSDPath;

	// 本地跟目录
	private String m_szRoot = "/mnt/sdcard";

	/**
	 * Directory currently shown on each page. Its getPath() string is compared with m_szSD or
	 * m_szRoot to decide whether row 0 is the parent entry.
	 */
	private File m_fileSDPath,m_fileCurrentPath;
	// 文件列表
	private List<File> m_listFile,m_listSDFile;

	// 日期时间
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_upload_file);

		m_textBack = (TextView) findViewById(R.id.text_back);
		m_ViewPager = (ViewPager) findViewById(R.id.first_welcome_viewpager);
		m_btnLocal = (Button) findViewById(R.id.btn_done);
		m_btnUploading = (Button) findViewById(R.id.btn_undone);

		m_textHeaderTitle = (TextView) findViewById(R.id.text_title);
		m_textHeaderTitle.setText("文件上传");

		m_textBack.setVisibility(View.VISIBLE);

		// The lists are filled before the adapters are created, because the adapters read
		// m_listFile and m_listSDFile directly in getCount.
		m_fileCurrentPath = new File(m_szRoot);
		this.UpdateFileList(m_fileCurrentPath);
		
		// m_szSD must be set before UpdateSDFileList runs, since that method compares against it
		// to decide whether to add a parent row.
		m_szSD = getPath2();
		if(m_szSD != null)
		{
			m_fileSDPath = new File(m_szSD);
			this.UpdateSDFileList(m_fileSDPath);
		}
		else
		{
			// With no secondary mount found, the page gets an empty path and an empty list, so
			// only the empty view shows there.
			m_fileSDPath = new File("");
			m_listSDFile = new ArrayList<File>();
		}
		
		m_btnLocal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_ViewPager.setCurrentItem(0, true);
			}
		});

		m_btnUploading.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_ViewPager.setCurrentItem(1, true);
			}
		});

		// Both pages inflate the same layout, so list_file, text_path and text_empty are looked up
		// separately inside each inflated view.
		m_viewLocal = LayoutInflater.from(this).inflate(R.layout.view_file_local, null);
		m_viewUploading = LayoutInflater.from(this).inflate(R.layout.view_file_local, null);

		m_listLocal = (ListView) m_viewLocal.findViewById(R.id.list_file);
		m_listSD = (ListView) m_viewUploading.findViewById(R.id.list_file);
		m_textEmpty = (TextView) m_viewUploading.findViewById(R.id.text_empty);
		
		m_adapterLocal = new MyFileAdapter();
		m_listLocal.setAdapter(m_adapterLocal);
		
		m_adapterUpload = new FileUploadAdapter();
		m_listSD.setAdapter(m_adapterUpload);
		m_listSD.setEmptyView(m_textEmpty);

		m_textCurrentPath = (TextView) m_viewLocal.findViewById(R.id.text_path);
		m_textSDPath = (TextView) m_viewUploading.findViewById(R.id.text_path);

		m_textCurrentPath.setText(m_fileCurrentPath.getPath());
		m_textSDPath.setText(m_fileSDPath.getPath());

		m_textBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_listLocal.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> l, View view, int position, long id)
			{
				// Row 0 may be the parent directory, and since it is a directory, tapping it moves
				// one level up.
				File fileItem = (File) m_adapterLocal.getItem(position);
				if (fileItem.isDirectory())// 进入目录（含上级目录）
				{
					m_fileCurrentPath = fileItem;
					UpdateFileList(m_fileCurrentPath);
					// The list was cleared and refilled in place, so the adapter must be told to
					// redraw.
					m_adapterLocal.notifyDataSetChanged();
					m_textCurrentPath.setText(m_fileCurrentPath.getPath());
				}
				else
				{
					Intent intent = new Intent(UploadFileActivity.this, FileDetailActivity.class);
					intent.putExtra("type", "local");
					intent.putExtra("filepath", fileItem.getAbsolutePath());
					startActivity(intent);
					UploadFileActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		m_listSD.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> l, View view, int position, long id)
			{
				// Same navigation as the first page, but against the second page's list and path.
				File fileItem = (File) m_adapterUpload.getItem(position);
				if (fileItem.isDirectory())// 进入目录（含上级目录）
				{
					m_fileSDPath = fileItem;
					UpdateSDFileList(m_fileSDPath);
					m_adapterUpload.notifyDataSetChanged();
					m_textSDPath.setText(m_fileSDPath.getPath());
				}
				else
				{
					//打开文件
					Intent intent = new Intent(UploadFileActivity.this, FileDetailActivity.class);
					intent.putExtra("type", "local");
					intent.putExtra("filepath", fileItem.getAbsolutePath());
					startActivity(intent);
					UploadFileActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		m_arrayViews = new ArrayList<View>();
		m_arrayViews.add(m_viewLocal);
		m_arrayViews.add(m_viewUploading);

		// The two page views are built once and kept. instantiateItem adds the stored view and
		// returns it as the page key, so isViewFromObject can compare by identity.
		m_pagerAdaper = new PagerAdapter()
		{
			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}

			@Override
			public int getCount()
			{
				return m_arrayViews.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object)
			{
				((ViewPager) container).removeView(m_arrayViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position)
			{
				((ViewPager) container).addView(m_arrayViews.get(position));

				return m_arrayViews.get(position);
			}
		};

		m_ViewPager.setAdapter(m_pagerAdaper);

		m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// Highlights the selected tab and refreshes that page's path label.
				if (position == 0)
				{
					m_btnLocal.setBackgroundResource(R.drawable.bg_related);
					m_btnUploading.setBackgroundColor(Color.TRANSPARENT);
					m_btnLocal.setTextColor(getResources().getColor(R.color.im_blue_color));
					m_btnUploading.setTextColor(getResources().getColor(R.color.body_text_color));
					
					m_textCurrentPath.setText(m_fileCurrentPath.getPath());
				}
				else if (position == 1)
				{
					m_btnUploading.setBackgroundResource(R.drawable.bg_related);
					m_btnLocal.setBackgroundColor(Color.TRANSPARENT);
					m_btnUploading.setTextColor(getResources().getColor(R.color.im_blue_color));
					m_btnLocal.setTextColor(getResources().getColor(R.color.body_text_color));
					
					m_textSDPath.setText(m_fileSDPath.getPath());
				}
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The boolean extra "type" defaults to true, which selects page 0; false selects page 1.
		boolean type = intent.getBooleanExtra("type", true);

		if (type)
			m_ViewPager.setCurrentItem(0, true);
		else
			m_ViewPager.setCurrentItem(1, true);

		// onResume reads the latest intent.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume()
	{
		// Only a false "type" changes the page here, with no animation; true leaves the current
		// page as it is.
		Intent intent = getIntent();

		boolean type = intent.getBooleanExtra("type", true);

		if (!type)
			m_ViewPager.setCurrentItem(1, false);

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rs = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back only navigates the first page. For example, from /mnt/sdcard/DCIM it goes to
			// /mnt/sdcard, and a second back then finishes the activity.
			if (!m_fileCurrentPath.getPath().equals(m_szRoot))
			{
				m_fileCurrentPath = m_fileCurrentPath.getParentFile();
				this.UpdateFileList(m_fileCurrentPath);
				m_adapterLocal.notifyDataSetChanged();
				m_textCurrentPath.setText(m_fileCurrentPath.getPath());
			}
			else
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

			// The back key is consumed in both branches, so the default back handling never runs.
			rs = true;
		}
		else
			rs = super.onKeyDown(keyCode, event);

		return rs;
	}

	/**
	 * Mount point of the secondary storage, used as the second page's root. onCreate overwrites it
	 * with getPath2's result, which may be null.
	 */
	private String m_szSD = "";
	
	/**
	 * Runs `mount` and scans each output line. It skips lines containing "secure" or "asec". For
	 * lines mentioning "fat" or "fuse" together with "/mnt/", it takes the second space-separated
	 * column as a candidate, unless that column equals the default external storage directory. The
	 * last candidate found wins. For example, the line "dev /mnt/ext vfat rw" yields "/mnt/ext".
	 */
	public String getPath2()
	{
		String sdcard_path = null;
		String sd_default = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Drops a trailing slash so the default path can match the mount column exactly.
		if (sd_default.endsWith("/"))
		{
			sd_default = sd_default.substring(0, sd_default.length() - 1);
		}
		// 得到路径
		try
		{
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			String line;
			BufferedReader br = new BufferedReader(isr);
			while ((line = br.readLine()) != null)
			{
				if (line.contains("secure"))
					continue;
				if (line.contains("asec"))
					continue;

				if (line.contains("fat") && line.contains("/mnt/"))
				{
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1)
					{
						if (sd_default.trim().equals(columns[1].trim()))
							continue;
						sdcard_path = columns[1];
					}
				}
				else if (line.contains("fuse") && line.contains("/mnt/"))
				{
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1)
					{
						if (sd_default.trim().equals(columns[1].trim()))
							continue;
						sdcard_path = columns[1];
					}
				}
			}
			br.close();
			proc.destroy();
			// Returns null when no line matched. If an exception occurs, the method returns
			// whatever candidate had been found before it.
			return sdcard_path;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sdcard_path;
	}
	
	/**
	 * Clears the list in place rather than replacing it. If the directory is null or cannot be
	 * listed, the method returns with an empty list and no parent row.
	 */
	private void UpdateSDFileList(File fileCurrent)
	{
		if(m_listSDFile == null)
			m_listSDFile = new ArrayList<File>();
		else
			m_listSDFile.clear();
		
		if(fileCurrent == null || fileCurrent.listFiles() == null)
			return;
		
		for(File file : fileCurrent.listFiles())
		{
			if(!file.isHidden())
				m_listSDFile.add(file);
		}
		
		// Sorting happens before the parent is inserted, so the parent entry stays at index 0.
		Collections.sort(m_listSDFile, m_comparator);
		
		// A parent row is added only below the page root, matching the check in
		// FileUploadAdapter.getView.
		if(!fileCurrent.getPath().equals(m_szSD))
		{
			File fileParent = fileCurrent.getParentFile();
			m_listSDFile.add(0, fileParent);
		}
	}
	
	/**
	 * Same refill as UpdateSDFileList, but for the first page with m_szRoot as its root.
	 */
	private void UpdateFileList(File fileCurrent)
	{
		// 如果列表数组为空，初始化列表数组
		if (m_listFile == null)
		{
			m_listFile = new ArrayList<File>();
		}
		else
			// 清空列表以便刷新文件列表
			m_listFile.clear();

		if (fileCurrent != null && fileCurrent.listFiles() != null)
		{
			for (File file : fileCurrent.listFiles())
			{
				if (!file.isHidden())
					m_listFile.add(file);
			}
		}
		else
			return;

		// 排序

		Collections.sort(m_listFile, m_comparator);

		// Paths are compared as strings, so only exactly "/mnt/sdcard" counts as the root. This is
		// the same test onKeyDown and MyFileAdapter use.
		if (!fileCurrent.getPath().equals(m_szRoot))
		{
			File fileParent = fileCurrent.getParentFile();
			m_listFile.add(0, fileParent);
		}
	}
	
	private MyFileComparator m_comparator = new MyFileComparator();
	
	/**
	 * Puts directories before files, then orders by name ignoring case. For example, directory
	 * "b", file "A.txt" and directory "a" sort as a, b, A.txt.
	 */
	private class MyFileComparator implements Comparator<File>
	{
		@Override
		public int compare(File lhs, File rhs)
		{
			if(lhs.isDirectory() && rhs.isFile())
				return -1;
			else if(lhs.isFile() && rhs.isDirectory())
				return 1;
			
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}
	
	/**
	 * Backs the first page's list directly from m_listFile, which UpdateFileList refills before
	 * each notifyDataSetChanged.
	 */
	private class MyFileAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listFile.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_listFile.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;

		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Rows are recycled, and each row's child views are cached in a ViewHolder stored as
			// the view tag.
			if (view == null)
			{
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.list_item_file, null);
				holder.m_layoutfile = (RelativeLayout) view.findViewById(R.id.layout_file);
				holder.m_imageIcon = (ImageView) view.findViewById(R.id.image_icon);
				holder.m_textFilename = (TextView) view.findViewById(R.id.text_filename);
				holder.m_textTime = (TextView) view.findViewById(R.id.text_time);
				holder.m_textSize = (TextView) view.findViewById(R.id.text_size);
				holder.m_textGoBack = (TextView) view.findViewById(R.id.text_goback);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();

			// Row 0 is drawn as the go-back row whenever the current directory is not the root,
			// because UpdateFileList inserted the parent there.
			if (position == 0 && !m_fileCurrentPath.getPath().equals(m_szRoot))
			{
				holder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
				holder.m_layoutfile.setVisibility(View.GONE);
				holder.m_textGoBack.setVisibility(View.VISIBLE);
			}
			else
			{
				File fileItem = m_listFile.get(position);
				
				// Visibility must be reset on every bind, because a recycled row may previously
				// have been the go-back row.
				holder.m_layoutfile.setVisibility(View.VISIBLE);
				holder.m_textGoBack.setVisibility(View.GONE);
				holder.m_textFilename.setText(fileItem.getName());
				if (fileItem.isDirectory())
				{
					holder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
					// For a directory, the size column shows its entry count, which is 0 when the
					// directory cannot be listed.
					holder.m_textSize.setText(String.format("共%d项", fileItem.list() != null ? fileItem.list().length : 0));
				}
				else
				{
					holder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(UploadFileActivity.this, fileItem.getName()));
					holder.m_textSize.setText(CMTool.getFileSize(fileItem.length()));
				}
				
				// The last-modified time is shown in the yyyy-MM-dd HH:mm pattern from m_sdf.
				holder.m_textTime.setText(m_sdf.format(new Date(fileItem.lastModified())));
			}

			return view;
		}

		private class ViewHolder
		{
			RelativeLayout m_layoutfile;
			ImageView m_imageIcon;
			TextView m_textFilename;
			TextView m_textTime;
			TextView m_textSize;
			TextView m_textGoBack;
		}
	}


	/**
	 * Same row binding as MyFileAdapter, but reading m_listSDFile and treating m_szSD as the root.
	 */
	private class FileUploadAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listSDFile.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_listSDFile.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;

		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (view == null)
			{
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.list_item_file, null);
				holder.m_layoutfile = (RelativeLayout) view.findViewById(R.id.layout_file);
				holder.m_imageIcon = (ImageView) view.findViewById(R.id.image_icon);
				holder.m_textFilename = (TextView) view.findViewById(R.id.text_filename);
				holder.m_textTime = (TextView) view.findViewById(R.id.text_time);
				holder.m_textSize = (TextView) view.findViewById(R.id.text_size);
				holder.m_textGoBack = (TextView) view.findViewById(R.id.text_goback);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();

			// The go-back row check uses the second page's current directory and m_szSD.
			if (position == 0 && !m_fileSDPath.getPath().equals(m_szSD))
			{
				holder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
				holder.m_layoutfile.setVisibility(View.GONE);
				holder.m_textGoBack.setVisibility(View.VISIBLE);
			}
			else
			{
				File fileItem = m_listSDFile.get(position);
				
				holder.m_layoutfile.setVisibility(View.VISIBLE);
				holder.m_textGoBack.setVisibility(View.GONE);
				holder.m_textFilename.setText(fileItem.getName());
				if (fileItem.isDirectory())
				{
					holder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
					holder.m_textSize.setText(String.format("共%d项", fileItem.list() != null ? fileItem.list().length : 0));
				}
				else
				{
					holder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(UploadFileActivity.this, fileItem.getName()));
					holder.m_textSize.setText(CMTool.getFileSize(fileItem.length()));
				}
				
				holder.m_textTime.setText(m_sdf.format(new Date(fileItem.lastModified())));
			}

			return view;
		}

		private class ViewHolder
		{
			RelativeLayout m_layoutfile;
			ImageView m_imageIcon;
			TextView m_textFilename;
			TextView m_textTime;
			TextView m_textSize;
			TextView m_textGoBack;
		}
	}
}
