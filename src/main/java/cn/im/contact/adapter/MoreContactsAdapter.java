/*
 * Edits a list of contact entries stored as "label:value" strings. In view mode a row shows the
 * value in a plain EditText. In edit mode it shows a box with a delete control, a delete icon, and
 * a label text that opens ContactLabelActivity for a result. Typing in edit mode writes the entry
 * back into the shared list, and the delete icon asks for confirmation before it removes the
 * entry. UpdateEdit only flips the mode, so the caller must refresh for the rows to switch.
 */
package cn.im.contact.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.contact.control.ContactLabelActivity;
import cn.im.view.EditTextWithDel;

import java.util.ArrayList;

public class MoreContactsAdapter extends BaseAdapter {
	private ArrayList<String> m_List;
	private Activity m_Activity;
	/**
	 * Reassigned on every bind. Callbacks reach their own row through the copy they capture.
	 */
	private ViewHolder holder = null; 
	private boolean m_bEdit;
	
	public MoreContactsAdapter(Activity activity,boolean bEdit,ArrayList<String> list){
		this.m_Activity=activity;
		this.m_bEdit=bEdit;
		this.m_List=list;
	}
	
	/**
	 * Replaces the list and refreshes, so every row rebinds against it.
	 */
	public void UpdateList(ArrayList<String> list){
		this.m_List = list;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Does not notify, so rows keep their old mode until the list is refreshed.
	 */
	public void UpdateEdit(boolean bEdit){
		this.m_bEdit=bEdit;
	}

	@Override
	public int getCount() {
		return m_List.size();
	}

	@Override
	public Object getItem(int position) {
		return m_List.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0.
		return 0;
	}

	@Override
	public View getView(final int nPosition, View convertView, ViewGroup parent) {
		final String strContacts = m_List.get(nPosition);
		if(convertView == null){
			holder=new ViewHolder();
			convertView = LayoutInflater.from(m_Activity).inflate(R.layout.activity_more_contacts_item,null);
			holder.m_editContacts = (EditText) convertView.findViewById(R.id.edit_contacts);
			holder.m_editContactsDelete = (EditTextWithDel) convertView.findViewById(R.id.edit_contacts_delete);
			holder.m_imageView = (ImageView) convertView.findViewById(R.id.image_delete);
			holder.m_textSelect = (TextView) convertView.findViewById(R.id.text_type);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every mode sets all three views, because a recycled row may come from the other mode.
		// INVISIBLE keeps the icon's space in view mode, so the row layout does not shift.
		if(m_bEdit){
			holder.m_imageView.setVisibility(View.VISIBLE);
			holder.m_editContactsDelete.setVisibility(View.VISIBLE);
			holder.m_editContacts.setVisibility(View.GONE);
		}else{
			holder.m_imageView.setVisibility(View.INVISIBLE);
			holder.m_editContactsDelete.setVisibility(View.GONE);
			holder.m_editContacts.setVisibility(View.VISIBLE);
		}
		
		// A recycled row drops the watcher of the entry it showed before, so that only its new
		// entry is written.
		holder.m_editContactsDelete.removeTextChangedListener(holder.m_watcher);
		if(m_bEdit){
			
			holder.m_textSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(m_Activity, ContactLabelActivity.class);
					// The whole list and this row's position go to the label screen. The result
					// comes back under request code 10.
					intent.putStringArrayListExtra("list", m_List);
					intent.putExtra("nposition", nPosition);
					m_Activity.startActivityForResult(intent, 10);
					m_Activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				}
			});
			
			/**
			 * 设置删除事件
			 */
			holder.m_imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
					builder.setTitle("确认要删除？");
					builder.setCancelable(true);
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Removes by the position captured at bind time. The refresh rebinds
							// the rows, so later rows get their shifted positions.
							m_List.remove(nPosition);
							notifyDataSetChanged();
						}
					});
					
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
					       {
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
							   		dialog.dismiss();
								}
					});
					
					builder.create();
					builder.show();
				}
			});
			
			// The watcher keeps this row's own holder; the field moves on with every bind.
			final ViewHolder rowHolder = holder;
			holder.m_watcher = new TextWatcher() 
			{
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) 
				{
               	 	String  strMobile = s.toString();
               	 	// For example, label "home" and typed "555" store "home:555". Clearing the box
               	 	// restores the entry as it was when the row was bound.
               	 	if(strMobile != null && !strMobile.equals("")){
               	 		// The label comes from the row's current label text, not from the stored
               	 		// entry.
               	 		String strTextSelect = rowHolder.m_textSelect.getText().toString();
						m_List.set(nPosition, strTextSelect + ":" + strMobile.toString());
					}else{
						m_List.set(nPosition, strContacts);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) 
				{
					
				}
				@Override
				public void afterTextChanged(Editable s) 
				{
				}
			};
			holder.m_editContactsDelete.addTextChangedListener(holder.m_watcher);
		}

		
		// "home:555" splits at its first colon into "home" and "555"; "home:" gives an empty
		// value, and an entry without a colon is a value with an empty label.
		String[] array=strContacts.split(":", 2);
		holder.m_textSelect.setText(array.length == 2 ? array[0] : "");
		// Both boxes get the value, so switching modes shows the same text. In edit mode,
		// "home:555" writes back as itself, but an entry "555" with no colon is rewritten as
		// ":555".
		holder.m_editContacts.setText(array[array.length - 1]);
		// setText fires the text watcher attached to this box, which writes the entry back
		// into m_List.
		holder.m_editContactsDelete.setText(array[array.length - 1]);
		return convertView;
	}
	public class ViewHolder{
		public EditText m_editContacts;
		public EditTextWithDel m_editContactsDelete;
		public ImageView m_imageView;
		public TextView m_textSelect;
		/**
		 * The watcher currently attached to m_editContactsDelete, kept so that the next bind can
		 * remove it.
		 */
		public TextWatcher m_watcher;
		
	}

}
