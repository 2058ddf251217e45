/*
 * Stand-in for the SlidingMenu library's SlidingMenu (not served by any registry): a FrameLayout
 * holding a menu behind the content, on the left; showing the menu slides the content aside,
 * leaving behindOffset pixels of it in view. A swipe from the edge margin opens the menu; a tap or
 * swipe on the content strip closes it.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int LEFT = 0;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private float fadeDegree;
	private boolean menuShowing;
	private boolean tracking;
	private float downX;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Moves the activity's content above the menu (SLIDING_CONTENT, the only style here). */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			above.addView(child);
		}
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	/** LEFT is the only mode here. */
	public void setMode(int mode) {
	}

	/** TOUCHMODE_MARGIN is the only touch mode here: a swipe opens the menu from the edge margin. */
	public void setTouchModeAbove(int touchModeAbove) {
	}

	/** The width of content left in view while the menu shows; the menu takes the rest. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		LayoutParams params = (LayoutParams) behind.getLayoutParams();
		params.rightMargin = offset;
		behind.setLayoutParams(params);
	}

	/** How far the menu is faded (0 to 1) when it starts to come into view. */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		menuShowing = true;
		behind.setVisibility(VISIBLE);
		// The fade here makes the menu itself see-through, starting at 1 - fadeDegree, while the
		// library darkens the menu with a black overlay that lifts as it opens.
		behind.setAlpha(1 - fadeDegree);
		behind.animate().alpha(1);
		above.animate().translationX(openX());
	}

	/** Where the content sits while the menu shows. */
	private float openX() {
		return getWidth() - behindOffset;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			above.animate().translationX(openX());
		}
	}

	public void showContent() {
		menuShowing = false;
		above.animate().translationX(0).withEndAction(new Runnable() {
			public void run() {
				if (!menuShowing) {
					behind.setVisibility(INVISIBLE);
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = x;
			// With the menu open only the strip of content in view reacts; closed, only the edge margin.
			tracking = menuShowing ? x > getWidth() - behindOffset : x < 48 * getResources().getDisplayMetrics().density;
			return menuShowing && tracking;
		}
		// Closed, only a swipe away from the menu's edge is taken from the children.
		return tracking && ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& (menuShowing ? Math.abs(x - downX) : x - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return false;
		}
		// The content does not follow the finger here, while the library drags it along and lets
		// it settle open or closed on release; this stub only toggles on release, opening after a
		// rightward swipe beyond the slop and closing after a tap or any other swipe on the strip.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			boolean swipedOpen = ev.getX() - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (menuShowing != swipedOpen) {
				toggle();
			}
			tracking = false;
		}
		return true;
	}
}
