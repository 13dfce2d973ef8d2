/*
 * Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, which no
 * registry serves. Only the members the app calls, plus the few its SlidingFragmentActivity needs.
 * It is a container holding a behind view (the menu) under a content view. Showing the menu makes
 * the behind view visible and moves the content right, so that only the behind offset of it stays
 * on screen; showing the content moves it back, hides the behind view and calls the
 * OnClosedListener. It switches at once (no slide animation) and opens on no swipe; while the menu
 * shows, a tap on the part of the content still on screen closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	/** Swipes on the content never open the menu. The stand-in takes no swipes in any mode. */
	public static final int TOUCHMODE_NONE = 2;

	public interface OnClosedListener {
		public void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mContent;
	private boolean mMenuShowing = false;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable;
	private float mFadeDegree = 0f;
	private int mTouchModeAbove = TOUCHMODE_NONE;
	private OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		mContent = new FrameLayout(context);
		addView(mBehind);
		addView(mContent);
	}

	/** Puts the menu view in the behind frame, filling it. */
	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Puts the content view in the content frame. */
	public void setContent(View content, LayoutParams params) {
		mContent.removeAllViews();
		mContent.addView(content, params);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		if (mMenuShowing) {
			return;
		}
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		requestLayout();
		invalidate();
	}

	/** Closes the menu; the OnClosedListener hears of it when the menu was showing. */
	public void showContent() {
		if (!mMenuShowing) {
			return;
		}
		mMenuShowing = false;
		mBehind.setVisibility(View.INVISIBLE);
		requestLayout();
		invalidate();
		if (mOnClosedListener != null) {
			mOnClosedListener.onClosed();
		}
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	/** Width of the content that stays on screen while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelOffset(resId);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getDrawable(resId);
		invalidate();
	}

	/**
	 * How much the behind view darkens while the menu slides (0 to 1). The stand-in does not
	 * slide: the menu is either fully open (not darkened) or hidden, so the value is only kept.
	 */
	public void setFadeDegree(float degree) {
		if (degree < 0f || degree > 1f) {
			throw new IllegalArgumentException("The fade degree must be between 0 and 1");
		}
		mFadeDegree = degree;
	}

	/** Kept only: the stand-in opens on no swipe, which is what TOUCHMODE_NONE asks for. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	private int behindWidth(int width) {
		return Math.max(0, width - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth(width), MeasureSpec.EXACTLY), heightSpec);
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int behind = behindWidth(width);
		mBehind.layout(0, 0, behind, height);
		int left = mMenuShowing ? behind : 0;
		mContent.layout(left, 0, left + width, height);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mContent && mMenuShowing && mShadowDrawable != null && mShadowWidth > 0) {
			int left = mContent.getLeft();
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the menu shows, touches on the content belong to the menu container.
		return mMenuShowing && ev.getX() >= mContent.getLeft();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuShowing || ev.getX() < mContent.getLeft()) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			showContent();
		}
		return true;
	}
}
