/*
 * Reads and writes the app's user settings through Util's key-based getters and setters, with one
 * shared instance obtained from getInstance. Every accessor passes the stored Context and a key
 * constant to Util, and supplies the default returned when nothing is stored. Several integer
 * readers first try an integer lookup and, on ClassCastException, re-read the key as a string and
 * parse it, so a value stored as "30" or as 30 both come back as 30. setScreenRotation also posts
 * a NotificationCenter notification, so listeners learn of the new rotation right after it is
 * stored.
 */
package com.peldavo.nplayer.data;

import android.content.Context;
import android.os.Environment;

import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

public class DataManager {
    /**
     * Lazily created single instance, shared by every caller of getInstance.
     */
    private static DataManager _dataManager;
    /**
     * Context used by every Util call; it is whichever context was passed to the most recent
     * getInstance call.
     */
    private Context mContext;

    public final static String TAG = "DataManager";

    private DataManager() {

    }

    /**
     * The null check under the class lock stops two threads that both saw null from each creating
     * an instance. The context is set after that block on every call, including when the instance
     * already existed, so each call replaces the context that all holders of the instance then
     * use.
     */
    public static DataManager getInstance(Context context){
        if (_dataManager != null)
            return _dataManager;

        synchronized (DataManager.class) {
            if (_dataManager == null) {
                _dataManager = new DataManager();
            }
        }
        _dataManager.setContext(context);
        return _dataManager;
    }

    private void setContext(Context context){
        mContext = context;
    }

    //value keys
    public final static String KEY_BRIGHTNESS = "brightness";
    public final static String KEY_NAVIGATION = "navigation";
    public static final String KEY_SCREEN_ROTATION = "screen_rotation";

    public final static String KEY_DOWNLOAD_PATH = "download_path";

    public final static String KEY_FIRST_EXEC = "first_exec";
    public final static String KEY_SHOW_SEARCH_VIEW = "search_view";
    public final static String KEY_BACKGROUND_PLAY = "background_play";
    public final static String KEY_SHOW_RATE_SETTING_VIEW = "show_rate_setting_view";

    public final static String KEY_SUBTITLE_FONT_SIZE = "subtitle_font_size";

    public final static String KEY_EXTERNAL_SUBTITLE = "external_subtitle";
    public final static String KEY_BUILTIN_SUBTITLE = "builtin_subtitle";
    public final static String KEY_OUTPUT_SUBTITLE = "output_subtitle";
    public final static String KEY_BACKGROUND_SUBTITLE = "background_subtitle";
    public final static String KEY_BLUR_EFFECT_SUBTITLE = "blur_effect_subtitle";
    public final static String KEY_SHADOW_EFFECT_SUBTITLE = "shadow_effect_subtitle";
    public final static String KEY_GUIDELINE_EFFECT_SUBTITLE = "guideline_effect_subtitle";
    public final static String KEY_NOT_SUPPORT_EXTENSION_VIEW = "not_support_extension_view";

    public final static String KEY_USE_ANDROID_PLAYER = "use_android_player";

    public static final String KEY_BUFFER_SIZE = "buffer_size";
    public final static String KEY_USING_DATA_CELLUER = "using_data_celluer";
    public final static String KEY_LANDSCAPE_VIEW_FIXED = "is_landscape_view_fixed";
    public final static String KEY_PORTRAIT_VIEW_FIXED = "is_portrait_view_fixed";

    public final static String KEY_SORT_OPTION = "sort_option";
    public final static String KEY_SORT = "sort";

    public final static String KEY_CACHE_SIZE = "cache_size";

    public final static String KEY_INCLUDE_ALL_MEDIA_FILE_IN_AUDIO = "include_all_media_file_in_audio";

    public final static String KEY_SHOW_RECENT_PLAY_LIST = "recent_play_list_view";

    public final static String KEY_FAST_FOWARD = "fast_foward";
    public final static String KEY_FAST_BACK_FOWARD = "fast_back_foward";

    // Name of the notification
    public static final String ON_SCREEN_ROTATION_CHANGED_NOTIFIACATON = "onScreenRotationChanged";

    public final static int SORT_ASC = 0;
    public final static int SORT_DESC = 1;

    public final static int SORT_OPTION_NAME = 0;
    public final static int SORT_OPTION_DATE = 1;
    public final static int SORT_OPTION_SIZE = 2;
    public final static int SORT_OPTION_EXTENSION = 3;


    public final static int SCREEN_ORIENTATION_SENSOR = 0;
    public final static int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 1;
    public final static int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 2;
    public final static int SCREEN_ORIENTATION_MANUAL = 3;


