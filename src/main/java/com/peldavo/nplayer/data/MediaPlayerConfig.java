/*
 * Holds one on/off flag for hardware video decoding in general plus one flag per codec, 19 flags
 * in all. The Context constructor copies each flag once from SettingManager, while the other
 * constructor takes all 19 explicitly in the same order as the fields. After construction the
 * object is a plain snapshot: later changes to the stored settings do not reach it, and its
 * setters change only this object. Readers call the use... methods to decide, per codec, whether
 * hardware decoding is wanted.
 */
package com.peldavo.nplayer.data;

import android.content.Context;

public class MediaPlayerConfig {
    /**
     * Same strings as DataManager's KEY_FAST_BACK_FOWARD and KEY_FAST_FOWARD, so code keyed on
     * either constant names the same setting.
     */
    public static final String KEY_FAST_BACK_FOWARD = "fast_back_foward";
    public static final String KEY_FAST_FOWARD = "fast_foward";
    private final String TAG = "MediaPlayerConfig";
    /**
     * Reads every flag through its own SettingManager getter, so each value is fixed at the moment
     * of construction; building a new config is the way to pick up changed settings.
     */
    public MediaPlayerConfig(Context context) {
        mUseHardwareVideoDecoder = SettingManager.getUseHardwareVideoDecoder(context);
        mUseHardwareVideoDecoderHEVC = SettingManager.getUseHardwareVideoDecoderHEVC(context);
        mUseHardwareVideoDecoderH264 = SettingManager.getUseHardwareVideoDecoderH264(context);
        mUseHardwareVideoDecoderH264_HI10P = SettingManager.getUseHardwareVideoDecoderH264HI10P(context);
        mUseHardwareVideoDecoderH263 = SettingManager.getUseHardwareVideoDecoderH263(context);
        mUseHardwareVideoDecoderMPEG4 = SettingManager.getUseHardwareVideoDecoderMPEG4(context);
        mUseHardwareVideoDecoderMPEG2 = SettingManager.getUseHardwareVideoDecoderMPEG2(context);
        mUseHardwareVideoDecoderMPEG1 = SettingManager.getUseHardwareVideoDecoderMPEG1(context);
        mUseHardwareVideoDecoderMSMPEG4V3 = SettingManager.getUseHardwareVideoDecoderMSMPEG4V3(context);
        mUseHardwareVideoDecoderMSMPEG4V2 = SettingManager.getUseHardwareVideoDecoderMSMPEG4V2(context);
        mUseHardwareVideoDecoderMSMPEG4V1 = SettingManager.getUseHardwareVideoDecoderMSMPEG4V1(context);
        mUseHardwareVideoDecoderVP9 = SettingManager.getUseHardwareVideoDecoderVP9(context);
        mUseHardwareVideoDecoderVP8 = SettingManager.getUseHardwareVideoDecoderVP8(context);
        mUseHardwareVideoDecoderVC1 = SettingManager.getUseHardwareVideoDecoderVC1(context);
        mUseHardwareVideoDecoderWMV3 = SettingManager.getUseHardwareVideoDecoderWMV3(context);
        mUseHardwareVideoDecoderWMV2 = SettingManager.getUseHardwareVideoDecoderWMV2(context);
        mUseHardwareVideoDecoderWMV1 = SettingManager.getUseHardwareVideoDecoderWMV1(context);
        mUseHardwareVideoDecoderMJPEG = SettingManager.getUseHardwareVideoDecoderMJPEG(context);
        mUseHardwareVideoDecoderFLV1 = SettingManager.getUseHardwareVideoDecoderFLV1(context);
    }

