/*
 * Shows a swipeable full-screen gallery of image URLs, with a page label, a caption per image and
 * an optional save button. onCreate finds the views, fills the lists, flags and ids from the
 * intent or from saved state, then builds the pager. Page changes update mPosition, the label and
 * the caption through setPageIndex, and may report the viewed image through
 * ViewerRequest.elementStart. Tapping a photo, or a two-second timer, toggles the title and
 * caption bars. Saving goes through a storage permission check, a Glide bitmap load of a signed
 * URL, a JPEG write under Pictures/touchclass and a media scan broadcast.
 */
package com.peldavo.touchclass;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.lib.SimpleTarget;
import com.peldavo.touchclass.lib.photoview.OnPhotoTapListener;
import com.peldavo.touchclass.lib.photoview.PhotoView;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.image.ExtendedViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

public class TCImageDetailActivity extends TCStudyCheckActivity {

    private LayoutInflater mInflater;
    private ExtendedViewPager mViewPager;
    /**
     * Index of the page on screen; it is read by setPageIndex, saved with the state, and used by
     * requestElementStart to pick the image it reports.
     */
    private int mPosition;
    /**
     * Image URLs, one per pager page; the adapter's count and every lookup by position come from
     * this list, so it must be set before initPageView runs.
     */
    private ArrayList<String> mImageist;
    /**
     * Optional captions in the same order as the images; a missing list or a short list leaves the
     * caption empty for the pages it does not cover.
     */
    private ArrayList<String> mCaptioList;
    /**
     * Optional per-image download flags, parallel to the image list; only the exact value "On"
     * lets the save button show.
     */
    private ArrayList<String> mImageDownList;
    private TextView mTextView;
    TCProgressDialog mLoadingProgress;
    IconTextView mDownLoadButton;
    private boolean isElementImage = false;
    private boolean isUserUploadImage = false;
    private boolean isPreventImageDownload = false;
    private EditText mCaptionEditText;
    private String cstId;
    private String ccId;
    private String pgId;

    private RelativeLayout mTitleLayout;
    private RelativeLayout mCaptionLayout;

    /**
     * Posts the delayed title toggle; mRunable holds the pending task so cancelHide can remove it.
     */
    Handler mHandler = new Handler();
    Runnable mRunable = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        mTextView = (TextView) findViewById(R.id.image_position_text);

