/*
 * Shows one memo, which is held as a serializable map under keys such as "Mm_Id", "Mm_Desc",
 * "Mm_Word" and "Mm_Date", and offers edit, delete, open-in-viewer and show-all actions. On first
 * creation the map and a "type" string come from the launch intent; after recreation they come
 * from the saved Bundle. Either way setData then fills the views, and both values must be set by
 * then because setData reads mType. Editing launches TCMemoWriteActivity with request code 403,
 * and onActivityResult refreshes the description from the map it returns. Deleting calls the
 * server, broadcasts the removed map with type code 9 and closes the screen.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.opinion.TCOpinionModifyDailog;

import java.util.HashMap;
import java.util.Map;

public class TCMemoDetailActivity extends TCStudyCheckActivity {
    final static String TAG = "TCMemoDetailActivity";

    /**
     * Callback contract carrying the id and description of a removed memo; it is only stored
     * through setOnMemoDeleteListener.
     */
    public interface OnMemoDeleteListener{
        void onMemoDelete(String memoId, String desc);
    }

    private TextView mMemoSelectedText, mMemoDescText, mMemoDateText;
    private Button mModifyButton, mViewerStartButton,mAllMemoShowButton;
    private String mType;
    /**
     * Memo record that every action reads; setData and onActivityResult replace it, and updateMemo
     * changes it in place.
     */
    private Map mMemoMap;
    private String mSelectWord, mDescWord;
    OnMemoDeleteListener mOnMemoListener = null;
    private TCProgressDialog mLoadingProgress;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_memo);

        initUi();
        initActionBar();

        // A non-null Bundle means the activity is being recreated, so the memo comes from saved
        // state instead of the intent; onRestoreInstance must run before setData, which
        // dereferences both mMemoMap and mType.
        if (arg0 != null) {
            onRestoreInstance(arg0);
            setData(mMemoMap);
        } else {
            ininIntent();
        }
    }

    @Override
    public void onRestoreInstance(Bundle arg0) {
        super.onRestoreInstance(arg0);
        TCSession.getInst().onRestoreInstanceState(this, arg0);

        // Keys match those written in onSaveInstanceState, and the intent uses the same keys, so
        // both sources give setData the same input.
        mMemoMap = (Map) arg0.getSerializable("Mm_Id");
        mType = arg0.getString("type");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);

        // The cast selects the Serializable overload and requires the held map to be a HashMap,
        // otherwise a ClassCastException is thrown while saving state.
        outState.putSerializable("Mm_Id", (HashMap) mMemoMap);
        outState.putString("type", mType);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
    }

    private void ininIntent() {
        super.initIntent();
        Intent intent = getIntent();
        mMemoMap = (Map) intent.getSerializableExtra("Mm_Id");
        mType = intent.getStringExtra("type");
        setData(mMemoMap);
    }

    private void initUi() {
        mMemoSelectedText = (TextView) findViewById(R.id.memo_selected_text);
        mMemoDescText = (TextView) findViewById(R.id.memo_desc_text);
        mMemoDateText = (TextView) findViewById(R.id.memo_date);
        mProgressBar = (ProgressBar)findViewById(R.id.memo_progress);
        mModifyButton = (Button) findViewById(R.id.modify_button);
        mAllMemoShowButton = (Button) findViewById(R.id.all_button);
        mViewerStartButton = (Button) findViewById(R.id.right_button);

        mModifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemoEditDailog();
            }
        });

        mViewerStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startViewer();
            }
        });

        mAllMemoShowButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TCMemoDetailActivity.this, TCStoreActivity.class);
                // The list screen is started in a new task with store_type "Memo" as its only
                // extra; this screen stays open.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("store_type", "Memo");
                startActivity(intent);
            }
        });
    }

    /**
     * Applies the new description only when the held memo id ends with the given id, so for held
     * id "M12" both "M12" and "12" match; the text view and the map are updated together so later
     * saves and broadcasts carry the new text.
     */
    public void updateMemo(String id, String desc){
        String mmId = (String)mMemoMap.get("Mm_Id");
        if(mmId.endsWith(id)){
            mMemoDescText.setText(desc);
            mMemoMap.put("Mm_Desc", desc);
        }
    }

    public void setData(Map data) {
        mMemoSelectedText.setText("");
        mMemoDescText.setText("");
        mMemoDateText.setText("");
        // The views are cleared and the spinner shown, then filled and the spinner hidden, all
        // within this one call on the UI thread.
        mProgressBar.setVisibility(View.VISIBLE);

        mMemoMap = data;
        mDescWord = (String) mMemoMap.get("Mm_Desc");
        mSelectWord = (String) mMemoMap.get("Mm_Word");

        mMemoSelectedText.setText(mSelectWord);
        mMemoDescText.setText(mDescWord);
        // The stored date string is formatted through TCTime before display.
        mMemoDateText.setText(TCTime.convertDate(this, (String) mMemoMap.get("Mm_Date"), true));
        mProgressBar.setVisibility(View.GONE);

        // mType must be non-null here or equals throws; "viewer" reveals modify and show-all, and
        // any other value reveals the viewer start button. Buttons are only made visible, never
        // hidden, by this method.
        if (mType.equals("viewer")) {
            mModifyButton.setVisibility(View.VISIBLE);
            mAllMemoShowButton.setVisibility(View.VISIBLE);
        } else {
            mViewerStartButton.setVisibility(View.VISIBLE);
        }
    }

    public void setOnMemoDeleteListener(OnMemoDeleteListener l) {
        mOnMemoListener = l;
    }
    
    private void initActionBar(){
        ((TextView)findViewById(R.id.title_bar_text)).setText(getResources().getString(R.string.tc_memo));
        ((TextView)findViewById(R.id.left_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The dialog's modify choice opens the edit screen; its delete choice shows a waiting dialog
     * and sends memoDelete with the held memo id.
     */
    private void showMemoEditDailog(){
        TCOpinionModifyDailog mOpinionModifyDailog = new TCOpinionModifyDailog(this);
        mOpinionModifyDailog.setOnModifyListener(new TCOpinionModifyDailog.OnModifyListener() {
            @Override
            public void onModify() {
                startMemoActivity();
            }

            @Override
            public void onDelete() {
                mLoadingProgress = TCUtil.showLoadingProgress(TCMemoDetailActivity.this, getResources().getString(R.string.tc_wait));
                String mmId = (String) mMemoMap.get("Mm_Id");
                ViewerRequest.memoDelete(mmId).enqueue(TCMemoDetailActivity.this, new ApiCallbackListener<Map>() {
                    @Override
                    public void onSuccess(Map result) {
                        TCUtil.dismissProgress(mLoadingProgress);
                        // Action string shared with TCMemoWriteActivity, where 8 marks a new memo
                        // and 10 an edit; 9 marks deletion, and the whole map is sent so receivers
                        // can match the memo.
                        Intent i = new Intent("com.peldavo.touchclass.broadcast.memo'");
                        i.putExtra("tc_brodcast_type", 9);
                        i.putExtra("Mm_Id", (HashMap) mMemoMap);
                        TCMemoDetailActivity.this.sendBroadcast(i);

                        finish();
                    }
                    @Override
                    public void onFailed(String errMsg) {
                        TCUtil.dismissProgress(mLoadingProgress);
                        // On failure the progress is dismissed and the server message shown, and
                        // the screen stays open with the memo unchanged.
                        TCUtil.showAlertDialog(TCMemoDetailActivity.this, "", errMsg);
                    }
                });
            }
        });

        mOpinionModifyDailog.show();
    }
    
    private void startMemoActivity(){
        // setStudyEndPrevent(true) is called before each navigation to another study screen in
        // this class.
        setStudyEndPrevent(true);
        Intent intent = new Intent(TCMemoDetailActivity.this, TCMemoWriteActivity.class);
        intent.putExtra("memo_type", "memo_edit");
        intent.putExtra("Mm_Id", (HashMap)mMemoMap);

        // The inherited study data is forwarded only when present.
        if(mStudyMap != null){
            intent.putExtra("study_data", mStudyMap);
        }
        // 403 must match the request code checked in onActivityResult.
        startActivityForResult(intent, 403);
    }

    /**
     * Copies the memo's location fields into string extras; a key absent from the map yields a
     * null extra.
     */
    private void startViewer() {
        setStudyEndPrevent(true);
        Intent intent = new Intent(getApplicationContext(), TCViewerActivity.class);
        intent.putExtra("Cc_Order", (String) mMemoMap.get("Cc_Order"));
        intent.putExtra("Pg_Order", (String) mMemoMap.get("Pg_Order"));
        intent.putExtra("Cc_Id", (String) mMemoMap.get("Cc_Id"));
        intent.putExtra("Pa_Id", (String) mMemoMap.get("Pa_Id"));
        intent.putExtra("Pg_Id", (String) mMemoMap.get("Pg_Id"));
        intent.putExtra("Op_Id", (String) mMemoMap.get("Op_Id"));
        intent.putExtra("CsT_Id", (String) mMemoMap.get("CsT_Id"));
        startActivity(intent);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult code :" + requestCode);
        // Only RESULT_OK for request 403 is handled, so a cancelled edit leaves the map as it was.
        // mMemoMap is replaced first, so updateMemo compares the returned id with itself, always
        // matches, and applies the returned description.
        if (resultCode == RESULT_OK) {
            // result of the memo edit screen
            if (requestCode == 403) {
                mMemoMap = (Map)data.getSerializableExtra("Mm_Id");
                updateMemo((String)mMemoMap.get("Mm_Id"), (String)mMemoMap.get("Mm_Desc"));
            }
        }
    }
}
