/*
 * Stacks a WaveView beneath a MaterialMenuView and places both in one band centered at half the
 * drag distance. The constructor sets the icon to X and builds an endlessly repeating wave-shift
 * animation. start shows the wave and runs that animation, and stop cancels it. setNextPage swaps
 * the icon between X and ARROW, and view animation start and end events are passed on to an
 * optional listener.
 */
package com.peldavo.touchclass.lib.refresh;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.peldavo.touchclass.lib.button.MaterialMenuDrawable;
import com.peldavo.touchclass.lib.button.MaterialMenuView;
import com.peldavo.touchclass.util.Log;

import java.util.ArrayList;
import java.util.List;

class TCNextMoveView extends RelativeLayout
{
   private AnimatorSet  mAnimatorSet;
   private MaterialMenuView mMaterialMenuView;
   private Animation.AnimationListener mListener;
   private WaveView mWaveView;

   public TCNextMoveView( Context p_context ){
      super(p_context);
      mMaterialMenuView = new MaterialMenuView( p_context );
      mWaveView         = new WaveView( p_context );

      mMaterialMenuView.setRTLEnabled( true );
      // Starting at X lets the first setNextPage(true) find X and animate to ARROW.
      mMaterialMenuView.animateState( MaterialMenuDrawable.IconState.X );

      // The wave is added first, so the menu icon, as the later child, draws over it.
      addView(mWaveView );
      addView(mMaterialMenuView);

      initAnimation();
   }

   /**
    * Both children take the wave's measured height, so call this after measuring; for example, a
    * drag distance of 200 and a height of 60 give a top of 100 and bounds from 70 to 130.
    */
   public void layoutChild( int l, int r, int mTotalDragDistance ) {
      final int height = mWaveView.getMeasuredHeight();
      int top = mTotalDragDistance / 2 ;
      mWaveView.layout( l, top - height/2, r, top + height/2 );
      mMaterialMenuView.layout( l, top - height/2, r, top + height /2);
   }

   private boolean elevationSupported()
   {
      return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
   }

   public void setAlpha(int alpha) {
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   public void setAnimationListener(Animation.AnimationListener listener) {
      mListener =listener;
   }

   /**
    * Passes the start callback, with the view's current Animation, to the listener from
    * setAnimationListener, if one is set.
    */
   public void onAnimationStart()
   {
      super.onAnimationStart();
      if (mListener != null) {
         mListener.onAnimationStart(getAnimation());
      }
   }

   public void onAnimationEnd()
   {
      super.onAnimationEnd();
      if (mListener != null) {
         mListener.onAnimationEnd(getAnimation());
      }
   }

   /**
    * The argument is unboxed, so it must not be null; the icon animates only when its state has to
    * change, so repeating a value does nothing.
    */
   public void setNextPage(Boolean isNextPage) {

      if(isNextPage) {
         if( mMaterialMenuView.getcurrentState() == MaterialMenuDrawable.IconState.X) {
            Log.e( "", "  setNextPage arrow  " );
            mMaterialMenuView.animateState( MaterialMenuDrawable.IconState.ARROW );
         }
      } else {
         if( mMaterialMenuView.getcurrentState() == MaterialMenuDrawable.IconState.ARROW) {
            mMaterialMenuView.animateState( MaterialMenuDrawable.IconState.X );
         }
      }
   }

   public void setWaterLevelRatio(float ratio)
   {
      mWaveView.setWaterLevelRatio( ratio );
   }


   public void start()
   {
      mWaveView.setShowWave(true);
      if (mAnimatorSet != null)
         mAnimatorSet.start();
   }

   /**
    * Cancels the wave motion but leaves the wave shown.
    */
   public void stop()
   {
      if (mAnimatorSet != null)
         mAnimatorSet.cancel();
   }

   private void initAnimation() {
      List<Animator> animators = new ArrayList<>();

      // Animates the waveShiftRatio property from 0 to 1 every second, linearly so nothing slows
      // at each loop; at 500 ms the value is 0.5.
      ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(mWaveView,
              "waveShiftRatio", 0f, 1f);
      waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
      waveShiftAnim.setDuration(1000);
      waveShiftAnim.setInterpolator(new LinearInterpolator());
      animators.add(waveShiftAnim);

      mAnimatorSet = new AnimatorSet();
      mAnimatorSet.playTogether(animators);
   }
}
