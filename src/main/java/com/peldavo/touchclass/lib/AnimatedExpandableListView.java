/*
 * Animates the rows of one group of an ExpandableListView as it opens or closes. The view and its
 * adapter share the adapter's set of expanding groups: expandGroupWithAnimation puts a group in it
 * for one animation length, and while it is there getChildView starts a fade and slide on each row
 * it binds. Collapsing works on the rows already on screen instead, fading them out and collapsing
 * the group only once that animation has run.
 */
package com.peldavo.touchclass.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

/**
 * ExpandableListView whose groups open and close with their rows sliding and fading. Its adapter
 * must extend AnimatedExpandableListAdapter and supply the rows through getRealChildView and
 * getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    /**
     * Stays null when the adapter given is not an AnimatedExpandableListAdapter; expanding then
     * happens without animation.
     */
    private AnimatedExpandableListAdapter mAdapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            mAdapter = (AnimatedExpandableListAdapter) adapter;
        }
    }

    /**
     * Expands the group; its rows slide in from above as they are laid out.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        if (mAdapter != null) {
            // Added before expandGroup, so the rows it lays out already see the group as
            // expanding; the posted removal closes that window after one animation length.
            mAdapter.mExpandingGroups.add(groupPos);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.mExpandingGroups.remove(groupPos);
                }
            }, ANIMATION_DURATION);
        }
        return expandGroup(groupPos);
    }

    /**
     * Fades and slides the group's visible rows up, then collapses the group.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        if (mAdapter != null) {
            // A group being collapsed must no longer count as expanding, or rows bound before the
            // delayed removal would start the expand slide again.
            mAdapter.mExpandingGroups.remove(groupPos);
        }
        boolean animated = false;
        for (int i = 0; i < getChildCount(); i++) {
            // Maps each on-screen child view to a packed position to find this group's rows; rows
            // scrolled off screen are not animated.
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPos) {
                getChildAt(i).startAnimation(createAnimation(false));
                animated = true;
            }
        }
        // With no row of the group on screen there is nothing to wait for, so the collapse is
        // immediate.
        if (!animated) {
            return collapseGroup(groupPos);
        }
        // Delayed by the animation length, so the rows are removed only after they have faded out.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        return true;
    }

    private static Animation createAnimation(boolean expand) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(expand ? 0f : 1f, expand ? 1f : 0f));
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, expand ? -0.5f : 0f, Animation.RELATIVE_TO_SELF, expand ? 0f : -0.5f));
        set.setDuration(ANIMATION_DURATION);
        // Collapsing rows keep their faded end state until collapseGroup removes them; expanding
        // rows return to normal. Expanding rows slide down from half their height above their
        // place, collapsing rows slide up by half.
        set.setFillAfter(!expand);
        return set;
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private final Set<Integer> mExpandingGroups = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (mExpandingGroups.contains(groupPosition)) {
                // Rebinding during the expansion must not restart a running slide.
                if (view.getAnimation() == null || view.getAnimation().hasEnded()) {
                    view.startAnimation(createAnimation(true));
                }
            } else {
                // A recycled row may still hold the faded end of a collapse.
                view.clearAnimation();
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final, like getChildView, so subclasses give their counts only through
            // getRealChildrenCount.
            return getRealChildrenCount(groupPosition);
        }
    }
}
