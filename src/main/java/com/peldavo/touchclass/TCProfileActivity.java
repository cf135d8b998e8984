/*
 * Runs the screen where the signed-in member edits their display name, personal message and
 * profile picture, and shows a read-only summary of ranking, points, badges and frame. On start,
 * requestMember fetches the member record and setData fills the views. Only after that does typing
 * enable the save button, which also marks the screen as having unsaved changes. The picture can
 * come from the camera, the gallery, a bundled default image, Facebook or KakaoTalk, and each path
 * leaves its result in mUserBitmap or mDefaultImageUrl and sets isUpdateImage. Saving chains an
 * optional upload into requestMemberEdit, which updates TCSession, notifies TCDataManager
 * observers, hands the response to the inherited badge display, and ends in onCompleteBadgeShow.
 */
package com.peldavo.touchclass;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.kakaotalk.v2.KakaoTalkService;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.api.request.UploadRequest;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.manager.TCDataManager;
import com.peldavo.touchclass.util.EmojiConvert;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.MemberCircleImageView;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.image.CropCircleTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TCProfileActivity extends TCSnsBaseActivity implements View.OnClickListener{
    static String TAG = "TCProfileActivity";

    /**
     * Request codes that onActivityResult uses to tell which started activity is returning;
     * runtime permission requests use the separate code 298.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_ALBUM = 2;
    private static final int REQUEST_IMAGE_CROP = 3;
    private static final int REQUEST_IMAGE_DEFAULT = 4;
    private static final int REQUEST_BADGE = 5;

    private MemberCircleImageView mUserImageView;
    private EditText mMyWordEdit;
    private EditText mNameEdit;
    private TextView mEmailText;
    private TextView mBuesoTextView;

    private BitmapDrawable mMyDrawable = null;
    private String mCurrentPhotoPath;
    private Uri mCurrentPhotoUri;
    /**
     * Set first thing in onDestroy so a KakaoTalk profile response that arrives after the screen
     * is gone returns before touching any view.
     */
    private boolean isDestroy = false;

    /**
     * A new dialog is built on each showDialog call, and dismissDialog closes it at the start of
     * every onClick.
     */
    private Dialog mUserImageSelectDialog;
    private View mShadowLayout;
    /**
     * Bitmap that requestMemberImageUpload writes to a temp file and uploads. It is filled by the
     * camera and gallery resize, by decoding a chosen default resource, or by converting a loaded
     * SNS picture.
     */
    private Bitmap mUserBitmap;
    /**
     * Server image URL from the member record. It is cleared whenever a new picture is chosen, and
     * otherwise passed to the default-image picker as the current selection.
     */
    private String mImageUrl;
    /**
     * Two-digit index of a chosen default image, for example position 7 becomes "07". While it is
     * non-null, saving takes the default-image upload path instead of uploading mUserBitmap.
     */
    private String mDefaultImageUrl;
    /**
     * True when saving must upload a picture before sending the name and message edit.
     */
    private boolean isUpdateImage = false;

    /**
     * Shown by requestUserDataChange and dismissed on every path that ends the save chain:
     * offline, emoji name, upload failure, edit success or edit failure.
     */
    private TCProgressDialog mLoadingProgress;
    private Button mSaveButton;
    private CallbackManager mFacebookCallbackManager;

    private SessionCallback mKakaoCallback;
    private LinearLayout mKakoLoginLayout;
    private ProfileTracker mProfileTracker;
    /**
     * Both permissions must be granted before the picture source dialog opens;
     * onRequestPermissionsResult checks the two results in this same order.
     */
    private String[] mStoragePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Picture state starts empty so the first save sends only text unless a new image is
        // picked.
        mCurrentPhotoPath = null;
        mImageUrl = null;
        mDefaultImageUrl = null;

        // Makes sure the public Pictures directory exists, because createImageFile places camera
        // output files there.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            file.setExecutable(false, true);
            file.setReadable(true);
            file.setWritable(false, true);
            file.mkdirs();
        }
        // Session state is restored before the UI and the member request run; the framework calls
        // onRestoreInstanceState again later, which restores it a second time.
        if(savedInstanceState != null)
            onRestoreInstance(savedInstanceState);

        // Order matters: initActionBar must set mSaveButton before any watcher can fire, and
        // initUi and initTCGamification must look up the views before requestMember's response
        // reaches setData and setGamification.
        registerReceiver();
        registerTCObserver();
        initActionBar();
        initUi();
        initSns();
        initTCGamification();
        requestMember();
        TCUtil.sendNameGoogleAnalytics(getApplication(), TAG);
    }

    /**
     * Returns true as soon as any permission wants a rationale. When all return false right after
     * a denial, the denial is treated as permanent and the user is sent to app settings instead.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return true;
        }
        return false;
    }

    /**
     * Returns false on the first denied permission; an empty array yields true.
     */
    private boolean hasPermission(String[] permissions) {
        for(String permission : permissions)
            if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
                return false;

        return true;
    }

    /**
     * Picks an image from the external media store; onActivityResult resolves the returned content
     * URI to a file path under REQUEST_IMAGE_ALBUM.
     */
    private void galleryIntent()
    {
        Intent intent = new Intent( Intent.ACTION_PICK );
        intent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
        startActivityForResult( Intent.createChooser( intent, "사진선택"), REQUEST_IMAGE_ALBUM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 298:
                // Opens the picker only when exactly two results come back and both are granted. A
                // cancelled request returns an empty array and falls into the denial branch.
                if(grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    showDialog();
                }
                else{
                    // With no rationale to show, the user cannot be asked again from here, so the
                    // settings dialog is offered; otherwise a short denial toast is shown.
                    if (!shouldShowRequestPermissionRationale(mStoragePermissions)){
                        showDialogPermissionCheck();
                    }
                    else Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * One listener opens this app's system details page, where permissions can be granted by hand;
     * the other closes the profile screen.
     */
    private void showDialogPermissionCheck(){
        TCUtil.customDialog(this, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_extrnal_storage_permission), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appDetailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                startActivity(appDetailIntent);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null, null);
    }

    /**
     * Registers the KakaoTalk session callback, which onDestroy removes. It also routes Facebook
     * login results through mFacebookCallbackManager, which onActivityResult feeds with every
     * returned result.
     */
    private void initSns(){
        mKakoLoginLayout = (LinearLayout)findViewById(R.id.kakao_login_layout);

        mFacebookCallbackManager = CallbackManager.Factory.create();
        //Kakaotalk
        mKakaoCallback = new SessionCallback();
        Session.getCurrentSession().addCallback(mKakaoCallback);

        //Facebook
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>(){
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Right after login the profile may not be loaded yet. In that case a
                // ProfileTracker waits for the first profile change, stops tracking, and applies
                // the new profile.
                if (Profile.getCurrentProfile() == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                            Log.v("facebook - profile", newProfile.getFirstName());
                            mProfileTracker.stopTracking();
                            setFaceBookProfile(newProfile);
                        }
                    };
                } else {
                    Profile profile = Profile.getCurrentProfile();
                    setFaceBookProfile(profile);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
    }

    private void initUi(){
        mUserImageView = (MemberCircleImageView)findViewById(R.id.user_image);
        mMyWordEdit = (EditText)findViewById(R.id.my_word_edit);
        mEmailText = (TextView)findViewById(R.id.member_email_text);
        mNameEdit = (EditText)findViewById(R.id.name_text);
        mShadowLayout = findViewById(R.id.shadow_layout);
        initClickListener();
        // Lets the keyboard's Done key on the message field act as save.
        mMyWordEdit.setOnEditorActionListener(editTextAction);
        mBuesoTextView= (TextView)findViewById(R.id.bueso_text);
    }

    /**
     * These views must be found before setData calls setGamification, which writes counts, badges
     * and the frame into them.
     */
    private void initTCGamification(){
        //View
        mFrameImageView = (ImageView)findViewById(R.id.frame_image);
        mRankingCntLabel = (TextView)findViewById(R.id.ranking_cnt_text);
        mPointCntLabel = (TextView)findViewById(R.id.study_cnt_text);
        mBadgeCntLabel = (TextView)findViewById(R.id.badge_cnt_text);
        mFrameCntLabel = (TextView)findViewById(R.id.frame_cnt_text);

        mBadgeLeftView = (LinearLayout)findViewById(R.id.badge_left_layout);
        mBadgeCenterView =  (LinearLayout)findViewById(R.id.badge_center_layout);
        mBadgeRightView = (LinearLayout)findViewById(R.id.badge_right_layout);
        mBadgeLayout = (LinearLayout)findViewById(R.id.badge_layout);
        mSummaryLayout = (LinearLayout)findViewById(R.id.summary_layout);

        mBadgeLeftNameLabel = (TextView)findViewById(R.id.badge_left_name);
        mBadgeCenterNameLabel = (TextView)findViewById(R.id.badge_center_name);
        mBadgeRightNameLabel  = (TextView)findViewById(R.id.badge_right_name);

        mBadgeLeftImageView = (ImageView)findViewById(R.id.badge_left_image);
        mBadgeCenterImageView = (ImageView)findViewById(R.id.badge_center_image);
        mBadgeRightImageView = (ImageView)findViewById(R.id.badge_right_image);
        mBadgeLineView = findViewById(R.id.badge_line);
    }

    /**
     * Back first closes the KakaoTalk login panel if it is open; only a second press goes through
     * the unsaved-changes check.
     */
    @Override
    public void onBackPressed(){
        if(mKakoLoginLayout.getVisibility()== View.VISIBLE){
            showKakoLoginLayout(false);
        }else{
            finishActivity();
        }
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

    /**
     * Called from onCreate with the saved bundle so TCSession is filled before the member request
     * is made.
     */
    public void onRestoreInstance(Bundle savedInstance){
        TCSession.getInst().onRestoreInstanceState(this, savedInstance);
    }

    /**
     * Session data is written into the same bundle so it survives the activity being recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
    }

    /**
     * Done triggers a save only when the save button is enabled, meaning something changed.
     * Returning false leaves the keyboard's own Done handling in place.
     */
    TextView.OnEditorActionListener editTextAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (v.getId() == R.id.my_word_edit) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mSaveButton.isEnabled())
                        requestUserDataChange();
                }
            }
            return false;
        }};

    /**
     * Attached in setData only after the fields are filled, so loading the server values does not
     * count as an edit.
     */
    TextWatcher mtextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            activateSaveButton();

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The save button's enabled state doubles as the unsaved-changes flag read by finishActivity
     * and the Done key; nothing in this class disables it again.
     */
    private void activateSaveButton(){
        if(mSaveButton.isEnabled() == false) {
            mSaveButton.setEnabled(true);
            mSaveButton.setTextColor(getResources().getColor(R.color.v3_blue_color));
        }
    }

    /**
     * Both title bar buttons go through onClick: the left one leads to finishActivity, the right
     * one to requestUserDataChange.
     */
    private void initActionBar() {
        TextView titleText = (TextView) findViewById(R.id.title_bar_text);
        titleText.setText(getResources().getString(R.string.tc_edit_profile));

        Button leftButton = (Button) findViewById(R.id.left_button);
        mSaveButton = (Button) findViewById(R.id.right_button);
        setOnClicListener(leftButton);
        setOnClicListener(mSaveButton);
    }

    private void setOnClicListener(View v){
        v.setOnClickListener(this);
    }

    private void setOnClicListener(int id){
        View v = findViewById(id);
        setOnClicListener(v);
    }

    /**
     * Shows or hides the KakaoTalk login panel; SessionCallback hides it again once login succeeds
     * or fails.
     */
    private void showKakoLoginLayout(boolean isShow){
        if(isShow)
        {
            mKakoLoginLayout.setVisibility(View.VISIBLE);
        }else{
            mKakoLoginLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Chooses where the save chain starts. A picked default image (for example "07") goes to the
     * default upload, a custom or SNS bitmap goes to the file upload, and text-only changes go
     * straight to requestMemberEdit. Both uploads continue into requestMemberEdit through
     * mUploadListener.
     */
    private void requestUserDataChange(){
        mLoadingProgress = TCUtil.showLoadingProgress(this, this.getResources().getString(R.string.tc_wait));
        if(isUpdateImage){
            if(mDefaultImageUrl != null){
                requestMemberDefaultImageUpdload();
            }else{
                requestMemberImageUpload();
            }
        }else{
            requestMemberEdit();
        }
    }

    /**
     * With unsaved changes, asks whether to save: one choice runs the save chain, the other leaves
     * without saving.
     */
    private void finishActivity(){
        if(mSaveButton.isEnabled()){
            TCUtil.customDialog(this, "", getResources().getString(R.string.tc_changed_data_save_q), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestUserDataChange();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, null, null);
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Every click closes the image source dialog first; this is also how its cancel button,
        // which has no branch below, takes effect.
        dismissDialog();

        int id = view.getId();
        if (id == R.id.left_button) {
            finishActivity();
        } else if (id == R.id.right_button) {
            requestUserDataChange();
        } else if (id == R.id.kakao_button) {
            showRequestKakaoProfile();
        } else if (id == R.id.facebook_button) {
            showRequestFacebookProfile();
        }  else if (id == R.id.default_profile_button) {
            starDefaultProfileActivity();
        } else if (id == R.id.camera_button) {
            dispatchTakePictureIntent();
        } else if (id == R.id.picture_button) {
            galleryIntent();
        } else if (id == R.id.user_image) {
            // Runtime permission checks apply from API 23 on; on older releases permissions are
            // granted at install and the dialog opens directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (hasPermission(mStoragePermissions))
                    showDialog();
                else {
                    ActivityCompat.requestPermissions(this, mStoragePermissions,298);
                }
            } else {
                showDialog();
            }

        } else if (id == R.id.user_edit_button) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (hasPermission(mStoragePermissions))
                    showDialog();
                else {
                    ActivityCompat.requestPermissions(this, mStoragePermissions,298);
                }
            } else {
                showDialog();
            }
        } else if (id == R.id.badge_btn) {
            starBadgeActivity();
        } else if (id == R.id.frame_btn) {
            starFrameActivity();
        } else if (id == R.id.ranking_btn) {
            startActivity(new Intent(getApplicationContext(), TCRankingActivity.class));
        } else if (id == R.id.study_point) {
            startActivity(new Intent(getApplicationContext(), TCStudyPointActivity.class));
        }
    }

    /**
     * If a KakaoTalk session is already open the profile is fetched at once. Otherwise the login
     * panel is shown, and SessionCallback fetches the profile when the session opens.
     */
    private void showRequestKakaoProfile(){
        TCUtil.customDialog(this, "", getResources().getString(R.string.tc_get_kakao_profile), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Session.getCurrentSession().isOpened()){
                    requestKakaoProfile();
                }else{
                    showKakoLoginLayout(true);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }, null, null);
    }

    /**
     * After the user confirms, requestFacebookProfile either uses the current token or starts a
     * login.
     */
    private void showRequestFacebookProfile(){
        TCUtil.customDialog(this, "", getResources().getString(R.string.tc_get_facebook_profile), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFacebookProfile();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }, null, null);
    }

    /**
     * Returns a URI for a fresh temp image file, or null when the file cannot be created. Note
     * that createImageFile records mCurrentPhotoPath itself, whatever isSavePath says.
     */
    private Uri getTempUri(boolean isSavePath)
    {
        Uri photoUri =null;
        try {
            File photoFile = createImageFile();
            // Below API 24 a plain file URI is handed to the camera app. From API 24 on, sharing a
            // file URI with another app throws, so a FileProvider content URI under this package's
            // ".provider" authority is used instead.
            if (Build.VERSION.SDK_INT < 24) {
                photoUri = Uri.fromFile(photoFile);
            } else {
                photoUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        photoFile);
            }

            if(isSavePath)
                mCurrentPhotoPath = photoFile.getAbsolutePath();
        } catch (IOException e) {
            TCUtil.printStatckTrack(e);
        }

        return photoUri;
    }

    /**
     * The camera writes the full-size photo into the temp file at mCurrentPhotoUri. The
     * REQUEST_IMAGE_CAPTURE branch of onActivityResult then reads it back through
     * mCurrentPhotoPath.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        mCurrentPhotoUri = getTempUri(true);

        if (mCurrentPhotoUri != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures directory, named with a "JPEG_" prefix and a
     * timestamp to the second.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile adds its own generated characters to the prefix, so two photos in the
        // same second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the new file
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Clears the path before deleting, so calling this again does nothing.
     */
    private void deleteTempImageFile(){
        if(mCurrentPhotoPath != null)
        {
            File file = new File(mCurrentPhotoPath);
            mCurrentPhotoPath = null;
            if(file.exists())
                file.delete();
        }
    }

    /**
     * Kept as fields because setGamification hides these two rows for support accounts.
     */
    private RelativeLayout mRankingLayout;
    private RelativeLayout mStudyPointLayout;
    /**
     * Registers the clickable areas of the profile body; the badge, frame, ranking and study point
     * rows each open their own screen from onClick.
     */
    private void initClickListener(){
        mRankingLayout = (RelativeLayout)findViewById(R.id.ranking_btn);
        mStudyPointLayout = (RelativeLayout)findViewById(R.id.study_point);

        setOnClicListener(R.id.user_image);
        setOnClicListener(R.id.badge_btn);
        setOnClicListener(R.id.frame_btn);
        setOnClicListener(R.id.user_edit_button);

        setOnClicListener(mRankingLayout);
        setOnClicListener(mStudyPointLayout);
    }

    /**
     * Fetches the member record once per onCreate. On success setData fills the screen; on failure
     * the server message is shown in an alert.
     */
    public void requestMember(){
        MemberRequest.memberData().enqueue(this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                setData(result);
            }

            @Override
            public void onFailed(String msg) {
                TCUtil.showAlertDialog(TCProfileActivity.this, msg);
            }
        });
    }

    /**
     * Builds the full-screen translucent source picker, whose buttons all route to onClick. The
     * shadow layer fades in over 300 ms, and the dismiss listener fades it out over 400 ms.
     */
    private void showDialog(){
        mUserImageSelectDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mUserImageSelectDialog.setContentView(R.layout.dialog_select_image);
        setOnClicListener(mUserImageSelectDialog.findViewById(R.id.facebook_button));
        setOnClicListener(mUserImageSelectDialog.findViewById(R.id.kakao_button));
        setOnClicListener(mUserImageSelectDialog.findViewById(R.id.camera_button));
        setOnClicListener(mUserImageSelectDialog.findViewById(R.id.picture_button));
        setOnClicListener(mUserImageSelectDialog.findViewById(R.id.default_profile_button));
        setOnClicListener(mUserImageSelectDialog.findViewById(R.id.cancel_button));

        WindowManager.LayoutParams windowLayoutParam = mUserImageSelectDialog.getWindow().getAttributes();
        windowLayoutParam.windowAnimations = R.style.default_image_layout_animation;

        ViewAnimator.animate(mShadowLayout)
                .alpha(0, 1)
                .accelerate()
                .duration(300)
                .start();

        mShadowLayout.setVisibility(View.VISIBLE);

        mUserImageSelectDialog.show();
        mUserImageSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ViewAnimator.animate(mShadowLayout)
                        .alpha(1, 0)
                        .custom(new AnimationListener.Update<View>() {
                            @Override
                            public void update(View target, float value) {
                                // The custom value runs from 0 to 1 alongside the fade. When it
                                // reaches 1 the faded shadow is taken out of the layout rather
                                // than left invisible.
                                if(value >= 1 ) {
                                    mShadowLayout.setVisibility(View.GONE);
                                }
                            }
                        }, 0f, 1f)
                        .accelerate()
                        .duration(400)
                        .start();
            }
        });
    }

    /**
     * Runs the same fade-out as the dismiss listener and only acts while the dialog is showing, so
     * repeated calls are harmless.
     */
    private void dismissDialog(){
        if(mUserImageSelectDialog != null && mUserImageSelectDialog.isShowing()){
            mUserImageSelectDialog.dismiss();

            ViewAnimator.animate(mShadowLayout)
                    .alpha(1, 0)
                    .custom(new AnimationListener.Update<View>() {
                        @Override
                        public void update(View target, float value) {
                            if(value >= 1 ) {
                                mShadowLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 0f, 1f)
                    .accelerate()
                    .duration(400)
                    .start();
        }
    }

    /**
     * Shared by both upload paths. Success continues to requestMemberEdit with the progress still
     * visible; failure shows the message and ends the chain.
     */
    ApiCallbackListener<String> mUploadListener = new ApiCallbackListener<String>() {
        @Override
        public void onSuccess(String result) {
            requestMemberEdit();
        }

        @Override
        public void onFailed(String msg) {
            TCUtil.showAlertDialog(TCProfileActivity.this, msg);
            TCUtil.dismissProgress(mLoadingProgress);
        }
    };

    /**
     * Without a network connection the progress is dismissed with no message and nothing is sent.
     */
    public void requestMemberImageUpload(){
        if(TCUtil.isConnectedNetwork(this)) {
            File image = getTempImage(mUserBitmap);
            UploadRequest.uploadProfileImage(image).enqueue(this, mUploadListener);
        }else{
            TCUtil.dismissProgress(mLoadingProgress);
        }
    }

    public void requestMemberDefaultImageUpdload(){
        if(TCUtil.isConnectedNetwork(this)) {
            UploadRequest.defaultUploadProfileImage(mDefaultImageUrl).enqueue(this, mUploadListener);
        }else{
            TCUtil.dismissProgress(mLoadingProgress);
        }
    }

    /**
     * Writes the bitmap to a single fixed file under this app's directory on external storage,
     * overwriting it on each save. The file is returned even if writing failed.
     */
    private File getTempImage(Bitmap bitmap){
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                + "/temp/");
        if (!file.exists()) {
            file.setExecutable(false, true);
            file.setReadable(true);
            file.setWritable(false, true);
            file.mkdirs();
        }

        File fileCacheItem = new File(file, "user_image.png");
        OutputStream out = null;

        try
        {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);

            // The data is JPEG at full quality, even though the file name ends in .png.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e)
        {
            TCUtil.printStatckTrack(e);
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            } catch (IOException e)
            {
                TCUtil.printStatckTrack(e);
            }
        }

        return fileCacheItem;
    }

    /**
     * Final step of every save. A name containing emoji stops the chain silently; otherwise the
     * name and message are sent.
     */
    public void requestMemberEdit(){
        String name = mNameEdit.getText().toString();
        if(EmojiConvert.isEmoji(name, getApplicationContext())){
            TCUtil.dismissProgress(mLoadingProgress);
        }else{
            MemberRequest.memberEdit(name, mMyWordEdit.getText().toString()).enqueue(this, new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map result) {
                    // The server returns the stored image path, which replaces the session image.
                    // Name and message are taken from the fields rather than from the response.
                    String image = (String)result.get("Mb_Img");
                    TCSession.getInst().setMbImage(image);
                    TCSession.getInst().setName(mNameEdit.getText().toString());

                    Object object = result.get("Sel_Buseo");
                    if(object instanceof Map)
                        TCSession.getInst().setBuseo((Map)object);

                    TCSession.getInst().setDesc(mMyWordEdit.getText().toString());
                    // Observers, including this screen's own mTcObserver, refresh from the updated
                    // session.
                    TCDataManager.getInst().notifyUserDataChange();
                    TCUtil.dismissProgress(mLoadingProgress);
                    // The edit response goes to the inherited badge list and display;
                    // onCompleteBadgeShow, overridden below, is where this screen finishes.
                    mBadgeList.add(result);
                    showBadge(0);
                }

                @Override
                public void onFailed(String msg) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    TCUtil.showAlertDialog(TCProfileActivity.this, msg);
                }
            });
        }
    }

    /**
     * Once badge display completes, a confirmation dialog is shown, and its only listener closes
     * the screen.
     */
    @Override
    void onCompleteBadgeShow() {
        TCUtil.customDialog(TCProfileActivity.this, "", getResources().getString(R.string.tc_change_member_date), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null, null, null);
    }

    /**
     * Expects the member record to contain a "config" map; the other keys may be missing and their
     * views are then left as they are.
     */
    private void setData(Map map){
        String userEmail = (String)map.get("Mb_Mail");
        String userName = (String)map.get("Mb_Name");
        String myWord = (String)map.get("Mb_Desc");
        String image = (String)map.get("Mb_Img");

        // isNameEditable set to "0" locks the name field; any other value, or none, leaves it
        // editable.
        Map<String, String> configMap = (Map<String, String>)map.get("config");
        String isNameEidt = configMap.get("isNameEditable");

        setGamification(map);

        Object object = map.get("Sel_Buseo");
        if(object instanceof Map)
            TCSession.getInst().setBuseo((Map)object);

        if(image != null && !image.equals(""))
        {
            mImageUrl = image;

            // Detects a bundled default image from the URL's last segment: the text before the
            // first underscore is parsed as a number. For example ".../07_x.png" gives "07", then
            // 7. A non-numeric prefix is logged and leaves -1.
            int defaultImageIndex = -1;
            if(mImageUrl != null) {
                int lastIndex = mImageUrl.lastIndexOf("/");
                if (lastIndex >= 0) {
                    String attach = mImageUrl.substring(lastIndex + 1);
                    if(attach.indexOf("_") >= 0) {
                        String strIndex = attach.substring(0, attach.indexOf("_"));
                        try {
                            defaultImageIndex = Integer.parseInt(strIndex);
                        } catch (NumberFormatException e) {
                            TCUtil.printStatckTrack(e);
                        }
                    }
                }
            }

            // Index 0 and indexes past the bundled table fall through to loading the remote URL.
            if(defaultImageIndex > 0 && TCDefine.defaultProfile.length > defaultImageIndex)
            {
                Glide.with(this).load(TCDefine.defaultProfile[defaultImageIndex]).apply(new RequestOptions().transform(new CropCircleTransformation(this))).into(mUserImageView);
            }else {
                setProfileImage(SecureUtil.getUrl(image), false);
            }
        }

        if(myWord != null){
            mMyWordEdit.setText(myWord);
        }

        if(userEmail != null){
            mEmailText.setText(userEmail);
        }

        if(userName != null){
            mNameEdit.setText(userName);
        }


        // Only an editable name field gets the cursor moved to the end and the change watcher
        // attached.
        if(isNameEidt != null && isNameEidt.equals("0")) {
            mNameEdit.setEnabled(false);
        }else {
            if(userName != null)
                mNameEdit.setSelection(userName.length());
            mNameEdit.addTextChangedListener(mtextWatcher);
        }

        mMyWordEdit.addTextChangedListener(mtextWatcher);

        // Sel_Buseo is read again, this time to render the group label.
        object = map.get("Sel_Buseo");
        if(object instanceof Map)
            setGroup((Map)object);
    }

    private void starFrameActivity(){
        Intent intent = new Intent(this, TCFrameActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the badge screen for a result under REQUEST_BADGE.
     */
    private void starBadgeActivity(){
        Intent intent = new Intent(this, TCBadgeActivity.class);
        startActivityForResult(intent, REQUEST_BADGE);
    }


    /**
     * Passes the current picture to the picker. A chosen default index is wrapped as "/07_" so it
     * takes the same shape as a server path that the index parser in setData reads.
     */
    private void starDefaultProfileActivity(){
        Intent intent = new Intent(this, TCProfileImageActivity.class);
        if(mDefaultImageUrl != null){
            // The slash and underscore around the index match the last-segment and prefix rules
            // used for server image paths.
            intent.putExtra("attach_file", "/" + mDefaultImageUrl + "_");
        }else if(mImageUrl != null){
            intent.putExtra("attach_file", mImageUrl);
        }


        startActivityForResult(intent, REQUEST_IMAGE_DEFAULT);
    }

    /**
     * Clearing both URLs makes the next save upload mUserBitmap as a custom image.
     */
    private void setUserImage()
    {
        mUserImageView.setImageBitmap(mUserBitmap);
        mImageUrl = null;
        mDefaultImageUrl = null;
        isUpdateImage = true;
        activateSaveButton();
    }

    /**
     * Shows an image from a URI and marks it for upload, with the same state changes as the bitmap
     * variant but without setting mUserBitmap.
     */
    private void setUserImage(Uri data)
    {
        // ImageView ignores setting the same URI twice, so it is cleared first to force a reload.
        mUserImageView.setImageURI(null);
        mUserImageView.setImageURI(data);
        mImageUrl = null;
        mDefaultImageUrl = null;
        isUpdateImage = true;
        activateSaveButton();
    }

    /**
     * Results are offered to the KakaoTalk session first, and if it consumes one nothing else
     * runs. Facebook's callback manager then sees every result, and only successful results reach
     * the picture branches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // KakaoTalk login returns here after its own login screen.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_IMAGE_CAPTURE){
                try {
                    if (mCurrentPhotoPath != null) {
                        // Photos are downscaled to a target of 100 dp converted to pixels for this
                        // screen, so the uploaded bitmap stays small.
                        float dp = 100;
                        mUserBitmap = TCImage.resize(mCurrentPhotoPath, (int) TCUtil.convertDpToPixel(dp, this));

                        setUserImage();
                    }
                }catch(Exception e){
                    TCUtil.printStatckTrack(e);
                }
                return;
            }else if(requestCode == REQUEST_IMAGE_ALBUM){
                String picturePath = "";
                try
                {
                    // A gallery content URI is resolved to a file path through the media store
                    // DATA column; when the query returns no cursor, the URI's own path is used.
                    Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    if (cursor == null)
                    {
                        picturePath = data.getData().getPath();
                    }
                    else
                    {
                        try {
                            cursor.moveToFirst();

                            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            picturePath = cursor.getString(idx);   // 경로 + 파일명
                        } finally {
                            cursor.close();
                        }
                    }
                    float dp = 100;
                    mUserBitmap = TCImage.resize(picturePath, (int)TCUtil.convertDpToPixel(dp, this));

                    setUserImage();
                } catch (Exception e)
                {
                    TCUtil.printStatckTrack(e);
                }

                return;
            }else if(requestCode == REQUEST_IMAGE_DEFAULT){
                activateSaveButton();
                isUpdateImage = true;

                // Missing extras default to 0 for both values.
                int attachResource = data.getIntExtra("attach_file", 0);
                int imageIndex = data.getIntExtra("image_list_position", 0);
                mDefaultImageUrl = String.format("%02d", imageIndex);
                mUserBitmap = BitmapFactory.decodeResource(getResources(), attachResource);
                mUserImageView.setImageBitmap(mUserBitmap);
            }
            return;
        }
    }

    /**
     * Marks the screen destroyed, drops the badge receiver and data observer, and dismisses any
     * open progress dialog before the activity is torn down.
     */
    @Override
    protected void onDestroy(){
        isDestroy = true;
        unRegisterReceiver();
        unRegisterTCObserver();

        TCUtil.dismissProgress(mLoadingProgress);

        if(mMyDrawable != null)
            mMyDrawable.getBitmap().recycle();

        super.onDestroy();

        // Removes the callback added in initSns, so KakaoTalk session changes no longer reach this
        // screen.
        Session.getCurrentSession().removeCallback(mKakaoCallback);
    }

    /**
     * With a live, unexpired token the cached profile is applied at once; otherwise a login with
     * the public_profile permission starts, and its result reaches the callback registered in
     * initSns.
     */
    public void requestFacebookProfile() {
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            // The refresh is asynchronous, so the profile applied next may still be the cached one
            // or null, and setFaceBookProfile ignores null.
            Profile.fetchProfileForCurrentAccessToken();
            setFaceBookProfile(Profile.getCurrentProfile());
        } else {
            LoginManager.getInstance().logInWithReadPermissions(
                    this, Arrays.asList("public_profile"));
        }
    }

    /**
     * Fills the name only when it is editable, and loads the Graph API picture for the profile id
     * as an SNS image so it is captured for upload.
     */
    public void setFaceBookProfile(Profile profile){
        if(profile == null)
            return;
        String userName = profile.getName();

        if(mNameEdit.isEnabled()){
            mNameEdit.setText(userName);
        }

        if(profile.getId() != null){
            // type=large asks the Graph API for the large variant of the profile picture.
            String profileImageUrl = "https://graph.facebook.com/"+profile.getId()+"/picture?type=large";
            setProfileImage(profileImageUrl, true);
            activateSaveButton();
        }
    }

    /**
     * Fills the name and picture from the KakaoTalk profile; an empty image URL leaves the picture
     * and the save button untouched.
     */
    public void requestKakaoProfile() {
        KakaoTalkService.getInstance().requestProfile(new KakaoTalkResponseCallback<KakaoTalkProfile>() {
            @Override
            public void onSuccess(KakaoTalkProfile kakaoTalkProfile) {
                // Responses that arrive after onDestroy are dropped.
                if(isDestroy)
                    return;

                String nickName = kakaoTalkProfile.getNickName();
                String profileImageUrl = kakaoTalkProfile.getProfileImageUrl();

                if(mNameEdit.isEnabled()){
                    mNameEdit.setText(nickName);
                }

                if(profileImageUrl != null && !profileImageUrl.equals("")){
                    setProfileImage(profileImageUrl, true);
                    activateSaveButton();
                }
            }
        });
    }

    /**
     * Loads an image into the profile view. With isSNS true, the loaded drawable becomes the
     * bitmap to upload and both URLs are cleared, so saving sends it as a custom image. With isSNS
     * false, only the placeholder background is cleared.
     */
    private void setProfileImage(Object image, final boolean isSNS){
        Glide.with(this).load(image).thumbnail(0.0f).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Only SNS pictures mark the image as changed; server and default pictures leave
                // the save state alone.
                if(isSNS){
                    if(resource != null){
                        isUpdateImage = true;
                        mUserBitmap = TCImage.drawableToBitmap(resource);
                        mDefaultImageUrl = null;
                        mImageUrl = null;
                    }
                }else{
                    mUserImageView.setBackgroundColor(Color.TRANSPARENT);
                }

                // Returning false lets Glide place the drawable in the view as usual.
                return false;
            }
        }).into(mUserImageView);
    }

    /**
     * Loads the "s" size variant of the frame image through SecureUtil's URL.
     */
    void setFrameImage(String frame){
        Glide.with(this).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(frame, "s"))).thumbnail(0.3f).into(mFrameImageView);
    }

    void setBadgeImage(ImageView badgeImageView, String attach){
        Glide.with(this).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(attach, "s"))).thumbnail(0.3f).placeholder(R.drawable.b_badge_bg).into(badgeImageView);
    }

    /**
     * Joins the group names in the map's iteration order, with a grey, half-size dot between them.
     * For example two entries "Sales" and "Seoul" render as "Sales ● Seoul". A null or empty map
     * hides the label.
     */
    void setGroup(Map<String, String> map){
        if(map!= null && map.size() > 0){
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int i = 0;
            for(String key : map.keySet()){
                if(i != 0){
                    // The separator is added before every name except the first, so there is none
                    // at the start or end.
                    SpannableString dotString = new SpannableString("   \u25cf   ");
                    dotString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_hint_color)), 0,dotString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dotString.setSpan(new RelativeSizeSpan(0.5f), 0,dotString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(dotString);
                }

                builder.append(map.get(key));
                i++;
            }

            mBuesoTextView.setText(builder);
            mBuesoTextView.setVisibility(View.VISIBLE);
        }else{
            mBuesoTextView.setVisibility(View.GONE);
        }
    }

    LinearLayout mSummaryLayout;
    LinearLayout mBadgeLayout;
    View mBadgeLineView;
    LinearLayout mBadgeLeftView;
    LinearLayout mBadgeCenterView;
    LinearLayout mBadgeRightView;

    TextView mRankingCntLabel;
    TextView mPointCntLabel;
    TextView mBadgeCntLabel;
    TextView mFrameCntLabel;

    TextView mBadgeLeftNameLabel;
    TextView mBadgeCenterNameLabel;
    TextView mBadgeRightNameLabel;

    ImageView mBadgeLeftImageView;
    ImageView mBadgeCenterImageView;
    ImageView mBadgeRightImageView;
    ImageView mFrameImageView;

    /**
     * Fills the gamification summary from the nested "gamification" map. Without that map nothing
     * changes; with View other than "1", both summary and badge rows are hidden.
     */
    void setGamification(Map data){
        Map map = (Map)data.get("gamification");
        if(map == null){
            return;
        }

        String isView = (String)map.get("View");
        // Only "1" shows the summary; the badge row's visibility is decided later by setBadgeData.
        if(isView != null && isView.equals("1")) {
            mSummaryLayout.setVisibility(View.VISIBLE);
        }else{
            mBadgeLayout.setVisibility(View.GONE);
            mSummaryLayout.setVisibility(View.GONE);
            return;
        }

        String frameUrl = (String)data.get("Frame_AppImg");
        setFrameImage(frameUrl);

        String rankingCnt = (String)map.get("My_Order");
        String pointCnt = (String)map.get("My_Point");
        String badgeCnt = (String)map.get("Badge_Get_Cnt");
        String frameCnt = (String)map.get("Frame_Get_Cnt");


        mRankingCntLabel.setText(TCString.getNumberFormatterDecimal(rankingCnt));
        mPointCntLabel.setText(TCString.getNumberFormatterDecimal(pointCnt));
        mBadgeCntLabel.setText(TCString.getNumberFormatterDecimal(badgeCnt));
        mFrameCntLabel.setText(TCString.getNumberFormatterDecimal(frameCnt));


        ArrayList badgeData = (ArrayList)map.get("Favorite_Badge");
        setBadgeData(badgeData);

        // Support accounts, marked "1", hide the ranking row, the study point row and the badge
        // divider.
        String is_Support = (String)data.get("is_Support");
        if(is_Support != null && is_Support.equals("1")) {
            mRankingLayout.setVisibility(View.GONE);
            mStudyPointLayout.setVisibility(View.GONE);
            mBadgeLineView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one to three favourite badges from left to right and hides the unused slots; an empty
     * or null list hides the whole badge row. A list longer than three matches no case and leaves
     * the slots unchanged.
     */
    void setBadgeData(ArrayList badgeData){
        if(badgeData != null && badgeData.size() > 0) {
            mBadgeLayout.setVisibility(View.VISIBLE);

            // Each case sets the hidden flags to match the count, for example two badges show left
            // and center and hide right.
            switch (badgeData.size()){
                case 1:
                {
                    setBadgeData((Map)badgeData.get(0), getBadgeImageView(0), getBadgeLabel(0));
                    setBadgeHidden(false, true, true);
                }break;

                case 2:
                {
                    setBadgeData((Map)badgeData.get(0), getBadgeImageView(0), getBadgeLabel(0));
                    setBadgeData((Map)badgeData.get(1), getBadgeImageView(1), getBadgeLabel(1));
                    setBadgeHidden(false, false, true);
                }break;

                case 3: {
                    for(int i = 0; i < badgeData.size(); i++){
                        setBadgeData((Map)badgeData.get(i), getBadgeImageView(i),  getBadgeLabel(i));
                    }

                    setBadgeHidden(false, false, false);
                }break;
            }
        }else{
            setBadgeHidden(true, true, true);
            mBadgeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each flag maps to GONE when true and VISIBLE when false, so the hidden slots take up no
     * space.
     */
    void setBadgeHidden(boolean isLeftHidden, boolean isCenterHidden, boolean isRightHidden){
        mBadgeLeftView.setVisibility(isLeftHidden? View.GONE:View.VISIBLE);
        mBadgeCenterView.setVisibility(isCenterHidden? View.GONE:View.VISIBLE);
        mBadgeRightView.setVisibility(isRightHidden? View.GONE:View.VISIBLE);
    }

    /**
     * Position 0, 1 and 2 map to the left, center and right image; any other position yields null,
     * which setBadgeData skips.
     */
    ImageView getBadgeImageView(int pos){
    	ImageView imageView =  null;
        switch (pos) {
            case 0: {
                imageView = mBadgeLeftImageView;
            }
            break;
            case 1: {
                imageView = mBadgeCenterImageView;
            }
            break;
            case 2: {
                imageView = mBadgeRightImageView;
            }
            break;
        }
        return imageView;
    }

    TextView getBadgeLabel(int pos){
        TextView label = null;
        switch (pos){
            case 0: {
                label = mBadgeLeftNameLabel;
            }break;
            case 1: {
                label = mBadgeCenterNameLabel;
            }break;
            case 2: {
                label = mBadgeRightNameLabel;
            }break;
        }
        return label;
    }

    /**
     * Sets one slot's image and name from a badge entry; a null view or label is skipped.
     */
    void setBadgeData(Map badgeMap, ImageView imageView, TextView nameLabel){
        String attach = (String)badgeMap.get("Badge_AppImg_On");
        String name = (String)badgeMap.get("Badge_Name");

        if(imageView != null){
            setBadgeImage(imageView, attach);
        }

        if(nameLabel != null){
            nameLabel.setText(name);
        }
    }

    /**
     * Replaces the favourite badges with the "badge" list carried by the broadcast; a missing list
     * hides the row.
     */
    BroadcastReceiver mBadgeUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList badgeData = intent.getParcelableArrayListExtra("badge");

            setBadgeData(badgeData);
        }
    };

    /**
     * Handles only "frame" updates: it loads the new frame URL when frame_is is true and clears
     * the frame image otherwise.
     */
    BroadcastReceiver mFrameUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("update_type");
            if(!"frame".equals(type)){
                return;
            }

            boolean isFrame = intent.getBooleanExtra("frame_is", false);
            if(isFrame){
                String frameImage = intent.getStringExtra("frame_url");
                setFrameImage(frameImage);
            }else{
                mFrameImageView.setImageResource(0);

            }

        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, listening for the badge broadcast
     * action only.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast.badge");
        registerReceiver(mBadgeUpdatedReceiver, filter);
    }

    private void unRegisterReceiver(){
        if(mBadgeUpdatedReceiver != null) {
            unregisterReceiver(mBadgeUpdatedReceiver);
        }
    }

    /**
     * Created once and added to TCDataManager. requestMemberEdit's notifyUserDataChange triggers
     * it, and it reloads or clears the frame from the session.
     */
    TCDataManager.TCObserver mTcObserver = null;
    public void registerTCObserver(){
        if(mTcObserver == null){
            mTcObserver = new TCDataManager.TCObserver() {
                @Override
                public void onUserDataChange() {
                    String frameImage = TCSession.getInst().getFrame();
                    if(frameImage != null) {
                        setFrameImage(frameImage);
                    }else{
                        mFrameImageView.setImageResource(0);
                    }
                }
            };
        }
        TCDataManager.getInst().addObserver(mTcObserver);
    }

    /**
     * Removes the observer and drops the reference, so a later registerTCObserver builds a new
     * one.
     */
    public void unRegisterTCObserver(){
        TCDataManager.getInst().deleteObserver(mTcObserver);
        mTcObserver = null;
    }


    /**
     * A successful KakaoTalk login fetches the profile and closes the login panel; a failure logs
     * the error and closes the panel too.
     */
    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            requestKakaoProfile();
            showKakoLoginLayout(false);
        }

        @Override
        public void onSessionOpenFailed(KakaoException e) {
            if(e != null) {
                Logger.e(e);
            }

            showKakoLoginLayout(false);
        }
    }

    /**
     * Gives every KakaoTalk talk request default handlers, silent ones or error toasts, so
     * requestKakaoProfile only has to implement onSuccess.
     */
    public abstract class KakaoTalkResponseCallback<T> extends TalkResponseCallback<T> {
        @Override
        public void onNotSignedUp() {
        }

        @Override
        public void onSessionClosed(final ErrorResult errorResult) {
        }

        @Override
        public void onNotKakaoTalkUser() {
            Toast.makeText(self, "not a KakaoTalk memberData", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(final ErrorResult errorResult) {
            Toast.makeText(self, "failure : " + errorResult, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDidStart() {
        }

        @Override
        public void onDidEnd() {
        }
    }
}
