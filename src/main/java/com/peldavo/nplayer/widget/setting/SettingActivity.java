/*
 * Shows a preference screen loaded from an XML resource and keeps the summary text of each known
 * entry in step with the stored value. onCreate picks the resource id from the intent extra or a
 * default and stores it in a static field. It then loads that resource either through the nested
 * fragment or directly into the activity. Both paths fill mPM, register the activity as a change
 * listener and fill the first summaries through setSummary. Later edits arrive in
 * onSharedPreferenceChanged, which rewrites one summary, and onDestroy removes the listener.
 */
package com.peldavo.nplayer.widget.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.sdk.R;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    public final String TAG = "SettingActivity";

    public final static int REQUEST_CODE = 1001;

    /**
     * Preference manager whose shared preferences carry the listener; it is filled by whichever
     * loading path ran, and onSharedPreferenceChanged and onDestroy read it.
     */
    private PreferenceManager mPM;

    /**
     * Static so the static nested fragment, which holds no activity field when it is created, can
     * read which XML resource to inflate; the latest onCreate to run sets the value.
     */
    private static int prefs;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Default resource, kept when there is no intent or the intent has no "settings" extra.
        prefs = R.xml.settings;

        if(getIntent() != null){
            prefs = getIntent().getIntExtra("settings", R.xml.settings);
        }
        // prefs is set before super.onCreate because a fragment the framework restores during that
        // call runs PF.onCreate, which reads prefs.
        super.onCreate(savedInstanceState);

        // Logs the stored landscape flag, which reads as false when the key has never been
        // written.
        Log.i(TAG, "is_landscape_view_fixed : " + PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_landscape_view_fixed", false));

        // Use a PreferenceFragment when the platform provides fragment support
        try{
            // Reflection checks whether the activity has getFragmentManager. If it does, the
            // fragment path runs; if not, NoSuchMethodException selects the direct loading path.
            getClass().getMethod("getFragmentManager");
            AddResourceApi11AndGreater();
        } catch (NoSuchMethodException e){
            AddResourceApiLessThan11();
        }

        // The list view may not be found, for instance on the fragment path while the committed
        // transaction has not run yet, so padding is cleared only when the view exists.
        View listView = findViewById(android.R.id.list);
        if(listView != null){
            listView.setPadding(0, 0, 0, 0);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        // mPM stays null if no preference screen was loaded, so the unregister step is skipped;
        // otherwise the listener is removed so no callback reaches a destroyed activity.
        if(mPM != null)
            mPM.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Inflates the resource into the activity itself, fills summaries from the stored values, and
     * only then captures the manager and registers for later changes.
     */
    protected void AddResourceApiLessThan11(){
        addPreferencesFromResource(prefs);
        setSummary(this, getPreferenceManager());
        mPM = getPreferenceManager();
        mPM.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void AddResourceApi11AndGreater()
    {
        // The fragment replaces the whole content view, and its own onCreate does the loading and
        // registration.
        PF pf = new PF();
        getFragmentManager().beginTransaction().replace(android.R.id.content, pf).commit();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PF extends PreferenceFragment
    {
        /**
         * Casts the host to SettingActivity, so this fragment works only inside that activity. It
         * hands its PreferenceManager to the activity so that the activity's listener and
         * onDestroy use the fragment's preferences.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(prefs);

            ((SettingActivity)getActivity()).mPM = getPreferenceManager();
            ((SettingActivity)getActivity()).mPM.getSharedPreferences().registerOnSharedPreferenceChangeListener((SettingActivity) getActivity());

            setSummary(getActivity(), getPreferenceManager());
        }
    }

    /**
     * Sets every known summary from stored values and skips keys that are absent from the loaded
     * XML, since the resource depends on the intent. Time entries append the localized seconds
     * string to the number, so a buffer size of 5 gives 5 followed by that string. Navigation and
     * subtitle output pick one of two strings depending on whether the value is 0. Rotation and
     * status bar map each listed value to a string, and any other value leaves the summary
     * unchanged.
     */
    @SuppressWarnings("deprecation")
    private static void setSummary(Context context, PreferenceManager pm){

        if(pm.findPreference("buffer_size") != null)
            pm.findPreference("buffer_size").setSummary(DataManager.getInstance(context).getBufferSize() + context.getString(R.string.second));

        if(DataManager.getInstance(context).getNavigationValue() == 0){
            if(pm.findPreference("navigation") != null)
                pm.findPreference("navigation").setSummary(context.getString(R.string.quick_navigation));
        } else {
            if(pm.findPreference("navigation") != null)
                pm.findPreference("navigation").setSummary(context.getString(R.string.precise_navigation));
        }

        if(DataManager.getInstance(context).getOutputSubtitle() == 0){
            if(pm.findPreference("output_subtitle") != null)
                pm.findPreference("output_subtitle").setSummary(context.getString(R.string.screen_fit_subtitle));
        }
        else {
            if(pm.findPreference("output_subtitle") != null)
                pm.findPreference("output_subtitle").setSummary(context.getString(R.string.video_fit_subtitle));
        }

        if(pm.findPreference("fast_foward") != null)
            pm.findPreference("fast_foward").setSummary(DataManager.getInstance(context).getFastFoward() + context.getString(R.string.second));

        if(pm.findPreference("fast_back_foward") != null)
            pm.findPreference("fast_back_foward").setSummary(DataManager.getInstance(context).getFastBackFoward() + context.getString(R.string.second));

        if(pm.findPreference("screen_rotation") != null){
            switch(DataManager.getInstance(context).getScreenRotation()){
                case 0:
                    pm.findPreference("screen_rotation").setSummary(context.getString(R.string.screen_orientation_0));
                    break;
                case 1:
                    pm.findPreference("screen_rotation").setSummary(context.getString(R.string.screen_orientation_1));
                    break;
                case 2:
                    pm.findPreference("screen_rotation").setSummary(context.getString(R.string.screen_orientation_2));
                    break;
                case 3:
                    pm.findPreference("screen_rotation").setSummary(context.getString(R.string.screen_orientation_3));
                    break;
            }
        }

        if(pm.findPreference("status_bar_mode") != null){
            switch(SettingManager.getStatusBarMode(context)){
                case 0:
                    pm.findPreference("status_bar_mode").setSummary(context.getString(R.string.status_bar_mode_gone));
                    break;
                case 1:
                    pm.findPreference("status_bar_mode").setSummary(context.getString(R.string.status_bar_mode_overlay));
                    break;
                case 2:
                    pm.findPreference("status_bar_mode").setSummary(context.getString(R.string.status_bar_mode_show));
                    break;
            }
        }
    }

    /**
     * Called after any key changes, and only ListPreference entries are updated, with keys matched
     * case-insensitively. Time entries use the preference's new value directly. The others reread
     * the stored value through DataManager or SettingManager and map it the same way setSummary
     * does. A key with no preference on the screen gives null, which fails the instanceof test and
     * is ignored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

        Preference pref = mPM.findPreference(key);
        if(pref instanceof ListPreference){

            if(key.equalsIgnoreCase("buffer_size")){
                pref.setSummary(((ListPreference) pref).getValue() + getString(R.string.second));

            }
            else if(key.equalsIgnoreCase("fast_foward")){
                pref.setSummary(((ListPreference) pref).getValue() + getString(R.string.second));
            }
            else if(key.equalsIgnoreCase("fast_back_foward")){
                pref.setSummary(((ListPreference) pref).getValue() + getString(R.string.second));
            }
            else if(key.equalsIgnoreCase("navigation")){
                if(DataManager.getInstance(this).getNavigationValue() == 0)
                    pref.setSummary(getString(R.string.quick_navigation));
                else
                    pref.setSummary(getString(R.string.precise_navigation));
            }else if(key.equalsIgnoreCase("output_subtitle")){
                if(DataManager.getInstance(this).getOutputSubtitle() == 0)
                    pref.setSummary(getString(R.string.screen_fit_subtitle));
                else
                    pref.setSummary(getString(R.string.video_fit_subtitle));
            }
            else if(key.equalsIgnoreCase("screen_rotation")){
                switch(DataManager.getInstance(this).getScreenRotation()){
                    case 0:
                        pref.setSummary(getString(R.string.screen_orientation_0));
                        break;
                    case 1:
                        pref.setSummary(getString(R.string.screen_orientation_1));
                        break;
                    case 2:
                        pref.setSummary(getString(R.string.screen_orientation_2));
                        break;
                    case 3:
                        pref.setSummary(getString(R.string.screen_orientation_3));
                        break;
                }
            }
            else if(key.equalsIgnoreCase("status_bar_mode")){
                switch(SettingManager.getStatusBarMode(this)){
                    case 0:
                        pref.setSummary(getString(R.string.status_bar_mode_gone));
                        break;
                    case 1:
                        pref.setSummary(getString(R.string.status_bar_mode_overlay));
                        break;
                    case 2:
                        pref.setSummary(getString(R.string.status_bar_mode_show));
                        break;
                }
            }
        }
    }
}
