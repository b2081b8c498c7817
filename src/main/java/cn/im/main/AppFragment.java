/*
 * Builds the "应用" tab: a header title and a list filled by AppAdapter. Tapping any row opens
 * ColleagueCircleActivity with a slide-in animation.
 */
package cn.im.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.im.R;
import cn.im.use.AppAdapter;
import cn.im.use.ColleagueCircleActivity;

/**
 * 应用页：应用列表（同事圈）
 */
public class AppFragment extends BaseFragment {

	private TextView m_textHeaderTitle;
	private ListView m_listApp;
	/**
	 * Created fresh each time the view is created, bound to the current activity.
	 */
	private AppAdapter m_adapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_app, null);
		m_textHeaderTitle = (TextView) view.findViewById(R.id.text_title);
		m_listApp = (ListView) view.findViewById(R.id.list_app);
		m_textHeaderTitle.setText("应用");

		m_adapter = new AppAdapter(getActivity());
		m_listApp.setAdapter(m_adapter);

		//AppAdapter 只有一行：同事圈
		m_listApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is not checked, so every row opens the same screen.
				Intent intent = new Intent(getActivity(), ColleagueCircleActivity.class);
				startActivity(intent);
				// Called after startActivity, so the transition applies to the screen just
				// started.
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		return view;
	}
}
