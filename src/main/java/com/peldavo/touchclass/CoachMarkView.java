/*
 * Shows a swipeable series of full-screen guide images with a page indicator and a close button,
 * all inflated from a layout into this RelativeLayout. An inner PagerAdapter builds one page per
 * entry of TCFlavor's image table, optionally layering a background image beneath it, and loads
 * both through Glide. A page-change listener on the indicator restyles the close button so the
 * last page reads as a start action. A click on the button is passed to the registered
 * OnCoachMarkListener, if one is set.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.peldavo.touchclass.lib.indicator.CirclePageIndicator;

public class CoachMarkView extends RelativeLayout {

    final String TAG = "CoachMarkView";
    /**
     * Stays null until setOnCoachMarkListener is called; until then, close button clicks are
     * ignored.
     */
    OnCoachMarkListener mOnCoachMarkListener = null;
    ViewPager mViewPager;
    CirclePageIndicator mIndicator;
    Button mCloseButton;

    /**
     * Supplies one page per entry in FLAVOR_COCHMARK_IMAGES and returns the page view itself as
     * the key object, so isViewFromObject can compare by identity.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return TCFlavor.FLAVOR_COCHMARK_IMAGES.length;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            ImageView imageView = new ImageView(getContext());
            int id = TCFlavor.FLAVOR_COCHMARK_IMAGES[position];

            // a single background id is shared by all pages
            int backid = -1;
            // With exactly one id, that id serves every page; with more, each page takes the id at
            // its own position, and positions past the end keep -1. Example: 5 images and 3 ids
            // leave pages 3 and 4 without a background.
            if(TCFlavor.FLAVOR_COCHMARK_BACKIDS.length == 1) {
                backid = TCFlavor.FLAVOR_COCHMARK_BACKIDS[0];
            } else if(TCFlavor.FLAVOR_COCHMARK_BACKIDS.length > position) {
                backid = TCFlavor.FLAVOR_COCHMARK_BACKIDS[position];
            }

            // Only a positive id counts as a background, so -1, or any id of 0 or below, takes the
            // plain single-image branch.
            if(backid > 0) {

                RelativeLayout layout = new RelativeLayout(getContext());
                ImageView backImageView = new ImageView(getContext());
                // CENTER_CROP fills the page and crops any overflow, so the background covers the
                // whole page whatever its aspect ratio.
                backImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(getContext())
                        .load(backid)
                        .into(backImageView);

                Glide.with(getContext())
                        .load(id)
                        .into(imageView);

                // One params object is reused for both children, so each of them fills the page
                // layout.
                RelativeLayout.LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                );
                // Order matters: the background is added first so that the foreground image is
                // drawn on top of it.
                layout.addView(backImageView, params);
                layout.addView(imageView, params);

                ((ViewPager) collection).addView(layout);
                // Returning the wrapper layout rather than the foreground ImageView lets
                // destroyItem remove the whole page and lets isViewFromObject match it.
                return layout;

            } else {

                // Without a background, the image is requested as a Bitmap with ARGB_8888
                // preferred, which keeps full colour and alpha precision.
                RequestBuilder<Bitmap> rb = Glide.with(getContext()).asBitmap().load(id).format( DecodeFormat.PREFER_ARGB_8888 );
                rb.into(imageView);
                ((ViewPager) collection).addView(imageView);
                return imageView;
            }
        }

        /**
         * Removes whichever view instantiateItem returned for this position, either the wrapper
         * layout or the bare ImageView.
         */
        @Override
        public void destroyItem(View collection, int position, Object object) {
            ((ViewPager) collection).removeView((View) object);
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * The identity comparison holds because instantiateItem returns the very view it added to
         * the pager.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * All three constructors end in initUi, so the children, adapter and listeners exist however
     * the view is created, from XML or from code.
     */
    public CoachMarkView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    public CoachMarkView(final Context context, int id) {
        super(context);
        initUi();
    }

    public CoachMarkView(Context context) {
        super(context);
        initUi();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Created once in initUi and kept as the pager's adapter for the life of the view.
     */
    ImagePagerAdapter mAdatpter;
    private void initUi() {
        LayoutInflater inflaterService = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true for attachToRoot makes the layout's views children of this view, which is
        // why the findViewById calls that follow can find them.
        inflaterService.inflate(R.layout.coachmark_view, this, true);

        ImageView backgroundImageView = (ImageView)findViewById(R.id.background_imageview);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mAdatpter = new ImagePagerAdapter();
        mViewPager.setAdapter(mAdatpter);
        mIndicator.setViewPager(mViewPager);
        mCloseButton = (Button)findViewById(R.id.close_button);
        // The button only reports the click; hiding or removing this view is left to the listener.
        mCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnCoachMarkListener != null) {
                    mOnCoachMarkListener.OnCoachMarkCloseEvent();
                }
            }
        });

        // Page changes are observed through the indicator rather than through the pager; only
        // onPageSelected acts, and the scroll callbacks are left empty.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

                // the last page shows "start" instead of "skip"
                if(TCFlavor.FLAVOR_COCHMARK_IMAGES.length - 1 > i) {
                    // Example with 3 images: pages 0 and 1 satisfy 2 > i and get the black skip
                    // style, while page 2 fails the test and gets the blue start style.
                    mCloseButton.setBackgroundColor(Color.BLACK);
                    mCloseButton.setText( getResources().getString(R.string.tc_skip) );
                } else {
                    mCloseButton.setBackgroundColor(Color.parseColor("#47B1FF"));
                    mCloseButton.setText( getResources().getString(R.string.tc_start) );
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });



    }

    /**
     * Replaces any earlier listener; passing null stops close clicks from being reported.
     */
    public void setOnCoachMarkListener(OnCoachMarkListener listener) {
        mOnCoachMarkListener = listener;
    }

    public interface OnCoachMarkListener {
        void OnCoachMarkCloseEvent();
    }
}
