/*
 * Lets the user choose province, city and district for the local user through three cascading
 * popup lists, and saves only once every level is chosen. Three string fields hold the working
 * choice, where an empty string means nothing chosen and the labels show 全部. Each popup is built
 * on its first tap and reused after that. Picking a higher level resets the levels below it and
 * reloads or clears the lower adapters from PoliticalMap. OK copies the choice into the local user
 * model and queues a Volley request tagged setuserregion, which onDestroy cancels as it removes
 * the packet listener.
 */
package cn.im.personal.control;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.IHttpRequest;
import cn.im.util.PoliticalMap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.List;

import org.json.JSONArray;

public class SetRegionActivity extends BaseActivity implements IHttpRequest{
	private TextView m_textBack, m_textOK, m_textProvince, m_textCity, m_textDistrict, m_textHeaderTitle;
	private RelativeLayout m_layoutProvince, m_layoutCity, m_layoutDistrict;
	
	/**
	 * One adapter per level, each holding its own list and highlighted row; the city and district
	 * adapters are reloaded or cleared whenever a higher level changes.
	 */
	private MyRegionAdapter m_adapterProvince, m_adapterCity, m_adapterDistrict;
	/**
	 * Each popup is created lazily by its row's click handler and then kept, so later taps only
	 * show or dismiss it.
	 */
	private PopupWindow m_popupProvince, m_popupCity, m_popupDistrict;
	
	
	private MyApplication m_application;
	private RequestQueue m_queue;
	private ImsUserModel m_imsUserModel;
	
	
	/**
	 * Working selection, not null after onCreate; an empty string means none chosen and is tested
	 * with equals("") throughout.
	 */
	private String m_szProvince = "";
	private String m_szCity = "";
	private String m_szDistrict = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_region);
		
		this.m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(SetRegionActivity.this);
		this.m_imsUserModel = m_application.m_IMCImpl.GetLocalUserModel();
		
		//Initialize widget
		this.m_textBack = (TextView) findViewById(R.id.text_back);
		this.m_textOK = (TextView)findViewById(R.id.text_right);
		this.m_layoutProvince = (RelativeLayout) findViewById(R.id.layout_province);
		this.m_layoutCity = (RelativeLayout) findViewById(R.id.layout_city);
		this.m_layoutDistrict = (RelativeLayout) findViewById(R.id.layout_district);
		this.m_textProvince = (TextView) findViewById(R.id.text_province);
		this.m_textCity = (TextView) findViewById(R.id.text_city);
		this.m_textDistrict = (TextView) findViewById(R.id.text_district);
		
		this.m_textHeaderTitle = (TextView) findViewById(R.id.text_title);
		m_textHeaderTitle.setText("地区");
		
		this.m_textBack.setVisibility(View.VISIBLE);
		this.m_textOK.setVisibility(View.VISIBLE);
		
		// Null fields from the model become empty strings, so the equals calls here and in
		// UpdateUI never meet null.
		this.m_szProvince = m_imsUserModel.m_strProvince == null ? "" : m_imsUserModel.m_strProvince;
		this.m_szCity = m_imsUserModel.m_strCity == null ? "" : m_imsUserModel.m_strCity;
		this.m_szDistrict = m_imsUserModel.m_strRegion == null ? "" : m_imsUserModel.m_strRegion;
		
		
		this.m_adapterProvince = new MyRegionAdapter();
		this.m_adapterCity = new MyRegionAdapter();
		this.m_adapterDistrict = new MyRegionAdapter();
		
		
		//back
		this.m_textBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetRegionActivity.this.finish();
				SetRegionActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		//OK
		this.m_textOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three levels must be set; for example, a province and city with the district
				// still on 全部 show the toast and keep the screen open.
				if(!m_szProvince.equals("") && !m_szCity.equals("") && !m_szDistrict.equals("")){
					// The model is written in place before the request is queued.
					m_imsUserModel.m_strProvince = m_szProvince;
					m_imsUserModel.m_strCity = m_szCity;
					m_imsUserModel.m_strRegion = m_szDistrict;
					
					OnSetUserInfo(m_szProvince, m_szCity, m_szDistrict);
					
					SetRegionActivity.this.finish();
					SetRegionActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				}else{
					Toast toast =Toast.makeText(SetRegionActivity.this, "请选选择您的所在地", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		
		//popup Province
		this.m_layoutProvince.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap builds the popup. The empty BitmapDrawable background together
				// with setOutsideTouchable lets a touch outside the popup dismiss it.
				if(m_popupProvince == null){
					final View view = SetRegionActivity.this.getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
					
					m_popupProvince = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					m_popupProvince.setBackgroundDrawable(new BitmapDrawable());
					m_popupProvince.setOutsideTouchable(true);
					m_popupProvince.setAnimationStyle(R.style.popup_style);
					
					final ListView listOptions = (ListView) view.findViewById(R.id.list_options);
					m_adapterProvince.setProvince();
					listOptions.setAdapter(m_adapterProvince);
					listOptions.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							m_adapterProvince.setSelectedPos(arg2);
							
							// Row 0 is the inserted 全部 entry, so choosing it clears every level
							// and empties both lower adapters.
							if(arg2 == 0){
								m_szProvince = "";
								m_szCity = "";
								m_szDistrict = "";
								
								m_adapterCity.clearData();
								m_adapterDistrict.clearData();
							}else if(!m_szProvince.equals((String)m_adapterProvince.getItem(arg2))){
								m_szProvince = (String)m_adapterProvince.getItem(arg2);
								m_szCity = "";
								m_szDistrict = "";
								
								m_adapterCity.setCity(m_szProvince);
								m_adapterDistrict.clearData();
							}
							
							UpdateUI();
							m_popupProvince.dismiss();
						}
						
					});
					
				}
				
				if(m_popupProvince.isShowing()){
					m_popupProvince.dismiss();
				}else{
					// The popup is made focusable before showing so its list receives input.
					m_popupProvince.setFocusable(true);
					m_popupProvince.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		});
		
		//popup City
		this.m_layoutCity.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(m_popupCity == null){
					// no popup until a province has been chosen
					if(m_szProvince == null || m_szProvince.equals("")){
						return;
					}
					
					final View view = SetRegionActivity.this.getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
					
					m_popupCity = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					m_popupCity.setBackgroundDrawable(new BitmapDrawable());
					m_popupCity.setOutsideTouchable(true);
					m_popupCity.setAnimationStyle(R.style.popup_style);
					
					final ListView listOptions = (ListView) view.findViewById(R.id.list_options);
					
					// Loads the chosen province's cities; the adapter highlights m_szCity if it is
					// listed, otherwise row 0.
					m_adapterCity.setCity(m_szProvince);
					listOptions.setAdapter(m_adapterCity);
					listOptions.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							m_adapterCity.setSelectedPos(arg2);
							
							if(arg2 == 0){
								m_szCity = "";
								m_szDistrict = "";
								
								m_adapterDistrict.clearData();
							}else if(!m_szCity.equals((String)m_adapterCity.getItem(arg2))){
								m_szCity = (String)m_adapterCity.getItem(arg2);
								m_szDistrict = "";
								
								m_adapterDistrict.setDistrict(m_szProvince, m_szCity);
							}
							
							UpdateUI();
							m_popupCity.dismiss();
						}
						
					});
				}
				
				if(m_popupCity.isShowing()){
					m_popupCity.dismiss();
				}else{
					m_popupCity.setFocusable(true);
					m_popupCity.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		});
		
		//popup District
		this.m_layoutDistrict.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(m_popupDistrict == null){
					// no popup until a city has been chosen
					if(m_szCity == null || m_szCity.equals("")){
						return;
					}
					
					final View view = SetRegionActivity.this.getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
					
					m_popupDistrict = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					m_popupDistrict.setBackgroundDrawable(new BitmapDrawable());
					m_popupDistrict.setOutsideTouchable(true);
					m_popupDistrict.setAnimationStyle(R.style.popup_style);
					
					final ListView listOptions = (ListView) view.findViewById(R.id.list_options);
					
					// Districts depend on both province and city names, so both are passed.
					m_adapterDistrict.setDistrict(m_szProvince, m_szCity);
					listOptions.setAdapter(m_adapterDistrict);
					listOptions.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							m_adapterDistrict.setSelectedPos(arg2);
							
							// Row 0 clears only the district, leaving province and city as they
							// are.
							if(arg2 == 0){
								m_szDistrict = "";
							}else{
								m_szDistrict = (String)m_adapterDistrict.getItem(arg2);
							}
							
							UpdateUI();
							m_popupDistrict.dismiss();
						}
						
					});
				}
				
				if(m_popupDistrict.isShowing()){
					m_popupDistrict.dismiss();
				}else{
					m_popupDistrict.setFocusable(true);
					m_popupDistrict.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		});
		
		
		// Sets the initial labels from the values copied out of the model.
		UpdateUI();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void OnSetUserInfo(String strProvince, String strCity, String strDistrict){
		// Sends all three names for the local user id in one request; the tag is what onDestroy
		// cancels.
		long ulUserid = m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID;
		JsonArrayRequest request = this.m_application.m_responseSuccess.SetUserInfo(ulUserid, strProvince, strCity, strDistrict);
		request.setTag("setuserregion");
		m_queue.add(request);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRes;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			SetRegionActivity.this.finish();
			SetRegionActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		 	bRes = true;
		}else{
			bRes = super.onKeyDown(keyCode, event);
	    }

      return bRes;
   }
	
	

   @Override
   protected void onDestroy() {
       super.onDestroy();
       // Cancels queued region requests and removes the listener registered in onCreate.
       m_queue.cancelAll("setuserregion");
       m_application.m_responseSuccess.RemovePacketNotifyListener(SetRegionActivity.this);
   }
	
	private void UpdateUI(){
		// An empty level shows 全部, matching row 0 of each list.
		m_textProvince.setText(m_szProvince.equals("") ? "全部" : m_szProvince);
		m_textCity.setText(m_szCity.equals("") ? "全部" : m_szCity);
		m_textDistrict.setText(m_szDistrict.equals("") ? "全部" : m_szDistrict);
	}
	
	

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		
	}


	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	private class MyRegionAdapter extends BaseAdapter{
		/**
		 * Options for one level with 全部 inserted at index 0; null after clearData, which getCount
		 * reports as zero rows.
		 */
		private List<String> m_listRegion;
		/**
		 * Index of the row drawn with the highlighted background; 0 is the 全部 row.
		 */
		private int m_nSelectedPos = 0;
		    	
		public final class ViewHolder{
		   public TextView m_textPlace;
		}
		    	
		/**
		 * The insert at 0 shifts every loaded name down one row: a name at index 4 of the loaded
		 * list ends on row 5, and that index is what indexOf returns for the highlight.
		 */
		public void setProvince(){
		   m_listRegion = PoliticalMap.getProvinceList(getResources());
		   m_listRegion.add(0, "全部");
		   if(m_listRegion.contains(m_szProvince)){
		   	m_nSelectedPos = m_listRegion.indexOf(m_szProvince);
		   }else{
		   	m_nSelectedPos = 0;
		   }
		}
		    	
		/**
		 * The highlight is matched against the outer m_szCity, not the argument, so a city kept
		 * from an earlier pick stays highlighted.
		 */
		public void setCity(String szProvince){
		   m_listRegion = PoliticalMap.getCityList(getResources(), szProvince);
		   m_listRegion.add(0, "全部");
		   if(m_listRegion.contains(m_szCity)){
		   	m_nSelectedPos = m_listRegion.indexOf(m_szCity);
		   }else{
		   	m_nSelectedPos = 0;
		   }
		}
		    	
		/**
		 * Same pattern as setCity, with the highlight matched against m_szDistrict.
		 */
		public void setDistrict(String szProvince, String szCity){
			m_listRegion = PoliticalMap.getCountyList(getResources(), szProvince,szCity);
			m_listRegion.add(0, "全部");
			if(m_listRegion.contains(m_szDistrict)){
				m_nSelectedPos = m_listRegion.indexOf(m_szDistrict);
			}else{
				m_nSelectedPos = 0;
			}
		}
		    	
		/**
		 * Called from the item click handlers so the next time the popup opens, the tapped row is
		 * highlighted.
		 */
		public void setSelectedPos(int nPos){
		   m_nSelectedPos = nPos;
		}
		    	
		public void clearData(){
		   m_listRegion = null;
		   m_nSelectedPos = 0;
		}

		@Override
		public int getCount() {
		   return m_listRegion == null ? 0 : m_listRegion.size();
		}

		@Override
		public Object getItem(int position) {
		   // Requires a loaded list; while the list is null, getCount returns 0, so ListView
		   // requests no rows.
		   return m_listRegion.get(position);
		}

		@Override
		public long getItemId(int position) {
		   return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;  
			// Rows are recycled: a new row inflates the layout and caches its TextView in a
			// ViewHolder tag, and a reused row takes the holder back from that tag.
			if (convertView == null) { 
				holder=new ViewHolder();   
				convertView = getLayoutInflater().inflate(R.layout.index_news_place_list, null); 
				holder.m_textPlace = (TextView) convertView.findViewById(R.id.text_place);    
				convertView.setTag(holder);  
			}else {  		  
		    	 holder = (ViewHolder)convertView.getTag();   
			}   
		  
		   holder.m_textPlace.setText(m_listRegion.get(position));
		   
		   // The background is set in both branches because a recycled row would otherwise keep
		   // the previous row's highlight.
		   if(position == m_nSelectedPos){
			   holder.m_textPlace.setBackgroundResource(R.drawable.bg_place_liston);
		   }else{
			   holder.m_textPlace.setBackgroundResource(R.drawable.bg_place_list);
		   }
		      
		   return convertView;  
		}
		    	
	}
}
