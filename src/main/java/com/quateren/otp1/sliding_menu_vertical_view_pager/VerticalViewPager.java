package com.quateren.otp1.sliding_menu_vertical_view_pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager that stacks fragment pages vertically, page 0 on top, and shows one page at a time. The
 * adapter's fragments are added with this pager's id as their container, so the pager needs an id.
 * Pages are changed from code with setCurrentItem; a smooth change scrolls with mScroller.
 */
public class VerticalViewPager extends ViewGroup {

	private FragmentPagerAdapter mAdapter;
	private Fragment[] mPages = new Fragment[0];
	private int mCurItem = 0;
	private Scroller mScroller;
	private boolean mScrolling = false;

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				if (!mScroller.isFinished()) {
					postOnAnimation(this);
					return;
				}
			}
			completeScroll();
		}
	};

	public VerticalViewPager(Context context) {
		super(context);
		initViewPager();
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViewPager();
	}

	/**
	 * Sets up the scroller. Calling it again keeps the scroller already set.
	 */
	void initViewPager() {
		if (mScroller == null) {
			mScroller = new Scroller(getContext());
		}
	}

	/**
	 * Adds the adapter's pages to this pager and shows page 0.
	 */
	public void setAdapter(FragmentPagerAdapter adapter) {
		if (getId() == View.NO_ID) {
			throw new IllegalStateException("VerticalViewPager needs an id to hold its pages");
		}
		mAdapter = adapter;
		mPages = new Fragment[adapter.getCount()];
		for (int i = 0; i < mPages.length; i++) {
			mPages[i] = adapter.instantiateItem(this, i);
		}
		adapter.finishUpdate();
		mCurItem = 0;
		completeScroll();
		requestLayout();
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/**
	 * Shows the page at item (clamped to the pages there are). With smoothScroll, and once the
	 * pager has a size, the pages scroll to it; otherwise it shows at once.
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (mAdapter == null || mPages.length == 0) {
			return;
		}
		mCurItem = Math.max(0, Math.min(item, mPages.length - 1));
		removeCallbacks(mScrollStep);
		int targetY = mCurItem * getHeight();
		if (smoothScroll && getHeight() > 0 && getScrollY() != targetY) {
			mScrolling = true;
			updatePageVisibility();
			mScroller.startScroll(0, getScrollY(), 0, targetY - getScrollY());
			postOnAnimation(mScrollStep);
		} else {
			mScroller.abortAnimation();
			completeScroll();
		}
	}

	private void completeScroll() {
		mScrolling = false;
		scrollTo(0, mCurItem * getHeight());
		updatePageVisibility();
	}

	/**
	 * While scrolling every page is visible; otherwise only the current one.
	 */
	private void updatePageVisibility() {
		for (int i = 0; i < mPages.length; i++) {
			View page = mPages[i] == null ? null : mPages[i].getView();
			if (page != null && page.getParent() == this) {
				int visibility = (mScrolling || i == mCurItem) ? View.VISIBLE : View.INVISIBLE;
				if (page.getVisibility() != visibility) {
					page.setVisibility(visibility);
				}
			}
		}
	}

	private int pageOf(View child) {
		for (int i = 0; i < mPages.length; i++) {
			if (mPages[i] != null && mPages[i].getView() == child) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int page = pageOf(child);
			int top = (page < 0 ? mCurItem : page) * height;
			child.layout(0, top, width, top + height);
		}
		if (!mScrolling) {
			completeScroll();
		}
	}
}
