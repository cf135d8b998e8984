/*
 * Shows a pager of popup images built from the comma-separated image and link lists in a popup
 * data map. A page indicator is shown only when there are two or more images. Tapping an image
 * that has a non-blank link, pressing close, or pressing "not show" runs a fade-and-slide-down
 * animation. At its end the listener is told either to open the link or to close, along with the
 * popup's position. "Not show" also records the popup id with the current day in a JSON map kept
 * in preferences. Pages appear only after setData.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.lib.indicator.CirclePageIndicator;
import com.peldavo.touchclass.lib.photoview.OnPhotoTapListener;
import com.peldavo.touchclass.lib.photoview.PhotoView;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.view.common.InterceptPopupViewPager;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.Map;

public class TCPopupInfoView extends RelativeLayout {
	final String TAG = "CoachMarkView";
	/**
	 * The raw map passed to setData, from which the keys "Pop_Link", "Pop_Img" and "Pop_Id" are
	 * read.
	 */
	private Map mPopupData;
	private int mPosition;	
	/**
	 * Set once a link tap starts the close animation, so further taps are ignored. Nothing here
	 * resets it.
	 */
	private boolean mLinkClosing = false;

	LayoutInflater mInflater;
	InterceptPopupViewPager mViewPager;
	CirclePageIndicator mIndicator;	
	ImagePagerAdapter mAdatpter;

	/**
	 * Parallel arrays filled by setData, where the link at index i belongs to image i. The link
	 * list may be shorter than the image list, which the tap handler checks.
	 */
	private String[] mImageList;
	private String[] mLinkList;	
		
	/**
	 * Callbacks run when the close animation ends: the move event when a link url was given, and
	 * the close event otherwise.
	 */
	public interface OnPopupInfoListener {
		public void OnPopupInfoMoveActivityEvent(Map popupData, String url, int position);
		public void OnPopupInfoCloseEvent(int position);		
	}
	OnPopupInfoListener mOnPopupInfoListener = null;
	
	public TCPopupInfoView(Context context) {
		super(context);	
		initUi();
	}
	
	public TCPopupInfoView(Context context, int aIndex) {
		super(context);	
		
		initUi();
	}

	public TCPopupInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initUi();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
   }

	public void setData(Map popupData, int position) {
		mPopupData = popupData;
		mPosition = position;
		
		String link = (String)popupData.get("Pop_Link");
		String images = (String)popupData.get("Pop_Img");
		
		// split(",") turns "a.jpg,b.jpg" into two pages. An empty string still yields one element,
		// so one page is shown.
		mLinkList = link.split(",");
		mImageList = images.split(",");
		
		// The indicator is hidden when there are fewer than two pages and shown otherwise.
		if (mImageList.length < 2) {
			mIndicator.setVisibility(View.INVISIBLE);			
		} else {
			mIndicator.setVisibility(View.VISIBLE);
		}
		// Because getItemPosition always returns POSITION_NONE, this notification makes the pager
		// rebuild every page from the new lists.
		mAdatpter.notifyDataSetChanged();
	}
	
	private void initUi() {
		mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with attach set to true, so the findViewById calls below search
		// the inflated children of this view.
		mInflater.inflate(R.layout.popupinfor_view, this, true);


		mViewPager = (InterceptPopupViewPager)findViewById(R.id.view_pager);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		
		mAdatpter= new ImagePagerAdapter();
		mViewPager.setAdapter(mAdatpter);
		// The indicator is bound only after the pager has its adapter.
		mIndicator.setViewPager(mViewPager);
		
		LinearLayout closeButton = (LinearLayout)findViewById(R.id.close_button);		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAnimation(null);				
				// Disabling the button after the animation starts keeps further clicks from
				// starting a second animation and a second callback.
				v.setClickable(false);
			}			
		});
		
		Button noShowButton = (Button)findViewById(R.id.not_show_button);
		noShowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Gson gson = new Gson();
				String poupDataJson = TCPreferences.getInstance().getStringPreferences("poup_data", "");
				// The stored value is a JSON object keyed by popup id. An empty preference parses
				// to null in Gson, which is why a new map is created in that case.
				Map map = gson.fromJson(poupDataJson, Map.class);
				if (map == null) {
					map = new HashMap();
				}

				String time = TCTime.currentDefaultDay();				
				// Writing an id that is already stored replaces its saved day with today.
				map.put(mPopupData.get("Pop_Id"), time);
				
				poupDataJson = gson.toJson(map);
				TCPreferences.getInstance().setStringPreferences("poup_data", poupDataJson);
			
				closeAnimation(null);				
				v.setClickable(false);					
			}			
		});

	}
	
	/**
	 * A null or empty url means a plain close, and otherwise the url is passed to the listener.
	 * Alpha is set to 0 first, then animated from 1 to 0.4 while the view slides down by its own
	 * height over 400 ms.
	 */
	private void closeAnimation(final String url) {
		ViewHelper.setAlpha(this, 0);
		ViewAnimator.animate(this)							
							.alpha(1, 0.4f)
						    .translationY(0, getHeight())
						    .custom(new AnimationListener.Update<View>() {
								@Override
								public void update(View view, float v) {
									// The custom update's value runs from 0 to 1, so the listener
									// is called only when the progress reaches 1, at the end of
									// the animation.
									if (v >= 1) {
										if (mOnPopupInfoListener != null ) {			
											if (url != null && url.length() > 0) {
												mOnPopupInfoListener.OnPopupInfoMoveActivityEvent(mPopupData, url, mPosition);
											} else {
												mOnPopupInfoListener.OnPopupInfoCloseEvent(mPosition);																								
											}
										}
									}
								}
						    }, 0, 1)
							.accelerate()
							.duration(400)
							.start();	
	}
	
	public void setOnPopupInfoListener(OnPopupInfoListener listener) {
		mOnPopupInfoListener = listener;
	}


	private class ImagePagerAdapter extends PagerAdapter {
		public ImagePagerAdapter() {

		}
		@Override
		public int getCount() {
			if (mImageList == null) {
				return 0;
			} 
			return mImageList.length;
		}
		
		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			RelativeLayout imageNavigationLayout = (RelativeLayout)mInflater.inflate(R.layout.detail_images, null);
			final PhotoView imageView = (PhotoView)imageNavigationLayout.findViewById(R.id.detail_image);
			final ProgressBar mProgress = (ProgressBar)imageNavigationLayout.findViewById(R.id.image_progress);
			
			// For example, image "p1.png" becomes the resource domain plus "/" plus the cp id plus
			// "/popup/p1.png". That url is then resized with "l" and passed through SecureUtil
			// before loading.
			String url = TCURL.getResourceDomain() + "/" + TCSession.getInst().getCpId() + "/popup/" + mImageList[position];
			Glide.with(container.getContext()).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(url, "l"))).transition(new DrawableTransitionOptions().crossFade()).listener(new RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					// Both the failure and the success path hide the spinner. Returning false
					// leaves Glide's own handling of the target in place.
					mProgress.setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					mProgress.setVisibility(View.GONE);
					return false;
				}
			}).into(imageView);
			
			imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
				@Override
				public void onPhotoTap(ImageView view, float x, float y) {
					// A tap is ignored when there is no listener, when this page has no link
					// entry, or while a link close is already running. A link made of a single
					// space counts as no link.
					if (mOnPopupInfoListener != null && mLinkList.length > position && !mLinkClosing) {   
						String url = mLinkList[position];
						if (url != null && url.length() >  0 && !url.equals(" ")) {
							mLinkClosing = true;
							closeAnimation(url);						
						}
					}
				}
			});
			
			container.addView(imageNavigationLayout);

			return imageNavigationLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the object works because instantiateItem returns the page view itself as
			// its key, and isViewFromObject compares by identity.
			container.removeView((View)object);
		}		
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();			
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
				
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}	

}