    /**
     * Default is 10 when the key is absent. If the integer lookup throws ClassCastException, the
     * value is read as a string with default "10" and parsed; a string that is not a decimal
     * integer makes Integer.valueOf throw NumberFormatException to the caller.
     */
    public int getFastFoward(){
    	int value = 10;
    	try {
			value = Util.getIntegerForKey(mContext, KEY_FAST_FOWARD, 10);
		} catch (ClassCastException e) {
			value = Integer.valueOf(Util.getStringForKey(mContext, KEY_FAST_FOWARD, "10"));
		}
        return value;
    }

    /**
     * Same integer-then-string fallback as getFastFoward, on its own key, also defaulting to 10.
     */
    public int getFastBackFoward(){
    	int value = 10;
    	try {
			value = Util.getIntegerForKey(mContext, KEY_FAST_BACK_FOWARD, 10);
		} catch (ClassCastException e) {
			value = Integer.valueOf(Util.getStringForKey(mContext, KEY_FAST_BACK_FOWARD, "10"));
		}
        return value;
    }

    /**
     * The resume keys are inline literals with no matching constant, so a writer elsewhere must
     * use the same exact strings.
     */
    public boolean isResumeVideoFile(){
        return Util.getBoolForKey(mContext,"resume_video_file",true);
    }

    public boolean isResumeAudioFile(){
        return Util.getBoolForKey(mContext,"resume_audio_file",true);
    }

    public boolean isBackgroundSubtitle(){
        return Util.getBoolForKey(mContext,KEY_BACKGROUND_SUBTITLE,false);
    }

    public boolean isBlurEffectSubtitle(){
        return Util.getBoolForKey(mContext,KEY_BLUR_EFFECT_SUBTITLE,true);
    }
    public boolean isShadowEffectSubtitle(){
        return Util.getBoolForKey(mContext,KEY_SHADOW_EFFECT_SUBTITLE,true);
    }
    public boolean isGuideLineEffectSubtitle(){
        return Util.getBoolForKey(mContext,KEY_GUIDELINE_EFFECT_SUBTITLE,false);
    }
    /**
     * Defaults to 0; a stored string such as "2" is parsed to 2 through the ClassCastException
     * fallback.
     */
    public int getOutputSubtitle(){
        int num = 0;
        try {
            num = Util.getIntegerForKey(mContext,KEY_OUTPUT_SUBTITLE,0);
        } catch (ClassCastException e) {

            String str = Util.getStringForKey(mContext,KEY_OUTPUT_SUBTITLE,"0");
            num = Integer.valueOf(str);
        }

        return num;
    }
    public boolean isBuiltinSubtitle(){
        return Util.getBoolForKey(mContext,KEY_BUILTIN_SUBTITLE, true);
    }
    public boolean isExternalSubtitle(){
        return Util.getBoolForKey(mContext,KEY_EXTERNAL_SUBTITLE, true);
    }

    /**
     * Defaults to 2, read as an integer or, failing that, parsed from a string.
     */
    public int getNavigationValue(){
        int value = 2;
        try {
            value = Util.getIntegerForKey(mContext, KEY_NAVIGATION, 2);
        } catch (ClassCastException e) {
            value = Integer.valueOf(Util.getStringForKey(mContext, KEY_NAVIGATION, "2"));
        }
        return value;
    }

    /**
     * Defaults to 5, read with the same integer-then-string fallback.
     */
    public int getBufferSize(){
        int value = 5;
        try {
            value = Util.getIntegerForKey(mContext, KEY_BUFFER_SIZE, 5);
        } catch (ClassCastException e) {
            value = Integer.valueOf(Util.getStringForKey(mContext, KEY_BUFFER_SIZE, "5"));
        }
        return value;

    }
    public boolean getUsingCelluerData(){
        return Util.getBoolForKey(mContext,KEY_USING_DATA_CELLUER, false);
    }

    public boolean getLandscapeViewFixed(){
        return Util.getBoolForKey(mContext,KEY_LANDSCAPE_VIEW_FIXED, false);
    }

    public void setLandscapeViewFixed(boolean bLandscapeFixed){
        Util.setBoolForKey(mContext, KEY_LANDSCAPE_VIEW_FIXED, bLandscapeFixed);
    }

    /**
     * The value is stored as its decimal string, so 1 is written as "1". The notification is
     * posted only after the write, so a listener that calls getScreenRotation sees the new value.
     */
    public void setScreenRotation(int value){
        Util.setStringForKey(mContext, KEY_SCREEN_ROTATION, String.valueOf(value));

        NotificationCenter.defaultCenter().postNotification(ON_SCREEN_ROTATION_CHANGED_NOTIFIACATON, value);
    }

