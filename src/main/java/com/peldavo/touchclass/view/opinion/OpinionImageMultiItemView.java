/*
 * Shows an opinion with up to five images as a horizontally paged strip inside the shared opinion
 * row. Construction reveals the multi-image area, binds the base views again and attaches an
 * adapter to the pager. setData then fills mImageList, and the adapter reads that list for its
 * page count and page contents. Each page is an image view that remembers its index, so a tap can
 * report either the image list with that index or the row position to the content listener,
 * depending on the execute type. Touches on the pager also lock or unlock panel dragging through
 * the same listener.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.view.common.InterceptViewPager;

import java.util.ArrayList;
import java.util.Map;

public class OpinionImageMultiItemView extends OpinionItemView {
    private InterceptViewPager mViewPager;
    private ImagePagerAdapter mAdatpter;
    /**
     * Filled only by setData and null until then; getCount treats null as zero pages.
     */
    private ArrayList<String> mImageList;

    public OpinionImageMultiItemView(Context context, int executeType) {
        super(context, executeType);
        // Runs after the base constructor has inflated the layout for executeType and bound its
        // views.
        initMultiImage();
    }

    public OpinionImageMultiItemView(Context context, AttributeSet attr) {
        // Inflates nothing and skips initMultiImage, so the pager and adapter stay null.
        super(context, attr);
    }

    protected void initMultiImage() {
        View stub = findViewById(R.id.stub_multi_image);
        // Revealed before initUi runs again, so the lookups that follow, including the pager id
        // below, can find views under this area.
        stub.setVisibility(View.VISIBLE);

        // Second call, because the base constructor already ran it. This pass binds the fields
        // again and registers the row click handlers again.
        super.initUi();

        // The dimension is cast to int before doubling. A value of 7.5 gives 7 * 2 = 14 pixels on
        // each side.
        int padding = (int) getContext().getResources().getDimension(R.dimen.pagper_viewpager_margin) * 2;
        mViewPager = (InterceptViewPager) findViewById(R.id.view_pager);
        mViewPager.setClickable(true);
        // With clipping off, the side padding lets neighbouring pages show at the edges instead of
        // being cut.
        mViewPager.setClipToPadding(false);
        mViewPager.setPadding(padding, 0, padding, 0);
        mAdatpter = new ImagePagerAdapter();
        mViewPager.setAdapter(mAdatpter);
        // Every branch returns false, so the pager still receives and handles the gesture; this
        // listener only toggles panel dragging.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Don't allow panels to be dragged:
                        if (mOnContentListener != null) {
                            mOnContentListener.onDragLayoutLockEvent(true);
                        }

                        return false;
                    // Falls through to default, which also returns false.
                    case MotionEvent.ACTION_MOVE:
                        // Make panels draggable:
                        if (mOnContentListener != null) {
                            mOnContentListener.onDragLayoutLockEvent(false);
                        }

                    default:
                        return false;
                }
            }
        });
    }

    @Override
    public void setData(Map item) {
        super.setData(item);

        // Images are read from the keys Op_Img1 through Op_Img5.
        int imageCount = 5;

        mImageList = new ArrayList<String>();
        for (int i = 1; i <= imageCount; i++) {
            String image = (String) item.get("Op_Img" + i);

            // Values of five characters or fewer are skipped. Example: if only Op_Img1 and Op_Img3
            // hold long names, the list has two entries, shown as pages 0 and 1.
            if (image != null && image.length() > 5) {
                mImageList.add(image);
            }
        }
        // Notifies only when at least one image was found. getItemPosition then returns
        // POSITION_NONE, so the pager rebuilds every page.
        if (mImageList.size() > 0) {
            mAdatpter.notifyDataSetChanged();
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Null before the first setData, which gives an empty pager.
            if (mImageList == null) {
                return 0;
            } else {
                return mImageList.size();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, which is what instantiateItem returns.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String image = mImageList.get(position);

            ImageViewWithIndex imageView = setImageLoad(image);
            // Stored on the view so the click handler can report which page was tapped.
            imageView.mIndex = position;

            container.addView(imageView);

            return imageView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces all pages to be recreated on notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    private ImageViewWithIndex setImageLoad(String imageName) {
        ImageViewWithIndex view = new ImageViewWithIndex(getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //이미지 로더
        Glide.with(getContext()).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(imageName, "s"))).transition(new DrawableTransitionOptions().crossFade()).override(500, 500).into(view);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In OPINION_IMAGE mode a tap sends the whole list and this page's index. In other
                // modes it opens the opinion at mPosition.
                if (mExcuteTeyp == OPINION_IMAGE) {
                    ImageViewWithIndex ivi = (ImageViewWithIndex) v;

                    int position = ivi.mIndex;

                    if (mOnContentListener != null) {
                        mOnContentListener.onImageEvent(mImageList, position);
                    }
                } else {
                    if (mOnContentListener != null) {
                        mOnContentListener.onOpinionDetailEvent(mPosition);
                    }
                }
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false so the long press is not consumed.
                return false;
            }
        });
        return view;
    }

    /**
     * ImageView that carries the pager position it was created for.
     */
    private class ImageViewWithIndex extends ImageView {
        public int mIndex;

        public ImageViewWithIndex(Context context) {
            super(context);
        }
    }
}
