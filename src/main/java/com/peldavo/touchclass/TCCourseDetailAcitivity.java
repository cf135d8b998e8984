/*
 * Base screen for a course detail page. It reads the course Map and gamification flag from saved
 * state or the launching Intent, and saves both again. It fills the cover image and a filtered,
 * blurred background loaded with Glide. On close or back it returns the course's CsT_Id as the
 * result. Subclasses set the content view, call initLayout and initTranslationAnimation, and
 * override the empty image and animation hooks.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.lib.SimpleTarget;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.image.BlackFilterTransformation;

import java.util.HashMap;
import java.util.Map;

public class TCCourseDetailAcitivity extends TCBaseActivity implements View.OnClickListener{
	private static final String TAG = "DetailActivityCompat";
	
	protected RelativeLayout mBody;
	protected ImageView mBackgroundBlurImage;
	protected ImageView mBackgroundImage;
	protected Map mCourseData;
	protected Button mCloseButton;
	protected boolean isGamification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		// Saved state wins over the Intent, so a recreated activity keeps the data it had rather
		// than rereading the Intent.
		if(savedInstanceState != null)
			onRestoreInstance(savedInstanceState);
		else			
			initIntent(getIntent());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Must run after the subclass sets a content view containing these ids.
	 */
	protected void initLayout(){
		mBody = (RelativeLayout) findViewById( R.id.body );
		mBackgroundBlurImage = (ImageView) findViewById( R.id.course_blur_image );
		mBackgroundImage = (ImageView) findViewById( R.id.course_image );
		mCloseButton = (Button) findViewById( R.id.close_button );

		setOnClicListener( mCloseButton );	
	}

	/**
	 * Does nothing while no course data is loaded.
	 */
	protected void setCourseData(String key, String value){
		if( mCourseData != null )
			mCourseData.put(key, value);
	}
	
	protected Map getCourseData(){
		return mCourseData;
	}

	/**
	 * Returns an empty string when there is no course data, and null for a missing key.
	 */
	protected String getCourseItemData(String key){
		if( mCourseData != null )
			return (String)mCourseData.get(key);
		return "";
	}
	
	private void initIntent(Intent intent){
		mCourseData = (Map)intent.getSerializableExtra("coursedata");
		isGamification = intent.getBooleanExtra("isGamification", false);
	}
	
	public void onRestoreInstance(Bundle savedInstanceState){
		mCourseData = (Map) savedInstanceState.getSerializable("coursedata");
		isGamification = savedInstanceState.getBoolean("isGamification");
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if( mCourseData != null )
			outState.putSerializable("coursedata", (HashMap)mCourseData);
		outState.putBoolean("isGamification", isGamification);
	}

	/**
	 * The foreground image comes from the session's cached drawable, or the placeholder when there
	 * is none. A url of 3 characters or fewer skips loading and sets the placeholder as the
	 * blurred background.
	 */
	public void setBackgroudBlurImage(final String url){
		final Drawable tempDrawable = TCSession.getInst().getCstImage();
		if(tempDrawable != null)
			mBackgroundImage.setImageDrawable(tempDrawable);
		else
			mBackgroundImage.setImageResource(R.drawable.nocover);

		if( url != null && url.length() > 3 ){
			String blurUrl = TCUtil.convertBlurUrl(url);
			// The URL passes through convertBlurUrl, then the "s" resize, then SecureUtil.getUrl.
			// The result is darkened by BlackFilterTransformation and decoded to a 300 by 300
			// target.
			Glide.with(this).asBitmap().load(SecureUtil.getUrl(TCImage.getResizeImageUrl(blurUrl, "s")))
					.transform(new BlackFilterTransformation())
					.into(new SimpleTarget<Bitmap>(300, 300) {
						@Override
						public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
							mBackgroundBlurImage.setImageBitmap(resource);
							// setETCImage is called only from here, so it runs only once a blurred
							// bitmap arrives, with the same possibly-null drawable and original
							// url.
							setETCImage(tempDrawable, url);
						}
					});
		}
		else
			mBackgroundBlurImage.setImageResource(R.drawable.nocover);
	}

	protected void setETCImage(Drawable drawable, String url){

	}


	protected void initTranslationAnimation(){
		startAnimation();

		// Start the course animation on the second layout pass, then stop listening
		mBody.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private boolean hasBeenMeasured = false;

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Calling on a dead observer throws IllegalStateException, so the check
						// guards both the start and the removal.
						if (mBody.getViewTreeObserver().isAlive() ) {
							if (!hasBeenMeasured ) {
								hasBeenMeasured = true;
							} else {
								startMyCourseAnimation();
								if (Build.VERSION.SDK_INT >= 16 ) {
									// API 16 renamed the removal method; the older name is used
									// below that level.
									mBackgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								} else {
									mBackgroundImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
							}
						}
					}
				});
	}

	protected void startMyCourseAnimation(){
	}

	protected void startAnimation(){
		if(mCourseData != null){
			// The cover URL is read from the "Ct_Img" key; without course data nothing is loaded.
			String thumbUrl = (String)mCourseData.get("Ct_Img");
			setBackgroudBlurImage(thumbUrl);
		}
	}

	protected void finishAnimation(){
		Intent intent = new Intent();
		if( mCourseData != null )
			intent.putExtra("CsT_Id", (String) mCourseData.get("CsT_Id"));
		// RESULT_OK is returned even when there is no course data, in which case the Intent
		// carries no id.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishCourse();
	}

	private void finishCourse() {
		finishAnimation();
	}

	public void setOnClicListener( View view ){
		view.setOnClickListener( this );
	}

	/**
	 * The id must exist in the current layout, or findViewById returns null and the next line
	 * throws.
	 */
	public void setOnClicListener( int layoutID ){
		View view = findViewById( layoutID );
		view.setOnClickListener( this );	

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if( id == R.id.close_button )
			finishCourse();

	}
	
	/**
	 * Bounds v to the range from min to max: clamp(5, 0, 1) is 1 and clamp(-2, 0, 1) is 0. If min
	 * exceeds max, min is returned.
	 */
	public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }
}