    /**
     * Accepts the string written by setScreenRotation as well as an integer, defaulting to
     * SCREEN_ORIENTATION_SENSOR (0). The result is meant to be one of the SCREEN_ORIENTATION_*
     * values, though nothing here checks that range.
     */
    public int getScreenRotation(){
        int value = SCREEN_ORIENTATION_SENSOR;

        try {
            value = Util.getIntegerForKey(mContext, KEY_SCREEN_ROTATION, SCREEN_ORIENTATION_SENSOR);
        } catch (ClassCastException e) {
            String strValue = Util.getStringForKey(mContext, KEY_SCREEN_ROTATION, String.valueOf(SCREEN_ORIENTATION_SENSOR));
            value = Integer.valueOf(strValue);
        }

        return value;
    }

    public boolean isShowRecentPlayList(){
        return Util.getBoolForKey(mContext, KEY_SHOW_RECENT_PLAY_LIST, true);
    }

    /**
     * Unlike the readers above, this has no string fallback; the result is expected to be one of
     * the SORT_OPTION_* values, defaulting to SORT_OPTION_NAME.
     */
    public int getSelectSortOption(){
        return Util.getIntegerForKey(mContext, KEY_SORT_OPTION, SORT_OPTION_NAME);
    }

    public void setSelectSortOption(int value){
        Util.setIntegerForKey(mContext, KEY_SORT_OPTION, value);
    }

    /**
     * Returns SORT_ASC or SORT_DESC as stored by setSort, defaulting to SORT_ASC (0).
     */
    public int getSort(){
        return Util.getIntegerForKey(mContext,KEY_SORT, SORT_ASC);
    }

    public void setSort(int value){
        Util.setIntegerForKey(mContext,KEY_SORT, value);
    }

    public boolean isFirstExec(){
        return Util.getBoolForKey(mContext,KEY_FIRST_EXEC, false);
    }

    public void setFirstExec(boolean bFirstExec){
        Util.setBoolForKey(mContext,KEY_FIRST_EXEC, bFirstExec);
    }
    public void setScreenBrightnessValue(int brightness){
        Util.setIntegerForKey(mContext,KEY_BRIGHTNESS,brightness);
    }

    public void setSubtitleFontSize(double value){
        Util.setDoubleForKey(mContext,KEY_SUBTITLE_FONT_SIZE,value);
    }

    /**
     * Defaults to 127 when no brightness has been saved.
     */
    public int getScreenBrightnessValue(){
        return Util.getIntegerForKey(mContext,KEY_BRIGHTNESS,127);
    }

    public boolean getBackgroundPlay(){
        return Util.getBoolForKey(mContext,KEY_BACKGROUND_PLAY, false);
    }

    public boolean isShowSearchView(){
        return Util.getBoolForKey(mContext,KEY_SHOW_SEARCH_VIEW, true);
    }

    public void setShowSearchView(boolean bShow){
        Util.setBoolForKey(mContext,KEY_SHOW_SEARCH_VIEW, bShow);
    }

    public void setBackgroundPlay(boolean bBackgroundPlay){
        Util.setBoolForKey(mContext,KEY_BACKGROUND_PLAY, bBackgroundPlay);
    }

    public void setNotSupportExtensionView(boolean bValue){
        Util.setBoolForKey(mContext,KEY_NOT_SUPPORT_EXTENSION_VIEW, bValue);
    }

    public boolean isNotSupportExtensionView(){
        return Util.getBoolForKey(mContext,KEY_NOT_SUPPORT_EXTENSION_VIEW, false);
    }

    /**
     * Defaults to 14, stored and read as a double by setSubtitleFontSize and this method.
     */
    public double getSubtitleFontSize(){
        return Util.getDoubleForKey(mContext,KEY_SUBTITLE_FONT_SIZE,14);
    }

    public void setShowRateSettingView(boolean bShow){
        Util.setBoolForKey(mContext,KEY_SHOW_RATE_SETTING_VIEW, bShow);
    }

    public boolean isShowRateSettingView(){
        return Util.getBoolForKey(mContext,KEY_SHOW_RATE_SETTING_VIEW, true);
    }

    public void setDownloadPath(String path){
        Util.setStringForKey(mContext,KEY_DOWNLOAD_PATH, path);
    }

    /**
     * The default is built on each call from the external storage directory plus "/download" and
     * is not written back, so it follows that directory until setDownloadPath stores a path.
     */
    public String getDownloadPath(){
        return Util.getStringForKey(mContext,KEY_DOWNLOAD_PATH, Environment.getExternalStorageDirectory().toString() + "/download");
    }

    public boolean isIncludeAllMediaFileInAudio(){
        return Util.getBoolForKey(mContext,KEY_INCLUDE_ALL_MEDIA_FILE_IN_AUDIO, false);
    }

    public boolean useAndroidPlayer(){
        return Util.getBoolForKey(mContext, KEY_USE_ANDROID_PLAYER, false);
    }

    public void setUseAndroidPlayer(boolean value){
        Util.setBoolForKey(mContext, KEY_USE_ANDROID_PLAYER, value);
    }
}
