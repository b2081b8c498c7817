/*
 * A popup half the screen wide whose single row opens the department creation screen with a slide
 * transition and then closes itself. The constructor inflates and configures everything.
 * showPopupWindow toggles it open or closed below an anchor view, so one instance can serve
 * repeated taps.
 */
package cn.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.im.R;
import cn.im.personal.control.DepartmentCreateActivity;

public class MorePopWindow extends PopupWindow{

	private View conentView;
	
	public MorePopWindow(final Activity context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.more_popup_dialog, null);

		LinearLayout layout_create_department = (LinearLayout)conentView.findViewById(R.id.layout_create_department);
		
		// Half the display width sets the popup width, e.g. a 1080 px display gives 540 px.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		
		this.setContentView(conentView);
		this.setWidth(w/2);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		// A non-null background, together with outside-touchable, lets a touch outside the popup
		// dismiss it.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(android.R.style.Animation_Dialog);

		layout_create_department.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(context,DepartmentCreateActivity.class));
				context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				// Closing after starting the activity keeps the popup from staying over the screen
				// on return.
				dismiss();
			}
		});

	}

	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			LayoutParams layoutParams = parent.getLayoutParams();
			// The x offset is half the anchor's declared layout width. With MATCH_PARENT (-1) or
			// WRAP_CONTENT (-2) it becomes 0 or -1 under integer division.
			this.showAsDropDown(parent, layoutParams.width/2, 14);
		} else {
			this.dismiss();
		}
	}

}