    /**
     * All parameters are positional booleans with no checks, so swapping two arguments silently
     * assigns a flag to the wrong codec; the order here matches the field declarations and the
     * Context constructor.
     */
    public MediaPlayerConfig(boolean useHardwareVideoDecoder,
                             boolean useHardwareVideoDecoderHEVC,
                             boolean useHardwareVideoDecoderH264,
                             boolean useHardwareVideoDecoderH264_HI10P,
                             boolean useHardwareVideoDecoderH263,
                             boolean useHardwareVideoDecoderMPEG4,
                             boolean useHardwareVideoDecoderMPEG2,
                             boolean useHardwareVideoDecoderMPEG1,
                             boolean useHardwareVideoDecoderMSMPEG4V3,
                             boolean useHardwareVideoDecoderMSMPEG4V2,
                             boolean useHardwareVideoDecoderMSMPEG4V1,
                             boolean useHardwareVideoDecoderVP9,
                             boolean useHardwareVideoDecoderVP8,
                             boolean useHardwareVideoDecoderVC1,
                             boolean useHardwareVideoDecoderWMV3,
                             boolean useHardwareVideoDecoderWMV2,
                             boolean useHardwareVideoDecoderWMV1,
                             boolean useHardwareVideoDecoderMJPEG,
                             boolean useHardwareVideoDecoderFLV1) {
        this.mUseHardwareVideoDecoder = useHardwareVideoDecoder;
        this.mUseHardwareVideoDecoderHEVC = useHardwareVideoDecoderHEVC;
        this.mUseHardwareVideoDecoderH264 = useHardwareVideoDecoderH264;
        this.mUseHardwareVideoDecoderH264_HI10P = useHardwareVideoDecoderH264_HI10P;
        this.mUseHardwareVideoDecoderH263 = useHardwareVideoDecoderH263;
        this.mUseHardwareVideoDecoderMPEG4 = useHardwareVideoDecoderMPEG4;
        this.mUseHardwareVideoDecoderMPEG2 = useHardwareVideoDecoderMPEG2;
        this.mUseHardwareVideoDecoderMPEG1 = useHardwareVideoDecoderMPEG1;
        this.mUseHardwareVideoDecoderMSMPEG4V3 = useHardwareVideoDecoderMSMPEG4V3;
        this.mUseHardwareVideoDecoderMSMPEG4V2 = useHardwareVideoDecoderMSMPEG4V2;
        this.mUseHardwareVideoDecoderMSMPEG4V1 = useHardwareVideoDecoderMSMPEG4V1;
        this.mUseHardwareVideoDecoderVP9 = useHardwareVideoDecoderVP9;
        this.mUseHardwareVideoDecoderVP8 = useHardwareVideoDecoderVP8;
        this.mUseHardwareVideoDecoderVC1 = useHardwareVideoDecoderVC1;
        this.mUseHardwareVideoDecoderWMV3 = useHardwareVideoDecoderWMV3;
        this.mUseHardwareVideoDecoderWMV2 = useHardwareVideoDecoderWMV2;
        this.mUseHardwareVideoDecoderWMV1 = useHardwareVideoDecoderWMV1;
        this.mUseHardwareVideoDecoderMJPEG = useHardwareVideoDecoderMJPEG;
        this.mUseHardwareVideoDecoderFLV1 = useHardwareVideoDecoderFLV1;
    }

    /**
     * Master flag for hardware video decoding, kept apart from the per-codec flags below; this
     * class does not combine the general flag with any codec flag, so callers that need both must
     * read each one.
     */
    private boolean mUseHardwareVideoDecoder;
    private boolean mUseHardwareVideoDecoderHEVC;
    private boolean mUseHardwareVideoDecoderH264;
    private boolean mUseHardwareVideoDecoderH264_HI10P;
    private boolean mUseHardwareVideoDecoderH263;
    private boolean mUseHardwareVideoDecoderMPEG4;
    private boolean mUseHardwareVideoDecoderMPEG2;
    private boolean mUseHardwareVideoDecoderMPEG1;
    private boolean mUseHardwareVideoDecoderMSMPEG4V3;
    private boolean mUseHardwareVideoDecoderMSMPEG4V2;
    private boolean mUseHardwareVideoDecoderMSMPEG4V1;
    private boolean mUseHardwareVideoDecoderVP9;
    private boolean mUseHardwareVideoDecoderVP8;
    private boolean mUseHardwareVideoDecoderVC1;

    /**
     * WMV3 is also the flag read and written by useHardwareVideoDecoderWMV and
     * setUseHardwareVideoDecoderWMV.
     */
    private boolean mUseHardwareVideoDecoderWMV3;
    private boolean mUseHardwareVideoDecoderWMV2;
    private boolean mUseHardwareVideoDecoderWMV1;

