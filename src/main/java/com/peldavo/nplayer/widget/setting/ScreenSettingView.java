/*
 * Builds a draggable popup for screen settings, with a main menu and three submenus for aspect
 * ratio, screen rotation and video zoom, each stacked on a NavigationLayout. Choices are sent to
 * the IVideoViewControl passed to the constructor, except rotation, which is stored through
 * DataManager and applied to the hosting Activity. Each submenu is inflated afresh on every open
 * and reads the current state at that moment to decide which option shows as checked. A single
 * back button pops the stack and is shown only while a submenu sits above the main menu.
 */
package com.peldavo.nplayer.widget.setting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.common.widget.NavigationLayout;
import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.sdk.R;

/**
 * A settings popup whose content is a navigation stack; all wiring happens once in init(), and the
 * submenus are created lazily inside click listeners.
 */
public class ScreenSettingView extends DragPopupView {

    /**
     * Target of aspect ratio and scaling mode changes, and the source of their current values when
     * a submenu opens.
     */
    private IVideoViewControl mVideoViewControl;
    /**
     * Holds the stack of menu layouts; the main menu is always pushed first, so submenus sit at
     * index 1 and above.
     */
    private NavigationLayout mNavigationLayout;
    /**
     * Back arrow that pops the top submenu; its visibility follows the stack depth reported by the
     * layout listener.
     */
    private View mBtnBack;
    /**
     * Used to defer orientation changes until after the current click handler has returned.
     */
    private Handler mHandler;

    /**
     * Assigns the control before init() so that every listener created there finds it set when it
     * later runs.
     */
    public ScreenSettingView(Context context, IVideoViewControl videoViewControl) {
        super(context);
        mVideoViewControl = videoViewControl;
        init();
    }

    /**
     * Inflates the layout into this view, then pushes the main menu and attaches one listener per
     * submenu button; nothing inside a submenu exists until its button is clicked.
     */
    protected void init() {
        super.init();
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.screen_setting_view, this);

        // Bound to the looper of the thread running init, so posted runnables run on that thread
        // on a later pass of its message loop.
        mHandler = new Handler();