        // Views are found before the intent or saved state is read, because setPageIndex, which
        // runs during that read, writes to the caption field and the download button.
        initLayout();
        initButton();
        if (savedInstanceState != null) {
            onRestoreInstance(savedInstanceState);
        } else
            initIntent();
        // The pager comes last because its adapter reads mImageist and its starting page is
        // mPosition.
        initPageView();
        hideTitle();
    }

    // Toggles the title and caption after 2 seconds
    private void hideTitle() {
        mRunable = new Runnable() {
            @Override
            public void run() {
                toggleTitle();
            }
        };
        // Example: the bars are shown and this fires 2000 ms later; toggleTitle then hides them
        // and does not re-arm the timer.
        mHandler.postDelayed(mRunable, 2000);
    }

    /**
     * Removes the pending toggle and clears the reference, so a later hideTitle always starts a
     * fresh 2-second wait.
     */
    private void cancelHide() {
        if (mRunable != null)
            mHandler.removeCallbacks(mRunable);
        mRunable = null;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending toggle so it cannot run against views of a destroyed activity.
        cancelHide();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);
        // These keys mirror the ones onRestoreInstance reads; renaming one on either side loses
        // that value after recreation.
        outState.putString("CsT_Id", this.cstId);
        outState.putString("Cc_Id", this.ccId);
        outState.putString("Pg_Id", this.pgId);
        outState.putBoolean("prevent_image_download", isPreventImageDownload);
        outState.putBoolean("tc_element_image", isElementImage);
        outState.putBoolean("user_upload_image", isUserUploadImage);
        outState.putInt("image_list_position", mPosition);
        outState.putStringArrayList("image_list", mImageist);
        // The optional lists are stored only when present, so on restore a missing key comes back
        // as null, matching an intent that had no such list.
        if (mImageDownList != null)
            outState.putStringArrayList("image_down_list", mImageDownList);
        if (mCaptioList != null)
            outState.putStringArrayList("caption_list", mCaptioList);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart. onCreate already applied the saved fields, so only the page label
        // is refreshed.
        setPageIndex(mPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(this);

    }

    @Override
    public void onRestoreInstance(Bundle savedInstanceState) {
        // Called from onCreate instead of initIntent when saved state exists, so the activity
        // comes back on the same page with the same lists and flags.
        super.onRestoreInstance(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
        mImageist = savedInstanceState.getStringArrayList("image_list");
        mImageDownList = savedInstanceState.getStringArrayList("image_down_list");
        mCaptioList = savedInstanceState.getStringArrayList("caption_list");
        mPosition = savedInstanceState.getInt("image_list_position", 0);
        isUserUploadImage = savedInstanceState.getBoolean("user_upload_image", false);
        isPreventImageDownload = savedInstanceState.getBoolean("prevent_image_download", false);
        isElementImage = savedInstanceState.getBoolean("tc_element_image", false);
        cstId = savedInstanceState.getString("CsT_Id");
        cstId = savedInstanceState.getString("CsT_Id");
        ccId = savedInstanceState.getString("Cc_Id");
        pgId = savedInstanceState.getString("Pg_Id");
        // Only page 0 is reported here; for a starting page other than 0, setCurrentItem in
        // initPageView fires onPageSelected, which reports that page.
        if (isElementImage && mPosition == 0) {
            requestElementStart();

        }

        setPageIndex(mPosition);
    }

    @Override
    protected void initIntent() {
        Intent intent = getIntent();
        // Both this list and the captions arrive as serializable extras and are cast without
        // checks; a missing image list leaves mImageist null, which setPageIndex and the adapter
        // then dereference.
        mImageist = (ArrayList<String>) getIntent().getSerializableExtra("image_list");
        mCaptioList = (ArrayList<String>) getIntent().getSerializableExtra("caption_list");
        mImageDownList = (ArrayList<String>) getIntent().getSerializableExtra("image_down_list");
        isElementImage = intent.getBooleanExtra("tc_element_image", false);
        mPosition = intent.getIntExtra("image_list_position", 0);
        isUserUploadImage = intent.getBooleanExtra("user_upload_image", false);
        isPreventImageDownload = intent.getBooleanExtra("prevent_image_download", false);
        cstId = intent.getStringExtra("CsT_Id");
        cstId = intent.getStringExtra("CsT_Id");
        ccId = intent.getStringExtra("Cc_Id");
        pgId = intent.getStringExtra("Pg_Id");
        // ViewPager starts on item 0, so setCurrentItem(0) selects no new page and onPageSelected
        // does not fire; this call covers that first page.
        if (isElementImage && mPosition == 0) {
            requestElementStart();
        }

        setPageIndex(mPosition);
        super.initIntent();
    }

    /**
     * Refreshes the "n of total" label, the caption and the save button for one page. Example:
     * position 2 of 5 images formats the resource string with 3 and 5.
     */
    private void setPageIndex(int position) {
        String tempStr = getResources().getString(R.string.tc_image_progress);
        tempStr = String.format(tempStr, position + 1, mImageist.size());
        mTextView.setText(Html.fromHtml(tempStr));
        if (mCaptioList != null && mCaptioList.size() > position) {
            String captionStr = mCaptioList.get(position);
            mCaptionEditText.setText(captionStr);

        } else
            mCaptionEditText.setText("");
        // Download is shown unless prevented; with a download list, only for entries marked "On"
        boolean isVisible = true;
        if (isPreventImageDownload) {
            isVisible = false;
        } else if (mImageDownList != null && mImageDownList.size() <= position) {
            isVisible = false;
        } else if (mImageDownList != null) {
            String isDown = mImageDownList.get(position);
            if (isDown == null || !isDown.equals("On")) {
                isVisible = false;
            }
        }
        mDownLoadButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Inserts a MediaStore row that points at an existing file path with the JPEG MIME type and
     * the current time as the capture time.
     */
    public static void addImageToGallery(final String filePath, final Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void initLayout() {
        mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        mCaptionLayout = (RelativeLayout) findViewById(R.id.caption_layout);
        mCaptionEditText = (EditText) findViewById(R.id.caption_eidttext);
    }

    private void initButton() {
        IconTextView closeButton = (IconTextView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A click does not save at once; it first goes through requestPermission, which calls
        // requestImageDownload only once storage access is available.
        mDownLoadButton = (IconTextView) findViewById(R.id.down_load_button);
        if (isPreventImageDownload)
            mDownLoadButton.setVisibility(View.GONE);
        else
            mDownLoadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    requestPermission();

                }
            });
    }

    private void requestImageDownload() {
        // Saves the page currently shown by the pager, which can differ from mPosition only
        // between a swipe and its onPageSelected callback.
        int index = mViewPager.getCurrentItem();
        final String url = mImageist.get(index);

        // URLs of four characters or fewer are skipped silently, with no progress dialog and no
        // message.
        if (url != null && url.length() > 4) {
            mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_save_loading));
            // The original image is fetched through a signed form of the URL at full size
            // (SIZE_ORIGINAL), not the resized "l" version the pager shows. On failure only the
            // progress dialog is closed; on success the target, not the listener, dismisses it and
            // writes the file.
            Glide.with(this).asBitmap().load(SecureUtil.getSignedUrl(url, 90000L)).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide go on and deliver the bitmap to the target below.
                    return false;
                }
            }).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    saveImage(bitmap, url);
                }
            });
        }

    }

    /**
     * Writes the bitmap as a JPEG into Pictures/touchclass and returns its absolute path, or null
     * when the folder neither exists nor can be created, or when writing the file fails.
     */
    private String saveImage(Bitmap bitmap, String srcFileName) {
        String downLoadPath = null;
        Date date = new Date();
        String downLoadFilePath;
        srcFileName.split(".");

        // The file is named after the current time in milliseconds, e.g. 1234567.jpg, so each save
        // creates a new file rather than overwriting one.
        downLoadFilePath = date.getTime() + ".jpg";
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/touchclass");
        // mkdirs runs only when the folder is missing; if it returns false nothing is written, no
        // dialog is shown and null is returned.
        boolean isSuccess = f.exists();
        if (!isSuccess) {
            f.setExecutable(false, true);
            f.setReadable(true);
            f.setWritable(false, true);
            isSuccess = f.mkdirs();
        }
        if (isSuccess) {
            OutputStream out = null;
            File file = new File(f, downLoadFilePath);
            downLoadPath = file.getAbsolutePath();
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                TCUtil.printStatckTrack(e);
                return null;
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    TCUtil.printStatckTrack(e);
                }
            }


            // Adds the image to the gallery
            galleryAddPic(downLoadPath);


            TCUtil.customDialog(TCImageDetailActivity.this, getResources().getString(R.string.tc_image_save), getResources().getString(R.string.tc_image_save_desc), null, null, null, null);
        }
        return downLoadPath;
    }

    private void galleryAddPic(String path) {
        // Asks the media scanner to index the new file so it appears in gallery apps.
        Intent sendBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File storeFile = new File(path);
        sendBroadcast.setData(Uri.fromFile(storeFile));
        sendBroadcast(sendBroadcast);
    }

    private void requestPermission() {
        // Below API 23, or once the permission is granted, the download starts at once; otherwise
        // either an explanation dialog or the system prompt is shown.
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showDialogPermissionCheck();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        298);
            }
        } else {
            requestImageDownload();
        }
    }

    private void showDialogPermissionCheck() {
        // One button opens this app's system settings page so the user can grant storage access
        // there; the other closes the activity.
        TCUtil.customDialog(TCImageDetailActivity.this,
                getResources().getString(R.string.tc_ok),
                getResources().getString(R.string.tc_extrnal_storage_permission),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }, null, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 298: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestImageDownload();


                } else {
                    // On denial the settings dialog is offered and a short toast is shown.
                    showDialogPermissionCheck();
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void toggleTitle() {
        // Cancels any pending timer first, so a tap and the timer cannot both toggle in a row and
        // undo each other.
        cancelHide();
        Animation animation = null;
        if (mTitleLayout.getVisibility() == View.VISIBLE) {
            mTitleLayout.setVisibility(View.GONE);
            mCaptionLayout.setVisibility(View.GONE);
            animation = new AlphaAnimation(1, 0);
        } else {
            mTitleLayout.setVisibility(View.VISIBLE);
            mCaptionLayout.setVisibility(View.VISIBLE);
            animation = new AlphaAnimation(0, 1);
            // Each time the bars appear, a new 2-second auto-hide is armed; hiding does not arm
            // one, so the bars stay hidden until the next tap.
            hideTitle();
        }
        // One 200 ms fade is shared by both layouts, so the title and caption fade together.
        animation.setDuration(200);
        mTitleLayout.setAnimation(animation);
        mCaptionLayout.setAnimation(animation);

    }

    private void initPageView() {
        // Set before the adapter is attached because instantiateItem inflates its pages with it.
        mInflater = LayoutInflater.from(this);

        mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new TouchImageAdapter());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                // Every page change is reported when a course id is present, whatever
                // isElementImage holds.
                if (cstId != null)
                    requestElementStart();
                setPageIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {


            }
        });
        mViewPager.setCurrentItem(mPosition);
    }

    /**
     * Builds one zoomable page per URL, each holding its own spinner that hides when the image
     * loads or fails.
     */
    class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageist.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.detail_images, null);
            PhotoView  imageView = (PhotoView) layout.findViewById(R.id.detail_image);
            final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.image_progress);
            // Pages load the resized "l" variant through SecureUtil.getUrl, unlike the save path,
            // which loads the original through a signed URL.
            Glide.with(container.getContext()).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(mImageist.get(position), "l"))).transition(new DrawableTransitionOptions().crossFade()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    // Returning false in both callbacks leaves Glide's normal handling in place,
                    // so the image or its error drawable still reaches the view.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(imageView);
            imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float v, float v1) {
                    toggleTitle();
                }
            });
            // The added layout is also returned as the page key, which is why isViewFromObject
            // compares by identity and destroyItem can cast it to a View.
            container.addView(layout);
            return layout;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Turns "%20" into "+" before decoding; since URLDecoder maps "+" to a space, "a%20b" still
     * becomes "a b". It returns null if the named encoding is not supported.
     */
    public String urlDecoding(String str, String enc) {
        try {
            String enstr = str.replaceAll("%20", "+");
            return URLDecoder.decode(enstr , enc);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports the image at mPosition as viewed, tagged with the course ids, the type "image" and
     * the app's agent string. Both callbacks are empty, so a failed report changes nothing on
     * screen.
     */
    public void requestElementStart() {
        ViewerRequest.elementStart(
                cstId,
                ccId,
                pgId,
                mImageist.get(mPosition),
                "image",
                TCUtil.getAgent(this)
        ).enqueue(this, new ApiCallbackListener<String>() {
            @Override
            public void onFailed(String error) {

            }

            @Override
            public void onSuccess(String result) {

            }
        });
    }
}