    private boolean mUseHardwareVideoDecoderMJPEG;
    private boolean mUseHardwareVideoDecoderFLV1;

    /**
     * Returns the master flag alone, without looking at any codec flag.
     */
    public boolean useHardwareVideoDecoder() {
        return mUseHardwareVideoDecoder;
    }

    /**
     * Changes only this snapshot, not the stored setting read by the Context constructor.
     */
    public void setUseHardwareVideoDecoder(boolean mUseHardwareVideoDecoder) {
        this.mUseHardwareVideoDecoder = mUseHardwareVideoDecoder;
    }

    public boolean useHardwareVideoDecoderHEVC() {
        return mUseHardwareVideoDecoderHEVC;
    }

    public void setUseHardwareVideoDecoderHEVC(boolean mUseHardwareVideoDecoderHEVC) {
        this.mUseHardwareVideoDecoderHEVC = mUseHardwareVideoDecoderHEVC;
    }

    public boolean useHardwareVideoDecoderH264() {
        return mUseHardwareVideoDecoderH264;
    }

    public void setUseHardwareVideoDecoderH264(boolean mUseHardwareVideoDecoderH264) {
        this.mUseHardwareVideoDecoderH264 = mUseHardwareVideoDecoderH264;
    }

    /**
     * Reads the high-10 H.264 flag, which is kept apart from the plain H.264 flag.
     */
    public boolean useHardwareVideoDecoderH264_HI10P() {
        return mUseHardwareVideoDecoderH264_HI10P;
    }

    /**
     * Writes the same field read by useHardwareVideoDecoderH264_HI10P, although its name ends in
     * H10P rather than HI10P, so a search for the getter's name will not find this setter.
     */
    public void setUseHardwareVideoDecoderH264_H10P(boolean mUseHardwareVideoDecoderH264_HI10P) {
        this.mUseHardwareVideoDecoderH264_HI10P = mUseHardwareVideoDecoderH264_HI10P;
    }

    public boolean useHardwareVideoDecoderH263() {
        return mUseHardwareVideoDecoderH263;
    }

    public void setUseHardwareVideoDecoderH263(boolean mUseHardwareVideoDecoderH263) {
        this.mUseHardwareVideoDecoderH263 = mUseHardwareVideoDecoderH263;
    }

    public boolean useHardwareVideoDecoderMPEG4() {
        return mUseHardwareVideoDecoderMPEG4;
    }

    public void setUseHardwareVideoDecoderMPEG4(boolean mUseHardwareVideoDecoderMPEG4) {
        this.mUseHardwareVideoDecoderMPEG4 = mUseHardwareVideoDecoderMPEG4;
    }

    public boolean useHardwareVideoDecoderMPEG2() {
        return mUseHardwareVideoDecoderMPEG2;
    }

    public void setUseHardwareVideoDecoderMPEG2(boolean mUseHardwareVideoDecoderMPEG2) {
        this.mUseHardwareVideoDecoderMPEG2 = mUseHardwareVideoDecoderMPEG2;
    }

    public boolean useHardwareVideoDecoderMPEG1() {
        return mUseHardwareVideoDecoderMPEG1;
    }

    public void setUseHardwareVideoDecoderMPEG1(boolean mUseHardwareVideoDecoderMPEG1) {
        this.mUseHardwareVideoDecoderMPEG1 = mUseHardwareVideoDecoderMPEG1;
    }

    /**
     * The three MSMPEG4 versions each have their own flag, so enabling one leaves V2 and V1
     * unchanged.
     */
    public boolean useHardwareVideoDecoderMSMPEG4V3() {
        return mUseHardwareVideoDecoderMSMPEG4V3;
    }

    public void setUseHardwareVideoDecoderMSMPEG4V3(boolean mUseHardwareVideoDecoderMSMPEG4V3) {
        this.mUseHardwareVideoDecoderMSMPEG4V3 = mUseHardwareVideoDecoderMSMPEG4V3;
    }

    public boolean useHardwareVideoDecoderMSMPEG4V2() {
        return mUseHardwareVideoDecoderMSMPEG4V2;
    }

    public void setUseHardwareVideoDecoderMSMPEG4V2(boolean mUseHardwareVideoDecoderMSMPEG4V2) {
        this.mUseHardwareVideoDecoderMSMPEG4V2 = mUseHardwareVideoDecoderMSMPEG4V2;
    }