        mNavigationLayout = findViewById(R.id.navigation_layout);
        mBtnBack = findViewById(R.id.btn_back);
        // Keeps the back button in step with the stack: for example, pushing the ratio menu
        // reports index 1 and shows it, and popping back to the main menu reports 0 and hides it.
        mNavigationLayout.setOnLayoutChangedListener(new NavigationLayout.OnLayoutChangedListener() {
            @Override
            public void onChanged(NavigationLayout layout, int i, View view) {
                if (i > 0) {
                    mBtnBack.setVisibility(View.VISIBLE);
                } else {
                    mBtnBack.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Starts hidden because only the main menu will be on the stack, and that push may happen
        // before any change is reported.
        mBtnBack.setVisibility(View.INVISIBLE);
        // Popping removes only the top layout, so each press moves back one level.
        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationLayout.popView();
            }
        });

        Log.i("", "" + mNavigationLayout);

        // The main menu layout is created and pushed before its buttons are looked up, so the
        // lookups below search the inflated menu.
        NavigationLayout.IChildeLayout childeLayout = mNavigationLayout.createLinearLayout(getContext(), R.layout.screen_setting_main_menu);
        mNavigationLayout.pushView(childeLayout);

        View btnScreenRotation = childeLayout.getView().findViewById(R.id.btn_fixed_landscape);
        View btnScreenZoom = childeLayout.getView().findViewById(R.id.btn_video_zoom);
        View btnScreenRatio = childeLayout.getView().findViewById(R.id.btn_video_ratio);


        // aspect ratio menu
        btnScreenRatio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new layout is created on every click, so opening the menu twice pushes two
                // separate copies, each with its own list and adapter.
                NavigationLayout.IChildeLayout childeLayout2 = mNavigationLayout.createLinearLayout(getContext(), R.layout.screen_ratio_menu);
                mNavigationLayout.pushView(childeLayout2);

                // Rows are built by the local adapter below; the chosen row position alone decides
                // the ratio.
                ListView listView = (ListView)childeLayout2.getView().findViewById(R.id.list_view);

                // Ratio Adapter.
                class RatioAdapter extends BaseAdapter {
                    /**
                     * Seeded from the control when the adapter is built, so the check mark
                     * reflects the ratio that was active when the menu opened; afterwards only
                     * setAspectRatio updates these copies.
                     */
                    private double mAspectRatioHeight = mVideoViewControl.getAspectRatioHeight();
                    private double mAspectRatioWidth = mVideoViewControl.getAspectRatioWidth();

                    /**
                     * Updates only the adapter's copy used for drawing check marks; the caller
                     * must also send the value to the control and ask the list to redraw.
                     */
                    public void setAspectRatio( double width, double height ) {
                        mAspectRatioHeight = height;
                        mAspectRatioWidth = width;
                    }

                    @Override
                    public int getCount() {
                        // Fixed row count matching the preset list below, with position 0 meaning
                        // the default ratio.
                        return 10;
                    }

                    @Override
                    public Object getItem(int position) {
                        // Items carry no data; the click listener works only from the row
                        // position.
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Rows are SettingItemView instances, reused from convertView when the
                        // list recycles them.
                        SettingItemView v;
                        if ( convertView != null ) {
                            v = (SettingItemView)convertView;
                        } else {
                            v = new SettingItemView(getContext());
                        }
                        // Cleared first because a recycled row may still show the check from the
                        // position it held before.
                        v.getCheckBox().setChecked(false);

                        // Each case sets the label and checks the row only if both stored values
                        // equal that preset exactly; a width and height of 0 and 0 marks the
                        // default row.
                        switch (position) {
                            case 0: {
                                v.getTextName().setText(getContext().getString(R.string.default_value));
                                if (mAspectRatioWidth == 0 && mAspectRatioHeight == 0) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 1: {
                                v.getTextName().setText("1:1");
                                if (mAspectRatioWidth == 1 && mAspectRatioHeight == 1) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 2: {
                                v.getTextName().setText("3:2");
                                if (mAspectRatioWidth == 3 && mAspectRatioHeight == 2) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 3: {
                                v.getTextName().setText("4:3");
                                if (mAspectRatioWidth == 4 && mAspectRatioHeight == 3) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 4: {
                                v.getTextName().setText("5:3");
                                if (mAspectRatioWidth == 5 && mAspectRatioHeight == 3) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 5: {
                                v.getTextName().setText("16:9");
                                if (mAspectRatioWidth == 16 && mAspectRatioHeight == 9) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 6: {
                                v.getTextName().setText("1.618:1");
                                // Both the stored value and this literal are the same float
                                // widened to double, so after choosing row 6 the comparison is
                                // exact and the row shows as checked.
                                if (mAspectRatioWidth == 1.618f && mAspectRatioHeight == 1) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 7: {
                                v.getTextName().setText("1.85:1");
                                if (mAspectRatioWidth == 1.85f && mAspectRatioHeight == 1) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 8: {
                                v.getTextName().setText("2.39:1");
                                if (mAspectRatioWidth == 2.39f && mAspectRatioHeight == 1) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 9: {
                                v.getTextName().setText("32:9");
                                if (mAspectRatioWidth == 32 && mAspectRatioHeight == 9) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                            case 10: {
                                v.getTextName().setText("18.5:9");
                                if (mAspectRatioWidth == 18.5 && mAspectRatioHeight == 9) {
                                    v.getCheckBox().setChecked(true);
                                }
                            } break;
                        }

                        // disable the checkbox to let listview handle onItemClick event instead.
                        v.getCheckBox().setEnabled(false);
                        // A focusable child in a ListView row keeps the row itself from receiving
                        // item clicks.
                        v.getCheckBox().setFocusable(false);
                        return v;
                    }
                };

                // Final so the click listener can push the new selection into the same adapter the
                // list draws from.
                final RatioAdapter adapter = new RatioAdapter();
                listView.setAdapter(adapter);
                // Each position maps to one width and height pair; the same pair goes to the
                // control and to the adapter so the view and the check marks agree.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        switch ( position ) {
                            case 0: {
                                // Passing 0 and 0 selects the default row, the same pair the
                                // adapter tests for in position 0.
                                mVideoViewControl.setAspectRatio(0, 0);
                                adapter.setAspectRatio(0, 0);
                            } break;

                            case 1: {
                                mVideoViewControl.setAspectRatio(1, 1);
                                adapter.setAspectRatio(1, 1);
                            } break;
                            case 2: {
                                mVideoViewControl.setAspectRatio(3, 2);
                                adapter.setAspectRatio(3, 2);
                            } break;
                            case 3: {
                                mVideoViewControl.setAspectRatio(4, 3);
                                adapter.setAspectRatio(4, 3);
                            } break;
                            case 4: {
                                mVideoViewControl.setAspectRatio(5, 3);
                                adapter.setAspectRatio(5, 3);
                            } break;
                            case 5: {
                                mVideoViewControl.setAspectRatio(16, 9);
                                adapter.setAspectRatio(16, 9);
                            } break;
                            case 6: {
                                // Float literals match the adapter's checks for positions 6 to 8,
                                // which compare against the same float values.
                                mVideoViewControl.setAspectRatio(1.618f, 1);
                                adapter.setAspectRatio(1.618f, 1);
                            } break;
                            case 7: {
                                mVideoViewControl.setAspectRatio(1.85f, 1);
                                adapter.setAspectRatio(1.85f, 1);
                            } break;
                            case 8: {
                                mVideoViewControl.setAspectRatio(2.39f, 1);
                                adapter.setAspectRatio(2.39f, 1);
                            } break;
                            case 9: {
                                mVideoViewControl.setAspectRatio(32, 9);
                                adapter.setAspectRatio(32, 9);
                            } break;
                        }

                        // Makes the list rebuild its rows, so getView runs again with the new
                        // values; for example after tapping 16:9 only position 5 passes its test
                        // and shows the check.
                        adapter.notifyDataSetInvalidated();
                    }
                });
            }
        });

        // screen rotation menu
        btnScreenRotation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built fresh on each open, and only pushed once all its checkboxes and listeners
                // are set up.
                NavigationLayout.IChildeLayout childeLayout2 = mNavigationLayout.createLinearLayout(getContext(), R.layout.screen_rotation_menu);

                final View btnScreenAuto = childeLayout2.getView().findViewById(R.id.btn_screen_auto);
                final CheckBox checkScreenAuto = childeLayout2.getView().findViewById(R.id.check_screen_auto);
                final View btnLandsacpe = childeLayout2.getView().findViewById(R.id.btn_landscape);
                final CheckBox checkLandscape = childeLayout2.getView().findViewById(R.id.check_landscape);
                final View btnPortrait = childeLayout2.getView().findViewById(R.id.btn_portrait);
                final CheckBox checkPortrait = childeLayout2.getView().findViewById(R.id.check_portrait);

                // Each checkbox gets its own drawable instance, so the colour filter and check
                // state of one are not shared with the others.
                PorterDuff.Mode pm = PorterDuff.Mode.MULTIPLY;
                Drawable tintedDrawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
                tintedDrawable.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), pm);
                Drawable tintedDrawable2 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
                tintedDrawable2.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), pm);
                Drawable tintedDrawable3 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
                tintedDrawable3.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), pm);
                Drawable tintedDrawable4 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
                tintedDrawable4.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), pm);

                checkScreenAuto.setButtonDrawable(tintedDrawable);
                checkLandscape.setButtonDrawable(tintedDrawable2);
                checkPortrait.setButtonDrawable(tintedDrawable3);

                // All three are cleared before the stored value is applied, so at most one shows
                // as checked.
                checkScreenAuto.setChecked(false);
                checkLandscape.setChecked(false);
                checkPortrait.setChecked(false);

                // The stored rotation picks the checked option: 0 is automatic, 1 landscape, 2
                // portrait; any other value leaves none checked.
                int screenRotation = DataManager.getInstance(getContext()).getScreenRotation();
                if ( screenRotation == 0 ) {
                    checkScreenAuto.setChecked(true);
                } else if ( screenRotation == 1) {
                    checkLandscape.setChecked(true);
                } else if ( screenRotation == 2 ) {
                    checkPortrait.setChecked(true);
                }

                // One listener serves all three rows: it clears every check, then checks and
                // applies the row whose view was clicked, which keeps exactly one selected.
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // uncheck and check again.
                        checkScreenAuto.setChecked(false);
                        checkLandscape.setChecked(false);
                        checkPortrait.setChecked(false);

                        // Matched by identity against the row views found above, so only those
                        // three views trigger a change.
                        if ( btnScreenAuto == v ) {
                            checkScreenAuto.setChecked(true);

                            // The stored preference and the orientation request run after this
                            // click handler returns, while the check mark updates at once.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DataManager.getInstance(getContext()).setScreenRotation(0/* follow device sensors */);
                                    // The orientation is requested only when the context is an
                                    // Activity; otherwise the preference is still saved.
                                    if ( getContext() instanceof Activity) {
                                        ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    }
                                }
                            });

                        } else if ( btnLandsacpe == v ) {
                            checkLandscape.setChecked(true);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DataManager.getInstance(getContext()).setScreenRotation(1/* landscape */);
                                    if ( getContext() instanceof Activity) {
                                        ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                    }
                                }
                            });

                        } else if ( btnPortrait == v ) {
                            checkPortrait.setChecked(true);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DataManager.getInstance(getContext()).setScreenRotation(2/* portrait */);
                                    if ( getContext() instanceof Activity) {
                                        ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                    }
                                }
                            });
                        }
                    }
                };

                // The same listener is set on each row so the uncheck-then-check logic stays in
                // one place.
                btnScreenAuto.setOnClickListener(onClickListener);
                btnLandsacpe.setOnClickListener(onClickListener);
                btnPortrait.setOnClickListener(onClickListener);
                // Pushed last, which makes the navigation listener report the new depth and show
                // the back button.
                mNavigationLayout.pushView(childeLayout2);
            }
        });

        btnScreenZoom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates a new zoom menu on each open, so its checks always start from the
                // control's current scaling mode.
                NavigationLayout.IChildeLayout childeLayout = mNavigationLayout.createLinearLayout(getContext(), R.layout.video_zoom_menu);

                View btnScaleToFit = childeLayout.getView().findViewById(R.id.btn_scale_to_fit);
                View btnScaleToFill = childeLayout.getView().findViewById(R.id.btn_scale_to_fill);
                View btnScaleToFitWithCropping = childeLayout.getView().findViewById(R.id.btn_scale_to_fit_with_cropping);
                final CheckBox checkScaleToFit = childeLayout.getView().findViewById(R.id.check_scale_to_fit);
                final CheckBox checkScaleToFill = childeLayout.getView().findViewById(R.id.check_scale_to_fill);
                final CheckBox checkScaleToFitWithCropping = childeLayout.getView().findViewById(R.id.check_scale_to_fit_with_cropping);

                // Three separate tinted drawables, one per checkbox, built the same way as in the
                // rotation menu.
                PorterDuff.Mode pm = PorterDuff.Mode.MULTIPLY;
                Drawable tintedDrawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
                tintedDrawable.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), pm);
                Drawable tintedDrawable2 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
                tintedDrawable2.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), pm);
                Drawable tintedDrawable3 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
                tintedDrawable3.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), pm);

                // The new menu is inflated fresh, so no checks need clearing first; a scaling mode
                // other than 1, 2 or 3 leaves all three unchecked.
                checkScaleToFit.setButtonDrawable(tintedDrawable);
                checkScaleToFill.setButtonDrawable(tintedDrawable2);
                checkScaleToFitWithCropping.setButtonDrawable(tintedDrawable3);

                // scaling modes: 1 = fit, 2 = fit with cropping, 3 = fill
                switch (mVideoViewControl.getScalingMode()) {
                    case 1: checkScaleToFit.setChecked(true); break;
                    case 3: checkScaleToFill.setChecked(true); break;
                    case 2: checkScaleToFitWithCropping.setChecked(true); break;
                }

                // Clears all three checks, then checks the clicked row and sends its mode to the
                // control right away, without deferring through the handler.
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkScaleToFit.setChecked(false);
                        checkScaleToFill.setChecked(false);
                        checkScaleToFitWithCropping.setChecked(false);

                        // The mapping here must match the initial switch above, or the check shown
                        // on reopening would differ from the mode that was set.
                        if ( btnScaleToFit == v ) {
                            checkScaleToFit.setChecked(true);
                            mVideoViewControl.setScalingMode(1);
                        } else if ( btnScaleToFill == v ) {
                            checkScaleToFill.setChecked(true);
                            mVideoViewControl.setScalingMode(3);
                        } else if ( btnScaleToFitWithCropping == v ) {
                            checkScaleToFitWithCropping.setChecked(true);
                            mVideoViewControl.setScalingMode(2);
                        }
                    }
                };

                // Listeners go on the row views, not the checkboxes, so tapping anywhere on a row
                // selects it.
                btnScaleToFit.setOnClickListener(onClickListener);
                btnScaleToFill.setOnClickListener(onClickListener);
                btnScaleToFitWithCropping.setOnClickListener(onClickListener);
                // Pushed once wired; the back button then pops it and returns to the main menu.
                mNavigationLayout.pushView(childeLayout);
            }
        });
    }
}
