package com.quateren.otp1.sliding_menu_vertical_view_pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quateren.otp1.R;
import com.quateren.otp1.sliding_menu.IconMenuFragment;
import com.quateren.otp1.sliding_menu.ListMenuFragment;

/**
 * Class acts as VerticalViewPager for our sliding menu design
 * 
 */
public class TwoPageVerticalViewPager extends VerticalViewPager {

	ImageView upDownButtonReference;
	IconMenuFragment mIconMenuFragment = null;
	ListMenuFragment mListMenuFragment = null;

	public TwoPageVerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViewPager();
	}

	public TwoPageVerticalViewPager(Context context) {
		super(context);
		initViewPager();
	}

	/**
	 * Function to toggle between the IconPage or ListPage
	 */
	public void toggleCurrentPage() {
		int pageNo = 0;
		if (this.getCurrentItem() == 0) {
			pageNo = 1;
			upDownButtonReference
					.setBackgroundResource(R.drawable.sliding_menu_arrow_down);
		} else {
			pageNo = 0;
			upDownButtonReference
					.setBackgroundResource(R.drawable.sliding_menu_arrow_up);
		}
		this.setCurrentItem(pageNo, true);
	}

	/**
	 * Function to toggle to Icon Page from List Page
	 */
	public void setIconPage() {
		if (this.getCurrentItem() != 0) {
			this.toggleCurrentPage();
		}
	}

	/**
	 * Function to toggle to List Page from Icon Page
	 */
	public void setListPage() {
		if (this.getCurrentItem() != 1) {
			this.toggleCurrentPage();
		}
	}

	/**
	 * Function to set up the up/down button reference
	 * @param upDownReference Image View to reference IconPage-ListPage vice versa
	 */
	public void setUpDownButtonRef(ImageView upDownReference) {
		upDownButtonReference = upDownReference;
	}

	/**
	 * Function to set up the Icon Menu Fragment 
	 * @param iconFrag
	 */
	public void setIconChildFrag(IconMenuFragment iconFrag) {
		mIconMenuFragment = iconFrag;
	}

	/**
	 * Function to set up the  List Menu Fragment 
	 * @param listFrag
	 */
	public void setListChildFrag(ListMenuFragment listFrag) {
		mListMenuFragment = listFrag;
	}

	/**
	 * Function to get Icon Menu Fragment
	 * @return IconMenuFragment
	 */
	public IconMenuFragment getIconMenuFragment() {
		return mIconMenuFragment;
	}

	/**
	 * Function to get List Menu Fragment
	 * @return ListMenuFragment
	 */
	public ListMenuFragment getListMenuFragment() {
		return mListMenuFragment;
	}

}
