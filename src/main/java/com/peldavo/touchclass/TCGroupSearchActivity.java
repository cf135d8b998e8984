/*
 * Lets the user search for groups by keyword and act on a chosen group according to its membership
 * status. The screen starts with a group list handed over by the launching intent or restored from
 * saved state, and each search replaces the adapter's rows with the server's "items". Picking a
 * group with status "1" stores its Cp_Id in the shared session and opens the course screen, and
 * status "4" does nothing. Any other status opens a status-change screen for a result. When that
 * screen returns OK, the result is passed back to this activity's caller and the activity closes.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.touchclass.adapter.GroupSearchAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.GroupRequest;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TCGroupSearchActivity extends TCBaseActivity implements View.OnClickListener {
    //Group Edit Search
    private	EditText            mGroupSearchEditText;
    private	ImageView           mSearchCleanImageView;
    private	ImageView           mSearchImageView;
    private	ProgressBar         mGroupSearchProgress;
    private TextView            mGroupSearchEmptyView;

    //Group List
    private ListView            mGroupSearchListView;
    private TextView            mGroupCountTextView;
    private TextView            mGroupCountDescTextView;
    private GroupSearchAdapter mGroupSearchListAdapter;
    /**
     * Holds the initial group list only; search results go straight into the adapter through
     * setData, so this field and the saved state keep the starting list.
     */
    private ArrayList<Map>      mMyGroupList;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_search);

        // On recreation the session and group list come back from the bundle. On a fresh start the
        // group list is read from the launching intent.
        if(savedInstanceState != null) {
            // Shares the restore step with onRestoreInstanceState, so the session and list are
            // back before the layout builds the adapter from mMyGroupList.
            onRestoreInstance(savedInstanceState);
        } else {
            initIntent();
        }

        initGroupSearchLayout();

        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCGroupSearchActivity");

    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);
        // Saved beside the session so that onRestoreInstance can rebuild both on recreation.
        outState.putSerializable("groupList", mMyGroupList);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreInstance(savedInstanceState);
    }

    public void onRestoreInstance(Bundle savedInstanceState) {
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
        mMyGroupList = (ArrayList)savedInstanceState.getSerializable("groupList");
    }

    private void initIntent() {
        Intent intent = getIntent();
        // The unchecked cast assumes the caller put an ArrayList under "groupList"; a missing
        // extra leaves the list null, and the empty view is then shown.
        mMyGroupList = (ArrayList<Map>)intent.getSerializableExtra("groupList");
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

    private void initGroupSearchLayout() {
        mSearchCleanImageView = (ImageView) findViewById(R.id.search_clean_button);
        mSearchImageView = (ImageView) findViewById(R.id.search_button);
        mGroupSearchEditText = (EditText) findViewById(R.id.search_edit);
        mGroupSearchListView = (ListView) findViewById(R.id.group_search_list);

        mGroupSearchProgress = (ProgressBar) findViewById(R.id.group_search_progress);
        mGroupSearchEmptyView = (TextView) findViewById(R.id.search_empty_text);

        mGroupCountTextView = (TextView) findViewById(R.id.search_count);
        mGroupCountDescTextView = (TextView) findViewById(R.id.search_count_desc);

        // The adapter is built before the listeners that call its setData and select callback.
        mGroupSearchListAdapter = new GroupSearchAdapter(this, mMyGroupList);
        mGroupSearchListView.setAdapter(mGroupSearchListAdapter);

        mGroupSearchListAdapter.setOnGroupSelectListener(new GroupSearchAdapter.OnGroupSelectListener() {
            @Override
            public void onSelectGroup(Map itemData) {
                if (itemData == null) return;

                String memberStatus = (String)itemData.get("Mb_Status");
                // A missing status counts as "0", so such a group goes to the status-change
                // branch.
                if(memberStatus == null)
                    memberStatus = "0";

                // Worked cases: "1" opens the course, "4" is ignored, and "0", "2" or a missing
                // status open TCGroupStatusChangeActivity with request code 600.
                if(memberStatus.equals("1")) {
                    // 진입 합니다.
                    // 코스로 이동 합니다.
                    String cpId = (String)itemData.get("Cp_Id");
                    // The session must hold the Cp_Id before TCCourseActivity starts, since the id
                    // is passed through the session and not as an extra.
                    TCSession.getInst().setCpId(cpId);
                    Intent intent = new Intent(TCGroupSearchActivity.this, TCCourseActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // CLEAR_TOP removes any activities above an existing TCCourseActivity in the
                    // task, so the course screen comes to the front.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else if(memberStatus.equals("4")){
                    // 상태 4 는 아무 처리도 하지 않는다.
                } else {
                    // 상태를 물어 본다.
                    Intent intent = new Intent(TCGroupSearchActivity.this, TCGroupStatusChangeActivity.class);
                    // The row is passed as a HashMap, a Serializable type that putExtra accepts.
                    HashMap hashData = TCUtil.convertStringMapToHashMap(itemData);
                    intent.putExtra("groupData", hashData);
                    intent.putExtra("status", memberStatus);
                    // The 600 request code must match the case in onActivityResult, or the
                    // returned result is dropped.
                    startActivityForResult(intent,  600);
                }
            }
        });

        mGroupSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = mGroupSearchEditText.getText().toString();
                    // An empty query shows the hint dialog instead of sending a request, and the
                    // search key is still consumed by returning true.
                    if (search != null && search.length() > 0) {
                        requestSearchGroup(mGroupSearchEditText.getText().toString());
                    } else {
                        TCUtil.showAlertDialog(TCGroupSearchActivity.this, "", getResources().getString(R.string.tc_search_hint));
                    }
                    return true;
                }
                return false;
            }
        });

        mGroupSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The search and clear icons are kept in step with whether the box has text after
                // every edit.
                setButtonAni();
            }
        });

        mSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This handler does not check for empty text itself; it relies on the search icon
                // starting disabled.
                requestSearchGroup(mGroupSearchEditText.getText().toString());
            }
        });

        mSearchCleanImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGroupSearchEditText.setText("");
            }
        });

        setOnClickListener(R.id.left_button);
        // View.setAlpha exists only from Honeycomb on, so older devices hide the icon instead of
        // dimming it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mSearchImageView.setVisibility(View.GONE);
        } else {
            mSearchImageView.setAlpha(0.3f);
        }
        mSearchImageView.setEnabled(false);

        // The empty message shows when the starting list is null or has zero entries.
        mGroupSearchEmptyView.setVisibility((mMyGroupList != null && mMyGroupList.size() > 0) ? View.GONE : View.VISIBLE);
    }

    private void setButtonAni(){
        if (mGroupSearchEditText.getEditableText().toString().length() > 0) {
            // The isEnabled checks make the animations run only when the icon's state has to
            // change, not on every keystroke.
            if (!mSearchImageView.isEnabled()) {
                TCAnimation.viewEnableAni(this, mSearchImageView, true);
                TCAnimation.showHideView(mSearchCleanImageView, View.VISIBLE);
                mSearchCleanImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSearchImageView.isEnabled()) {
                TCAnimation.viewEnableAni(this, mSearchImageView, false);
                TCAnimation.showHideView(mSearchCleanImageView, View.GONE);
                mSearchCleanImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void requestSearchGroup(String groupKeyWord){
        // The spinner is shown first and is hidden on success, on failure or at once when offline;
        // the offline case shows no message.
        mGroupSearchProgress.setVisibility(View.VISIBLE);

        if (TCUtil.isConnectedNetwork(this)) {
            GroupRequest.groupSearch(groupKeyWord)
                    .enqueue(this,new ApiCallbackListener<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> result) {
                            // The count labels stay hidden until the first successful search.
                            mGroupCountTextView.setVisibility(View.VISIBLE);
                            mGroupCountDescTextView.setVisibility(View.VISIBLE);
                            mGroupSearchProgress.setVisibility(View.GONE);
                            mGroupSearchListView.setVisibility(View.VISIBLE);

                            // A missing or empty "items" entry takes the empty branch: the count
                            // reads "0", the adapter is cleared with null and a dialog reports no
                            // results.
                            ArrayList items = (ArrayList)result.get("items");
                            if(items != null && items.size() > 0) {
                                mGroupSearchListAdapter.setData(items);
                                mGroupSearchEmptyView.setVisibility(View.GONE);
                                // The count is the row total as text, so three items give "3".
                                mGroupCountTextView.setText(items.size() + "");

                            } else {
                                mGroupSearchEmptyView.setVisibility(View.VISIBLE);
                                mGroupSearchEmptyView.setText(getResources().getString(R.string.tc_empty_search_result));
                                mGroupCountTextView.setText("0");
                                mGroupSearchListAdapter.setData(null);
                                TCUtil.showAlertDialog(TCGroupSearchActivity.this, "", getResources().getString(R.string.tc_empty_search_result));
                            }
                        }
                        @Override
                        public void onFailed(String errMsg) {
                            mGroupSearchProgress.setVisibility(View.GONE);
                            // On failure the list is hidden and the empty view shown, with the
                            // server's message in a dialog.
                            mGroupSearchListView.setVisibility(View.INVISIBLE);
                            mGroupSearchEmptyView.setVisibility(View.VISIBLE);
                            mGroupSearchEmptyView.setVisibility(View.VISIBLE);
                            TCUtil.showAlertDialog(TCGroupSearchActivity.this, "", errMsg);
                        }
                    });

        } else {
            mGroupSearchProgress.setVisibility(View.GONE);
        }
    }

    private void setOnClickListener(int id) {
        View v = findViewById(id);
        // The activity itself handles these clicks through onClick.
        v.setOnClickListener(this);
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result other than OK, or an unknown request code, is ignored and the search screen
        // stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 600:
                    // result from my group status change
                    setResult(RESULT_OK, data);
                    finish();
                    return;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The left header button closes the search screen without setting a result.
            case R.id.left_button:
                finish();
                break;
        }
    }

}
