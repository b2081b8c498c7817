/*
 * Shows one file's details from the "filepath" extra. The icon is chosen by FileTool from the file
 * name, and the size is CMTool's text for the byte length. Back closes the screen with a slide-out
 * animation.
 */
package cn.im.message.control;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.main.BaseActivity;
import cn.im.util.CMTool;
import cn.im.util.FileTool;

import java.io.File;

/**
 * 文件详情：显示所选文件的图标、名称和大小
 */
public class FileDetailActivity extends BaseActivity
{
	private TextView m_textBack;
	private TextView m_textHeaderTitle;
	private ImageView m_imageIcon;
	private TextView m_textFilename;
	private TextView m_textSize;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);

		m_textBack = (TextView) findViewById(R.id.text_back);
		m_textHeaderTitle = (TextView) findViewById(R.id.text_title);
		m_imageIcon = (ImageView) findViewById(R.id.image_icon);
		m_textFilename = (TextView) findViewById(R.id.text_filename);
		m_textSize = (TextView) findViewById(R.id.text_size);

		m_textHeaderTitle.setText("文件详情");
		m_textBack.setVisibility(View.VISIBLE);

		// The "filepath" extra must be present; new File(null) throws NullPointerException.
		File file = new File(getIntent().getStringExtra("filepath"));
		m_imageIcon.setImageResource(FileTool.getFileSmallIcon(this, file.getName()));
		m_textFilename.setText(file.getName());
		// For a file that does not exist, length() is 0, so the size still shows.
		m_textSize.setText(CMTool.getFileSize(file.length()));

		m_textBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
}
