/*
 * Stacks inflated child layouts inside one FrameLayout and slides between them horizontally, like
 * screens in a navigation flow. The create methods inflate a layout resource into a clickable
 * container that remembers this NavigationLayout, and pushView, popView and rootView add or remove
 * those containers with paired TranslateAnimations. mStackView keeps their order, with the root at
 * index 0, and mCurView marks the one treated as shown. Except for the first push, stack edits and
 * animations run in Runnables posted to mHandler, and mCurView and the listener update only when
 * the incoming animation ends.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Stack;

public class NavigationLayout extends FrameLayout {

	/**
	 * Receives the stack position from getCurrentIndex and the view now shown, once a transition
	 * has finished.
	 */
	public interface OnLayoutChangedListener {
		public void onChanged(NavigationLayout v, int index, View curLayout);
	}

	/**
	 * Lets the stack hold containers of different layout types; each shown implementation returns
	 * itself from getView.
	 */
	public interface IChildeLayout {
		public NavigationLayout getNavigationLayout();
		public View getView();
	}
	
	private class ChildLinearLayout extends LinearLayout implements IChildeLayout {
        private NavigationLayout mParent;
		private ChildLinearLayout(Context context, NavigationLayout parent,int resid) {
			super(context);
			this.mParent = parent;
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this as the root attaches the inflated content as children of this
			// container.
			li.inflate(resid, this);
			// Being clickable, the container consumes touches, so they do not fall through to
			// layers stacked beneath it.
			setClickable(true);
		}
	
		@Override
		public NavigationLayout getNavigationLayout() {
			return mParent;
		}

		@Override
		public View getView() {
			return this;
		}
	}
	
	private class ChildFrameLayout extends FrameLayout implements IChildeLayout {
        private NavigationLayout mParent;

		private ChildFrameLayout(Context context, NavigationLayout parent,int resid) {
			super(context);
			this.mParent = parent;
			LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resid, this);
			setClickable(true);
		}
	
		@Override
		public NavigationLayout getNavigationLayout() {
			return mParent;
		}
		
		@Override
		public View getView() {
			return this;
		}
	}
	
	private class ChildRelativeLayout extends RelativeLayout implements IChildeLayout {
        private NavigationLayout mParent;

		private ChildRelativeLayout(Context context, NavigationLayout parent,int resid) {
			super(context);
			this.mParent = parent;
			LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resid, this);
			setClickable(true);
		}
		
		@Override
		public NavigationLayout getNavigationLayout() {
			return mParent;
		}
		
		@Override
		public View getView() {
			return this;
		}
	}
	
	/**
	 * The containers are inner classes and so need a NavigationLayout instance; the result is not
	 * shown until passed to pushView.
	 */
	public IChildeLayout createFrameLayout(Context context, int resid) {
		return  new ChildFrameLayout(context, this, resid);
	}
	
	public IChildeLayout createLinearLayout(Context context, int resid) {
		return  new ChildLinearLayout(context, this, resid);
	}
	
	public IChildeLayout createRelativeLayout(Context context, int resid) {
		return  new ChildRelativeLayout(context, this, resid);
	}

	private Stack<IChildeLayout> mStackView;
	private View mCurView;
    /**
     * Created in init with the no-argument Handler, so posted Runnables run on the looper of the
     * thread that built this view.
     */
    public Handler mHandler;
    private OnLayoutChangedListener mOnLayoutChangedListener; 
	
	public NavigationLayout(Context context) {
		super(context);
		init();
	}

	public NavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void pushView(IChildeLayout v) {
		// The first push has no animation and no listener call; it is added and made current at
		// once.
		if (mStackView.size() == 0) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
			addView(v.getView(), lp);
			mStackView.add(v);
			mCurView = v.getView();
		} else {
			IChildeLayout prev = mStackView.get(mStackView.size() - 1);
			final View prevView = prev.getView();
			final View newView = v.getView();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
			addView(v.getView(), lp);
			// The new view stays hidden until the posted Runnable starts its slide, so it does not
			// show at its final position first.
			v.getView().setVisibility(View.INVISIBLE);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					v.getView().setVisibility(View.VISIBLE);
					// The previous view slides left by the full width over 400 ms while the new
					// one enters from the right over 200 ms; with a width of 1080 px the new view
					// starts 1080 px to the right. fillAfter leaves the previous view shifted
					// off-screen.
					TranslateAnimation a1 = new TranslateAnimation(0, -getWidth(), 0, 0);
					a1.setInterpolator(new DecelerateInterpolator());
					a1.setDuration(400);
					a1.setFillBefore(true);
					a1.setFillAfter(true);
					a1.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
						}
		
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
		
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					prevView.startAnimation(a1);
					TranslateAnimation a2 = new TranslateAnimation(getWidth(), 0, 0, 0);
					a2.setInterpolator(new DecelerateInterpolator());
					a2.setDuration(200);
					a2.setFillBefore(true);
					a2.setFillAfter(true);
					a2.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation arg0) {
							// mCurView changes only here, so during the slide getCurrentIndex
							// still reports the old top.
							mCurView = newView;
							if (mOnLayoutChangedListener != null) {
								mOnLayoutChangedListener.onChanged(NavigationLayout.this, getCurrentIndex(), mCurView);
							}
						}
		
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
		
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					newView.startAnimation(a2);
					// The stack grows only when this Runnable runs, so until then getLayoutCount
					// and the previous-top lookup still see the old stack.
					mStackView.add(v);
				}});
		}
	}
	
	public void popView() {
		// With fewer than two entries there is no earlier layout to reveal.
		if (mStackView.size() < 2) {
			return;
		}
		IChildeLayout curl = mStackView.get(mStackView.size() - 1);
		final View curView = curl.getView();
		IChildeLayout prev = mStackView.get(mStackView.size() - 2);
		final View prevView = prev.getView();
		// Keeps the outgoing view drawn above the one being revealed while it slides out.
		curView.bringToFront();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The top slides right over 400 ms, and the previous view returns from -width to 0
				// over 200 ms, undoing the offset its push animation left.
				TranslateAnimation a1 = new TranslateAnimation(0, getWidth(), 0, 0);
				a1.setInterpolator(new DecelerateInterpolator());
				a1.setDuration(400);
				a1.setFillBefore(true);
				a1.setFillAfter(true);
				a1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
					}
	
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
	
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				curView.startAnimation(a1);
				TranslateAnimation a2 = new TranslateAnimation(-getWidth(), 0, 0, 0);
				a2.setInterpolator(new DecelerateInterpolator());
				a2.setDuration(200);
				a2.setFillBefore(true);
				a2.setFillAfter(true);
				a2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						// Removal and the listener call run in a further posted Runnable, after
						// this end callback has returned.
						mHandler.post(new Runnable() {
	
							@Override
							public void run() {
								removeView(curView);
								mCurView = prevView;
								if (mOnLayoutChangedListener != null) {
									mOnLayoutChangedListener.onChanged(NavigationLayout.this, getCurrentIndex(), mCurView);
								}
							}
						});
					}
	
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
	
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				prevView.startAnimation(a2);
				// The stack drops its top here, before the outgoing view is removed, so
				// getCurrentIndex returns -1 until mCurView is reassigned.
				mStackView.pop();
			}});
	}
	
	public void rootView() {
		// Already at the root, so nothing is animated or removed.
		if (mStackView.size() == 1) {
			return;
		}
		IChildeLayout root = mStackView.get(0);
		final View rootView = root.getView();
		IChildeLayout curl = mStackView.get(mStackView.size() - 1);
		final View curView = curl.getView();
		curView.bringToFront();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Same slide as popView but slower: 600 ms out, 300 ms in for the root.
				TranslateAnimation a1 = new TranslateAnimation(0, getWidth(), 0, 0);
				a1.setInterpolator(new DecelerateInterpolator());
				a1.setDuration(600);
				a1.setFillBefore(true);
				a1.setFillAfter(true);
				a1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
					}
	
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
	
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				curView.startAnimation(a1);
				TranslateAnimation a2 = new TranslateAnimation(-getWidth(), 0, 0, 0);
				a2.setInterpolator(new DecelerateInterpolator());
				a2.setDuration(300);
				a2.setFillBefore(true);
				a2.setFillAfter(true);
				a2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						removeView(curView);
						mCurView = rootView;
						if (mOnLayoutChangedListener != null) {
							mOnLayoutChangedListener.onChanged(NavigationLayout.this, getCurrentIndex(), mCurView);
						}
					}
	
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
	
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				rootView.startAnimation(a2);
				// Pops every entry above the root. With stack [A, B, C, D], B and C are removed at
				// once while D stays attached until its slide ends.
				while (mStackView.size() > 1) {
					View v = mStackView.pop().getView();
					if (v != curView) {
						removeView(v);
					}
				}
			}});
	}
	
	/**
	 * Compares views by identity; returns -1 before the first push or while mCurView is not in the
	 * stack.
	 */
	public int getCurrentIndex() {
		int count = mStackView.size();
		for (int i = 0; i < count; ++i) {
			if (mCurView == mStackView.get(i).getView()) {
				return i;
			}
		}
		return -1;
	}
	
	public int getLayoutCount() {
		return mStackView.size();
	}
	
	public void setOnLayoutChangedListener(OnLayoutChangedListener l) {
		mOnLayoutChangedListener = l;
	}
	

	/**
	 * Shared by both constructors so the handler and stack exist before any push.
	 */
	private void init() {
		mHandler = new Handler();
		mStackView = new Stack<IChildeLayout>();
	}
}
