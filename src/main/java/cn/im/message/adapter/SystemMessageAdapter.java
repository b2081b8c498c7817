/*
 * Shows pending join requests, each a CmdPacket, as rows with the applicant's name, join time and
 * reject/agree buttons. Either button opens a confirmation dialog. Confirming calls
 * AgreeOrDisagree on the hosting activity with the request's joinid, plus 2 for reject or 1 for
 * agree. Inside those callbacks the adapter casts its Activity to SystemMessageActivity, so it
 * must be created with that activity. Every list item must also be a CmdPacket.
 */
package cn.im.message.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.im.R;
import cn.im.message.control.SystemMessageActivity;
import cn.im.net.CmdPacket;
import cn.im.util.CMTool;

import java.util.List;

public class SystemMessageAdapter extends BaseAdapter 
{
	private Activity m_activity;
	private List<Object> m_data;
	
	public SystemMessageAdapter(Activity activity, List<Object> data) 
	{
		super();

		this.m_activity = activity;
		this.m_data 	= data;
	}

	/**
	 * Only swaps the list reference and does not call notifyDataSetChanged, so the caller has to
	 * do that for the ListView to refresh.
	 */
	public void SetData(List<Object> data)
	{
		this.m_data = data;
	}
	
	@Override
	public int getCount() 
	{
		return m_data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHold viewHold = null;
		if (convertView == null) 
		{
			viewHold = new ViewHold();
			convertView = LayoutInflater.from(m_activity).inflate(R.layout.system_message_item, null);

			viewHold.m_textName   = (TextView)convertView.findViewById(R.id.text_name);
			viewHold.m_btnReject  = (Button)convertView.findViewById(R.id.btn_reject);
			viewHold.m_btnAgree   = (Button)convertView.findViewById(R.id.btn_agree);
			convertView.setTag(viewHold);
		} 
		else 
		{
			viewHold = (ViewHold) convertView.getTag();
		}
		
		// Items are cast to CmdPacket here; any other type in the list throws ClassCastException
		// when the row is bound.
		final CmdPacket cmdPacket = (CmdPacket)m_data.get(position);
		final String strName = cmdPacket.GetAttrib("realname");
		String strJoinTime   = CMTool.getFormatedTime(cmdPacket.GetAttribUL("jointime"));
		// The row text joins the real name, the formatted join time and a fixed phrase, separated
		// by spaces.
		String strText       = String.format("%s %s申请加入", strName, strJoinTime);
		
		viewHold.m_textName.setText(strText);
		// Listeners are replaced on every bind. A recycled row's buttons therefore act on the
		// packet now shown, captured in the final locals above.
		viewHold.m_btnReject.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				builder.setTitle("申请处理");
				builder.setMessage("拒绝"+strName+"的申请加入");
				// Confirming sends action code 2 for this rejection; the cancel button has a null
				// listener, so it only closes the dialog.
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((SystemMessageActivity)m_activity).AgreeOrDisagree(cmdPacket.GetAttribUL("joinid"), 2);
					}
				});
				
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});
		
		viewHold.m_btnAgree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				builder.setTitle("申请处理");
				builder.setMessage("同意"+strName+"的申请加入");
				// Same dialog flow as reject, but confirming sends action code 1.
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((SystemMessageActivity)m_activity).AgreeOrDisagree(cmdPacket.GetAttribUL("joinid"), 1);
					}
				});
				
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Holds the row's name text and both buttons, looked up once per inflated row.
	 */
	public class ViewHold
	{
		public TextView m_textName;
		public Button   m_btnReject;
		public Button   m_btnAgree;
	}
}
