/*
 * Edits an existing memo or writes a new one for a word, chosen by the "memo_type" extra.
 * "memo_edit" loads the memo map and prefills the editor, while any other value reads course,
 * word-index and word extras for a new memo. setButtonAni enables or disables the submit button as
 * the text changes, and onClick sends memoEdit or memoWrite with the session's auth id. On success
 * both paths broadcast on the shared memo action (10 for an edit, 8 for a new memo) and finish; an
 * edit also returns the updated map as RESULT_OK. A receiver registered in onCreate and removed in
 * onDestroy closes the screen on the expire broadcast.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class TCMemoWriteActivity extends TCStudyCheckActivity implements View.OnClickListener{

    private BroadcastReceiver mKeyExpire = null;
    private EditText mEditText;
    private TextView mMemoText;
    private String mWord, mDesc, mType;
    private Map mMemoData;
    private Button mSubmitButton;
    private InputMethodManager imm;
    private String mMmId, mCstId, mCuId, mWordIndex;
    private TCProgressDialog mLoadingProgress;
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_memo_write);
        mEditText = (EditText)findViewById(R.id.memo_write_edit);
        mMemoText = (TextView)findViewById(R.id.memo_word);

        // Order matters: initActionBar assigns mSubmitButton, which setButtonAni uses below, and
        // initIntent writes into the two views found above.
        initActionBar();
        initIntent();
        initImm();
        registerKeyExpireReceiver();
        
        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCMemoWriteActivity");

        mEditText.addTextChangedListener(new TextWatcher(){

            @Override 
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
                // Each text change resets the study check timer, so typing counts as activity.
                TCStudyManager.getInst().resetStudyCheckTimer();
            }
            
            @Override 
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            @Override 
            public void afterTextChanged(Editable s) {
                setButtonAni();
            }
        });
        
        // The initial call matches the button to the prefilled text: an edit with text enables it,
        // and an empty new memo disables it.
        setButtonAni();
    }

    /**
     * Animates only on a change of state. Non-empty text enables the button when it is hidden or
     * disabled, and empty text disables it only if it is enabled, so repeated keystrokes do not
     * replay the animation.
     */
    private void setButtonAni(){
        if(mEditText.getEditableText().toString().length() > 0){
            if(mSubmitButton.getVisibility() == View.GONE || !mSubmitButton.isEnabled()) {
                TCAnimation.viewEnableAni(this, mSubmitButton, true);
            }
        }else{
            if(mSubmitButton.isEnabled()) {
                TCAnimation.viewEnableAni(this, mSubmitButton, false);
            }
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


    @Override
    protected void initIntent(){
        super.initIntent();
        Intent intent = getIntent();
        mType = intent.getStringExtra("memo_type");
        // In edit mode mMemoData is the map from the intent; requestEdite later writes the new
        // description into it and sends it back.
        if(mType != null && mType.equals("memo_edit")){
            mMemoData = (Map) intent.getSerializableExtra("Mm_Id");
            mMmId = (String) mMemoData.get("Mm_Id");
            mDesc = (String) mMemoData.get("Mm_Desc");
            mWord = (String) mMemoData.get("Mm_Word");
            mEditText.setText(mDesc);
        }else{
            mCstId = intent.getStringExtra("CsT_Id");
            mCuId = intent.getStringExtra("Cu_Id");
            mWordIndex = intent.getStringExtra("Mm_Idx");
            mWord = intent.getStringExtra("Mm_Word");
        }
        mMemoText.setText(mWord);
        
        // Posting defers the caret move until after the EditText has handled setText; mDesc is set
        // only in edit mode, so only a prefilled description gets the caret at its end, for
        // example position 3 for "abc".
        mEditText.post(new Runnable() {  
            @Override  
            public void run() {
                if(mDesc != null){
                    mEditText.setSelection(mEditText.getText().toString().length());
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.right_button:
            // getText().toString() yields a string, so the check rejects only empty text with the
            // input-memo alert; text made only of spaces passes the length test.
            mDesc = mEditText.getText().toString();
            if(mDesc != null && mDesc.length() > 0){
                // The progress dialog is shown before branching so both request callbacks dismiss
                // the same field.
                mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_save_loading));
                if(mType != null && mType.equals("memo_edit")){
                    requestEdite(mDesc);
                }else{
                    requestWrite(mDesc);
                }
            }else{
                TCUtil.showAlertDialog(this, getResources().getString(R.string.tc_input_memo));
            }
            break;
        }
    }

    private void requestEdite(String desc){
        // The local map gets the new description before the request so the success broadcast and
        // result carry it; on failure the map already holds the edit while the screen stays open
        // for another try.
        mMemoData.put("Mm_Desc", desc);
        Map param = new HashMap();
        param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        param.put("Mm_Id", mMmId);
        param.put("Mm_Desc", desc);
        
        ViewerRequest.memoEdit(param).enqueue(TCMemoWriteActivity.this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                hideKeyboard();
                TCUtil.dismissProgress(mLoadingProgress);
                // The same Intent serves as broadcast and activity result; the detail screen reads
                // its "Mm_Id" map in onActivityResult for request 403.
                Intent i = new Intent("com.peldavo.touchclass.broadcast.memo'");
                i.putExtra("tc_brodcast_type", 10);
                i.putExtra("Mm_Id", (HashMap)mMemoData);
                TCMemoWriteActivity.this.sendBroadcast(i);
                setResult(RESULT_OK, i);
                finish();
            }
            @Override
            public void onFailed(String errMsg) {
                TCUtil.dismissProgress(mLoadingProgress);
                TCUtil.showAlertDialog(TCMemoWriteActivity.this, errMsg);
            }
        });
    }
    
    private void requestWrite(String desc){
        Map param = new HashMap();
        param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        param.put("CsT_Id", mCstId);

        param.put("Cu_Id", mCuId);
        param.put("Mm_Idx", mWordIndex);
        param.put("Mm_Word", mWord);
        param.put("Mm_Desc", desc);
        
        ViewerRequest.memoWrite(param).enqueue(TCMemoWriteActivity.this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                hideKeyboard();
                TCUtil.dismissProgress(mLoadingProgress);
                Intent i = new Intent("com.peldavo.touchclass.broadcast.memo'");
                i.putExtra("tc_brodcast_type", 8);
                // The new memo's data comes from the server response, converted to a HashMap so it
                // can travel as a serializable extra; no result is set on this path.
                i.putExtra("Mm_Id", TCUtil.convertStringMapToHashMap(result));
                TCMemoWriteActivity.this.sendBroadcast(i);
                finish();
            }
            @Override
            public void onFailed(String errMsg) {
                TCUtil.dismissProgress(mLoadingProgress);
                TCUtil.showAlertDialog(TCMemoWriteActivity.this, errMsg);
            }
        });
    }

    /**
     * Routes the view's clicks to this activity's onClick, which acts only on the submit button's
     * id.
     */
    private void setOnClicListener(View view){
        view.setOnClickListener(this);
    }

    private void initActionBar(){
        mSubmitButton = (Button)findViewById(R.id.right_button);
        setOnClicListener(mSubmitButton);
        
        Button left = (Button)findViewById(R.id.left_button);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Back returns RESULT_CANCELED, which the detail screen's onActivityResult
                // ignores.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    private void initImm(){
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void hideKeyboard() { 
        // Hides the soft keyboard attached to the editor's window; both success paths and the back
        // button call this before finishing.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void registerKeyExpireReceiver() {
        // Any expire broadcast closes this screen without saving. RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering to this receiver.
        IntentFilter counterFilter = new IntentFilter("com.peldavo.touchclass.broadcast.expire");
        mKeyExpire = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        ContextCompat.registerReceiver(this, mKeyExpire, counterFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    
    /**
     * The null check skips unregistering when the receiver was never created.
     */
    private void unRegisterKeyExpireReceiver() {
        if (mKeyExpire != null)
            unregisterReceiver(mKeyExpire);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterKeyExpireReceiver();
    }
}