    public boolean useHardwareVideoDecoderMSMPEG4V1() {
        return mUseHardwareVideoDecoderMSMPEG4V1;
    }

    public void setUseHardwareVideoDecoderMSMPEG4V1(boolean mUseHardwareVideoDecoderMSMPEG4V1) {
        this.mUseHardwareVideoDecoderMSMPEG4V1 = mUseHardwareVideoDecoderMSMPEG4V1;
    }

    public boolean useHardwareVideoDecoderVP9() {
        return mUseHardwareVideoDecoderVP9;
    }

    public void setUseHardwareVideoDecoderVP9(boolean mUseHardwareVideoDecoderVP9) {
        this.mUseHardwareVideoDecoderVP9 = mUseHardwareVideoDecoderVP9;
    }

    public boolean useHardwareVideoDecoderVP8() {
        return mUseHardwareVideoDecoderVP8;
    }

    public void setUseHardwareVideoDecoderVP8(boolean mUseHardwareVideoDecoderVP8) {
        this.mUseHardwareVideoDecoderVP8 = mUseHardwareVideoDecoderVP8;
    }

    public boolean useHardwareVideoDecoderVC1() {
        return mUseHardwareVideoDecoderVC1;
    }

    public void setUseHardwareVideoDecoderVC1(boolean mUseHardwareVideoDecoderVC1) {
        this.mUseHardwareVideoDecoderVC1 = mUseHardwareVideoDecoderVC1;
    }

    /**
     * Reads the same field as useHardwareVideoDecoderWMV, so either name returns the WMV3 flag.
     */
    public boolean useHardwareVideoDecoderWMV3() {
        return mUseHardwareVideoDecoderWMV3;
    }

    public void setUseHardwareVideoDecoderWMV3(boolean mUseHardwareVideoDecoderWMV3) {
        this.mUseHardwareVideoDecoderWMV3 = mUseHardwareVideoDecoderWMV3;
    }

    public boolean useHardwareVideoDecoderWMV2() {
        return mUseHardwareVideoDecoderWMV2;
    }

    public void setUseHardwareVideoDecoderWMV2(boolean mUseHardwareVideoDecoderWMV2) {
        this.mUseHardwareVideoDecoderWMV2 = mUseHardwareVideoDecoderWMV2;
    }

    public boolean useHardwareVideoDecoderWMV1() {
        return mUseHardwareVideoDecoderWMV1;
    }

    public void setUseHardwareVideoDecoderWMV1(boolean mUseHardwareVideoDecoderWMV1) {
        this.mUseHardwareVideoDecoderWMV1 = mUseHardwareVideoDecoderWMV1;
    }

    /**
     * Returns the WMV3 flag; there is no separate WMV field, and WMV2 and WMV1 are not consulted.
     */
    public boolean useHardwareVideoDecoderWMV() {
        return mUseHardwareVideoDecoderWMV3;
    }

    /**
     * Writes the WMV3 field, so calling this and then useHardwareVideoDecoderWMV3 returns the
     * value just set, while WMV2 and WMV1 keep their own values.
     */
    public void setUseHardwareVideoDecoderWMV(boolean mUseHardwareVideoDecoderWMV3) {
        this.mUseHardwareVideoDecoderWMV3 = mUseHardwareVideoDecoderWMV3;
    }

    public boolean useHardwareVideoDecoderMJPEG() {
        return mUseHardwareVideoDecoderMJPEG;
    }

    public void setUseHardwareVideoDecoderMJPEG(boolean mUseHardwareVideoDecoderMJPEG) {
        this.mUseHardwareVideoDecoderMJPEG = mUseHardwareVideoDecoderMJPEG;
    }

    /**
     * FLV1 is the last of the 19 flags and closes the order shared by the fields and both
     * constructors.
     */
    public boolean useHardwareVideoDecoderFLV1() {
        return mUseHardwareVideoDecoderFLV1;
    }

    public void setUseHardwareVideoDecoderFLV1(boolean mUseHardwareVideoDecoderFLV1) {
        this.mUseHardwareVideoDecoderFLV1 = mUseHardwareVideoDecoderFLV1;
    }
}
