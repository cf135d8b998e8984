/*
 * Shows the user's groups as a grid of square cells with circular logos inside a pull-to-refresh
 * layout, and drives the choice of the active group. requestGroupList loads the list into
 * mGroupList, which the adapter reads directly. If an entry is both home and active, it loads that
 * group's settings through initGroupSetting; otherwise it locks the menu and opens the selector. A
 * tap on a cell first fetches member data to learn that group's status, then loads settings
 * through requestGroupSetting, shows an alert, or opens a status screen. Settings and member
 * responses are copied into the shared TCSession, and results reach the host through
 * OnGroupViewListener.
 */
package com.peldavo.touchclass.view.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCGroupSearchActivity;
import com.peldavo.touchclass.TCGroupStatusChangeActivity;
import com.peldavo.touchclass.TCLoginActivity;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.GroupRequest;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hosting context must be an Activity, because the add button and the status screen cast
 * getContext() to Activity to call startActivityForResult.
 */
public class GroupView extends RelativeLayout {

    private static String TAG = "GroupView";
    private LayoutInflater inflater;
    private Button mLogoutButton;
    private ImageButton mGroupCloseButton;
    /**
     * Holds the settings response of the group last handed to onSelectGroup. It is cleared when a
     * list response has no home-and-active entry, and it is passed back through
     * onSelectGroupClose(Map) when the already selected cell is tapped again.
     */
    public Map mSelectedGroupData;
    private TextView mGroupCountTextView;
    private TCProgressDialog mLoadingProgress;
    private GridView mGroupGridView;
    private SwipeRefreshLayout mGroupRefreshLayout;
    /**
     * Each list response replaces this list as a whole. The adapter, the click handler and the
     * position helpers index into it, so a grid position equals its list index.
     */
    private ArrayList<Map> mGroupList = new ArrayList<>();
    /**
     * A cpId whose entry should become home when the next list response arrives. initGroupSetting
     * clears it only when a listener is set.
     */
    private String mSelectCpId;
    /**
     * Set in init to 30dp converted to pixels. updateGroupUiPosition subtracts it from half the
     * cell width when it sizes the logo.
     */
    private int mGroupImageMargin;
    /**
     * Caches one grid cell's child views and is stored as the cell's tag, so recycled cells skip
     * findViewById. Its helpers restyle the cell from one group entry.
     */
    public class ViewHolder {
        public ImageView groupImageView;
        public TextView groupTitle;
        public TextView groupStatus;
        public ImageView groupSeletedImage;
        public ImageView groupNewImage;
        public ProgressBar groupProgress;

        // Places the selection and "new" badges at the 45-degree point of the circular logo
        private void updateGroupUiPosition(int groupWidth){
            // Worked example: with groupWidth 1000 and a margin of 90px, imageSize is (500 - 90) /
            // 2 = 205 and sizeData is (int)(205 / 1.414) = 144. The selection badge's margin then
            // becomes 144 + 205 - 8 = 341.
            int imageSize = ((groupWidth / 2) - mGroupImageMargin) / 2;
            int sizeData = (int) ((double)imageSize / Math.sqrt(2));
            RelativeLayout.LayoutParams lpSeleted = (RelativeLayout.LayoutParams)groupSeletedImage.getLayoutParams();
            RelativeLayout.LayoutParams lpNew = (RelativeLayout.LayoutParams)groupNewImage.getLayoutParams();
            sizeData += imageSize;
            sizeData -= 8;
            lpSeleted.setMargins(sizeData,sizeData,0,0);
            groupSeletedImage.setLayoutParams(lpSeleted);
            // The "new" badge uses the opposite diagonal point. With imageSize 205 this gives 205
            // - 144 - 10 = 51 for both the left and top margins.
            sizeData = imageSize;
            sizeData -= (int)(imageSize / Math.sqrt(2));
            sizeData -= 10;
            lpNew.setMargins(sizeData, sizeData, 0, 0);
            groupNewImage.setLayoutParams(lpNew);
        }

        /**
         * The selected state drives the badge's visibility and the logo ring colour. The badge's
         * isSelected flag is what the grid click handler reads to decide whether a tap selects or
         * closes.
         */
        private void updateGroupSelected(boolean isSelected)
        {
            groupSeletedImage.setSelected(isSelected);
            groupSeletedImage.setVisibility(isSelected?View.VISIBLE:View.GONE);
            if (isSelected) {
                groupImageView.setBackgroundResource(R.drawable.circle_shape_blue);
            } else {
                groupImageView.setBackgroundResource(R.drawable.circle_shape_white);
            }
        }

        /**
         * The badge is visible only when Mb_Date is present and TCTime.isNew accepts it. A null
         * date leaves it hidden.
         */
        private void updateNewImage(String mbData){
            int newImageShow = View.GONE;

            if(mbData != null) {
                if (TCTime.isNew(mbData)) {
                    newImageShow = View.VISIBLE;
                }
            }

            groupNewImage.setVisibility(newImageShow);
        }

        /**
         * Maps the Mb_Status code to a label. "1" hides the label, "4" uses the gray background,
         * and any code not listed leaves an empty orange label visible.
         */
        private void updateGroupStatus(String data) {
            int viewType =  View.VISIBLE;
            int background = R.drawable.round_group_status_shape_orange;
            String status = "";
            Boolean bEnable = false;

            if ("1".equals(data)) {
                bEnable = true;
            } else if ("2".equals(data)) {
                status = getResources().getString(R.string.tc_wait_accept_invitation);
            } else if ("3".equals(data) || data.equals("8")) {
                status = getResources().getString(R.string.tc_wait_approval);
            } else if ("4".equals(data)) {
                status = getResources().getString(R.string.tc_temporary_pause);
                background = R.drawable.round_group_status_shape_gray;
            } else if ("5".equals(data)) {
                status = getResources().getString(R.string.tc_reject_invitaion);
            } else if ("6".equals(data)) {
                status = getResources().getString(R.string.tc_wait_agree);
            } else if ("7".equals(data)) {
                status = getResources().getString(R.string.tc_reject_signup);
            } else if ("9".equals(data)) {
                status = getResources().getString(R.string.tc_wait_withdraw);
            }
            groupStatus.setBackgroundResource(background);
            // The visibility is set on every call, so a recycled cell that showed a label for an
            // earlier group is hidden again for an active one.
            groupStatus.setVisibility(bEnable?View.GONE:viewType);
            groupStatus.setText(status);
        }
    }

    /**
     * This field initializer runs after the superclass constructor and before init(), so
     * getContext() is already available here. getItem and getCount are overridden to read
     * mGroupList, so the adapter's own backing list stays empty, and notifyDataSetChanged is
     * enough after the field is reassigned.
     */
    final ArrayAdapter<Map> mGroupAdapter = new ArrayAdapter<Map>(getContext(), R.layout.group_item) {
        @Override
        public Map getItem(int position) {
            return mGroupList.get(position);
        }

        @Override
        public int getCount() {
            // Returns zero when the list is null, so the grid can lay out before any response
            // arrives.
            if (mGroupList == null) return 0;
            return mGroupList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is fetched lazily the first time getView runs and then reused for later
            // cells.
            if(inflater == null)
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder;

            if (convertView == null) {
                // Cell size comes from the grid's current width minus its padding and a fixed
                // 40px. For example, a 1080px grid with no padding gives groupWidth 1040 and
                // 520x520 cells. The grid must already be measured, otherwise the width is zero.
                int groupWidth = mGroupGridView.getWidth()-mGroupGridView.getPaddingLeft()-mGroupGridView.getPaddingRight()-40;
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.group_item , null);
                // Square layout params of half the usable width give two cells per row at this
                // size. Badge positions are computed only here, so recycled cells keep the
                // geometry of the width they were created with.
                convertView.setLayoutParams(new AbsListView.LayoutParams(groupWidth/2, groupWidth/2));
                holder.groupSeletedImage = (ImageView)convertView.findViewById(R.id.course_mode_button);
                holder.groupNewImage = (ImageView)convertView.findViewById(R.id.course_new_image);
                holder.groupProgress = (ProgressBar)convertView.findViewById(R.id.progress_bar);
                holder.groupImageView = (ImageView)convertView.findViewById(R.id.group_image);
                holder.groupTitle = (TextView)convertView.findViewById(R.id.group_name);
                holder.groupStatus = (TextView)convertView.findViewById(R.id.status_name);
                // The badges are positioned once per inflated cell, not on every bind.
                holder.updateGroupUiPosition(groupWidth);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map map = getItem(position);

            String cpId = (String) map.get("Cp_Id");
            String title = (String) map.get("Cp_Name");
            String logo_path = (String) map.get("Cp_SiteLogo");

            if(title != null) {
                holder.groupTitle.setText(title);
            } else {
                holder.groupTitle.setText("");
            }

            // A logo path of two characters or fewer is treated as missing, and the cell falls
            // back to the no-logo icon.
            if(logo_path != null && logo_path.length() > 2){
                holder.groupProgress.setVisibility(View.VISIBLE);
                final ViewHolder capturedHolder = holder;
                // The ready callback returns false, so Glide still sets the image itself. On
                // failure the listener sets the fallback logo and returns true to keep it.
                Glide.with(getContext()).load(SecureUtil.getUrl(logo_path)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        capturedHolder.groupProgress.setVisibility(View.GONE);
                        capturedHolder.groupImageView.setImageResource(R.drawable.icon_nologo);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        capturedHolder.groupProgress.setVisibility(View.GONE);
                        if(resource == null){
                            capturedHolder.groupImageView.setImageResource(R.drawable.icon_nologo);
                        }
                        return false;
                    }
                }).into(holder.groupImageView);

            } else {
                // Clearing the recycled view cancels any Glide load still pending from the cell's
                // previous group, so a late image cannot overwrite the fallback icon.
                Glide.with(getContext()).clear(holder.groupImageView);
                holder.groupProgress.setVisibility(View.GONE);
                holder.groupImageView.setImageResource(R.drawable.icon_nologo);
            }

            String mbHome = (String) map.get("Mb_Home");
            String status = (String) map.get("Mb_Status");

            // A cell counts as selected only when the entry is both home (Mb_Home "1") and active
            // (Mb_Status "1").
            Boolean isSelected = false;
            if (mbHome.equals("1") && status.equals("1")) {
                isSelected = true;
            }
            holder.updateGroupSelected(isSelected);
            holder.updateGroupStatus(status);
            holder.updateNewImage((String) map.get("Mb_Date"));

            // The badge is tagged with its adapter position each time the cell is bound.
            holder.groupSeletedImage.setTag(position);
            return convertView;
        }
    };

    /**
     * Optional host callback. Most call sites check it for null, and several state changes, such
     * as storing mSelectedGroupData, happen only when it is set.
     */
    OnGroupViewListener mOnGroupViewListener = null;

    public GroupView(Context context) {
        super(context);
        init();
    }

    public GroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the grid layout into this view, then wires the refresh, logout, close and add
     * controls before attaching the adapter in initGrid. Every constructor calls it.
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.group_gridview, this, true);

        mGroupImageMargin = (int)TCUtil.convertDpToPixel(30,getContext());

        mGroupCountTextView = findViewById(R.id.group_count);
        mGroupGridView = findViewById(R.id.group_view);
        mGroupRefreshLayout = findViewById(R.id.group_refresh_layout);
        mGroupRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
        mGroupRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A swipe reloads with no target cpId and without return mode. The server's
                // Mb_Home flags are kept, and settings are reloaded only if no group is selected
                // yet.
                requestGroupList(null, false);
            }
        });

        mLogoutButton = findViewById(R.id.logout2_button);
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. Only the OK listener acts, and the cancel listener
                // just lets the dialog close.
                TCUtil.customDialog(getContext(), "",
                        getResources().getString(R.string.tc_do_logout),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TCPreferences.getInstance().setLogin(false);
                                TCSession.getInst().requestLogout();
                                Intent intent = new Intent(getContext(), TCLoginActivity.class);
                                // CLEAR_TASK together with NEW_TASK starts the login screen in a
                                // fresh task and removes the existing activity stack, so Back
                                // cannot return into the signed-out session.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(intent);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel));
            }
        });

        mGroupCloseButton = findViewById(R.id.group_close_button);
        mGroupCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnGroupViewListener != null)
                    mOnGroupViewListener.onSelectGroupClose();
            }
        });

        // Passes the current group list to the search screen, then starts it for a result with
        // request code 600, the same code the status screen uses.
        Button groupAddButton =(Button)findViewById(R.id.group_add_button);
        groupAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TCGroupSearchActivity.class);
                if(mGroupList != null){
                    intent.putExtra("groupList",mGroupList);
                }
                ((Activity)getContext()).startActivityForResult(intent, 600);
            }
        });

        initGrid();
    }

    private void initGrid() {
        mGroupGridView.setAdapter(mGroupAdapter);
        mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView selectedImageView = view.findViewById(R.id.course_mode_button);
                // The cell's badge selection state decides the action. An unselected group goes
                // through a status check and selection, while tapping the current group closes the
                // selector with the stored settings.
                if (!selectedImageView.isSelected()) {
                    requestGroupStatus(view, position, true);
                } else {
                    if (mOnGroupViewListener != null)
                        mOnGroupViewListener.onSelectGroupClose(mSelectedGroupData);
                }
            }
        });
    }

    /**
     * Restyles a cell through its tagged ViewHolder and does nothing when the view is null.
     */
    private void updateGroupSelected(View view, boolean isSelected){
        if(view == null){
            return;
        }
        ViewHolder holder = (ViewHolder)view.getTag();
        holder.updateGroupSelected(isSelected);
    }

    public void setOnGroupViewListener(OnGroupViewListener listener) {
        mOnGroupViewListener = listener;
    }

    /**
     * Stores a fixed id in mSelectCpId. The list response handler reads the field, but
     * requestGroupList replaces it with its own argument when called.
     */
    public void setFlavor() {
        mSelectCpId = "kb";
    }

    /**
     * Reloads the group list. A non-null cpId marks that group as home in the response.
     * isReturnMode forces the home group's settings to be reloaded even when a group is already
     * selected.
     */
    public void requestGroupList(final String cpId, final boolean isReturnMode) {

        mSelectCpId = cpId;
        Log.e(getClass().getName(),"mSelectCpId 0 "+mSelectCpId);

        MemberRequest.groupList().enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map response) {
                // The refresh spinner is stopped on both success and failure, so a pull-to-refresh
                // always ends.
                mGroupRefreshLayout.setRefreshing(false);

                // Replaces the whole list with the response's "items". Adapter positions then
                // refer to the new list once notifyDataSetChanged runs below.
                mGroupList = (ArrayList<Map>)response.get("items");

                // With a pending target, every entry's Mb_Home is rewritten: "1" for a matching
                // Cp_Id and "0" for the rest, which overrides the server's home flags.
                if(mSelectCpId != null){
                    int count = mGroupList.size();
                    for(int i = 0; i < count; i++){
                        Map mapData = mGroupList.get(i);
                        String cpId = (String)mapData.get("Cp_Id");
                        if(mSelectCpId.equals(cpId)){
                            mapData.put("Mb_Home","1");
                        }
                        else{
                            mapData.put("Mb_Home","0");
                        }
                    }
                }
                mGroupCountTextView.setText(String.valueOf(mGroupList.size()));
                // A single active group becomes home automatically, so a user with only one group
                // skips the selector.
                if(mGroupList.size() == 1) {
                    Map mapData = mGroupList.get(0);
                    if(((String)mapData.get("Mb_Status")).equals("1"))
                        mapData.put("Mb_Home","1");
                }
                mGroupAdapter.notifyDataSetChanged();

                // Finds the first entry that is both home and active. Finding one ends the handler
                // early, so the selector-open steps below run only when no such entry exists.
                int count = mGroupList.size();
                for (int i = 0; i < count; i++) {
                    Map<String, Object> data = mGroupList.get(i);
                    String mbHome = (String) data.get("Mb_Home");
                    String status = (String) data.get("Mb_Status");

                    if (mbHome.equals("1") && status.equals("1")) {
                        final String cpId = (String) data.get("Cp_Id");

                        // Settings are loaded in return mode or when nothing is selected yet.
                        // Otherwise the existing selection is kept and no request is sent.
                        if(isReturnMode || mSelectedGroupData == null) {
                            initGroupSetting(cpId);
                        }
                        return;
                    }
                }

                // No usable home group: the selection is cleared, logout replaces the close
                // button, and the host is told to lock its menu and show the selector.
                mSelectedGroupData = null;
                mLogoutButton.setVisibility(View.VISIBLE);
                mGroupCloseButton.setVisibility(View.GONE);
                if(mOnGroupViewListener != null) {
                    mOnGroupViewListener.onMenuLock(true);
                    mOnGroupViewListener.onSelectGroupOpen();
                }
            }

            @Override
            public void onFailed(String description) {
                mGroupRefreshLayout.setRefreshing(false);
                TCUtil.showAlertDialog(getContext(), description);
            }
        });
    }

    /**
     * Checks a tapped group's membership status before selecting it. Offline taps do nothing. The
     * result goes to updateGroupData, which chooses the next step from Mb_Status.
     */
    public void requestGroupStatus(final View view, final int pos, final Boolean isReturnMode) {
        final String cpId = (String) getGroupData(pos).get("Cp_Id");

        if (TCUtil.isConnectedNetwork(getContext())) {
            // A new loading dialog is created only if none is currently showing, so repeated taps
            // do not stack dialogs.
            if(mLoadingProgress == null || !mLoadingProgress.isShowing()) {
                mLoadingProgress = TCUtil.showLoadingProgress(getContext(), getResources().getString(R.string.tc_loading));
            }

            MemberRequest.memberData().enqueue(getContext(), new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map response) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    updateGroupData(view, response, cpId, pos, isReturnMode);
                }

                @Override
                public void onFailed(String description) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_error), description);
                }
            });
        }
    }

    /**
     * Downloads the splash image only when Cp_SplashLogo is non-empty and differs from the URL
     * saved under "splash_url". A repeated response with the same URL does nothing.
     */
    private void downloadSplash(Map<String, Object> map){
        String splash = TCPreferences.getInstance().getStringPreferences("splash_url", "");

        String url = (String) map.get("Cp_SplashLogo");
        if(url != null && !url.equals("") && !splash.equals(url)) {
            url = (String) map.get("Cp_SplashLogo");
            DownloadImage mDownloadImage = new DownloadImage();
            mDownloadImage.execute(url);
            // The URL is saved as soon as the task starts, not after the file is written, so later
            // responses with this URL skip the download whatever its outcome.
            TCPreferences.getInstance().setStringPreferences("splash_url", url);
        }
    }

    /**
     * Loads a group's settings with no grid cell involved, which is the path used after a list
     * load. It fills TCSession, loads member data, may refresh the splash image, and hands the
     * response to the host as the selected group.
     */
    public void initGroupSetting(final String cpId){
        String agent = TCUtil.getAgent(getContext());

        GroupRequest.requestGroupSet(cpId,agent).enqueue(getContext(), new ApiCallbackListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                TCSession.getInst().setCpSiteImage((String) response.get("Cp_SiteLogo"));
                TCSession.getInst().setResourceUrl((String) response.get("http_url"));
                TCSession.getInst().setCpName((String) response.get("Cp_Name"));
                TCSession.getInst().setCpId(cpId);
                requestMember();
                downloadSplash(response);
                // mSelectedGroupData is stored and the pending cpId cleared only when a listener
                // is set, so without one a later list load would try to select a group again.
                if (mOnGroupViewListener != null) {
                    mSelectedGroupData = response;
                    mOnGroupViewListener.onSelectGroup(response, true);
                    mSelectCpId = null;
                }
            }

            @Override
            public void onFailed(String description) {
                TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_error), description);
                if(mOnGroupViewListener != null)
                    mOnGroupViewListener.onSelectGroupOpen();
            }
        });
    }

    /**
     * Loads settings for the tapped position and completes the selection: the session is updated,
     * the previous cell is unhighlighted, the new one is highlighted, and the alarm count and
     * member data are refreshed.
     */
    public void requestGroupSetting(final View view, final int pos, final boolean isReturnMode) {
        final String cpId = getCpId(pos);
        String agent = TCUtil.getAgent(getContext());

        GroupRequest.requestGroupSet(cpId, agent).enqueue(getContext(), new ApiCallbackListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                downloadSplash(response);

                TCSession.getInst().setCpSiteImage((String) response.get("Cp_SiteLogo"));
                TCSession.getInst().setResourceUrl((String) response.get("http_url"));
                TCSession.getInst().setCpName((String) response.get("Cp_Name"));
                TCSession.getInst().setCpId(cpId);
                // Selection is applied before requestMember so the host gets onSelectGroup before
                // the member data callback onUpdateUserData.
                setSeletedGroup(view, response, pos, isReturnMode);
                updateAlarmCount(response);
                requestMember();
            }

            @Override
            public void onFailed(String description) {
                TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_error), description);
                if(mOnGroupViewListener != null)
                    mOnGroupViewListener.onSelectGroupOpen();
            }
        });
    }

    /**
     * Copies the member profile into TCSession. Once it succeeds, the close button replaces logout
     * because a group is active. Failures are ignored, so the buttons and session profile keep
     * their previous values.
     */
    public void requestMember(){

        MemberRequest.memberData().enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map response) {
                TCSession.getInst().setDesc((String) response.get("Mb_Desc"));
                TCSession.getInst().setName((String) response.get("Mb_Name"));
                TCSession.getInst().setMbImage((String) response.get("Mb_Img"));
                TCSession.getInst().setFrame((String) response.get("Frame_AppImg"));
                TCSession.getInst().setSupport((String) response.get("is_Support"));
                Object selBuseo = response.get("Sel_Buseo");
                // Sel_Buseo is stored only when it is a Map. Any other value, including absence,
                // resets the session's value to null.
                if (selBuseo instanceof Map) {
                    TCSession.getInst().setBuseo((Map) selBuseo);
                } else {
                    TCSession.getInst().setBuseo(null);
                }

                mLogoutButton.setVisibility(View.GONE);
                mGroupCloseButton.setVisibility(View.VISIBLE);

                if(mOnGroupViewListener != null)
                    mOnGroupViewListener.onUpdateUserData();
            }

            @Override
            public void onFailed(String description) {

            }
        });
    }

    /**
     * Forwards the alarm_cnt string to the host unchanged. It is null if the response lacks the
     * key.
     */
    private void updateAlarmCount(Map<String, Object> map){
        String count = (String)map.get("alarm_cnt");
        mOnGroupViewListener.onUpdateCount(count);
    }

    /**
     * Moves the highlight from the previous home entry to the tapped one. The previous entry is
     * cleared before the new one is set, because the scan stops at the first home entry and would
     * otherwise find and clear the new one when it comes earlier in the list.
     */
    private void setSeletedGroup(View view, Map<String, Object> map,int pos, boolean isReturnMode){
        int prevPos = getPevSelectedGroupPosition();
        if(prevPos != -1) {
            int childCount = mGroupGridView.getChildCount();
            int first = mGroupGridView.getFirstVisiblePosition();
            for(int i = 0; i < childCount; i++) {
                // Only an on-screen cell can be restyled. The child index is the list position
                // minus the first visible position, so with the first visible item at 6 and
                // prevPos 8, child 2 is updated. An off-screen cell is restyled later by getView
                // from its cleared flag.
                if (first + i == prevPos) {

                    View pView = mGroupGridView.getChildAt(i);
                    updateGroupSelected(pView, false);
                }
            }
        }

        // Marking the entry as home keeps the flag consistent when the adapter rebinds cells.
        setCpId(pos);
        updateGroupSelected(view, true);
        if(mOnGroupViewListener != null) {
            mSelectedGroupData = map;
            mOnGroupViewListener.onSelectGroup(map, isReturnMode);
        }
    }

    /**
     * Applies the fetched Mb_Status to the group with cpId, then updates that cell's label and
     * branches. "1" continues to selection, "4" only shows a pause alert, and any other code opens
     * the status change screen for a result.
     */
    private void updateGroupData(View view, Map<String, Object> map, String cpId, int pos, Boolean isReturnMode) {
        String status = (String) map.get("Mb_Status");
        Map<String, Object> newGroup = new HashMap<>();

        for (int i = 0; i < mGroupList.size(); i++) {
            Map<String, Object> group = mGroupList.get(i);

            if (cpId.equals((String) group.get("Cp_Id"))) {
                // The matching entry is copied into a new map that replaces the old one at the
                // same index, rather than changing the old map in place. If no entry matches,
                // newGroup stays empty and the list is unchanged.
                newGroup.putAll(group);
                newGroup.put("Mb_Status", status);

                mGroupList.remove(i);
                mGroupList.add(i, newGroup);

                break;
            }
        }

        // The tapped cell shows the new status at once, without waiting for an adapter rebind.
        ViewHolder holder = (ViewHolder)view.getTag();
        if(holder != null) {
            holder.updateGroupStatus(status);
        }

        if ("1".equals(status)) {
            requestGroupSetting(view, pos, isReturnMode);
        } else if("4".equals(status)){
            TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_pause));
        } else {
            // The status screen receives the updated copy of the group plus the raw status code,
            // with request code 600.
            Intent intent = new Intent(getContext(), TCGroupStatusChangeActivity.class);
            intent.putExtra("groupData", TCUtil.convertStringMapToHashMap(newGroup));
            intent.putExtra("status", status);
            ((Activity)getContext()).startActivityForResult(intent, 600);
        }
    }

    /**
     * Marks the entry at offset as home. It does not clear other entries; the caller does that
     * first.
     */
    private void setCpId(int offset) {
        Map<String, Object> map = mGroupList.get(offset);

        map.put("Mb_Home", "1");
    }

    private String getCpId(int offset) {
        Map<String, Object> map = mGroupList.get(offset);

        return (String) map.get("Cp_Id");
    }

    /**
     * Returns null when the list has not been set.
     */
    private Map getGroupData(int pos){
        if (mGroupList == null) return null;
        return mGroupList.get(pos);
    }

    /**
     * Returns the index of the first home entry, or -1 if there is none. It also resets that
     * entry's Mb_Home to "0", so calling it changes the list.
     */
    private int getPevSelectedGroupPosition() {
        int groupCount = mGroupList.size();

        for (int i = 0; i < groupCount; i++) {
            Map<String, Object> map = mGroupList.get(i);
            String select = (String) map.get("Mb_Home");
            if (select.equals("1")) {
                map.put("Mb_Home", "0");
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the live list field, so callers see later replacements only if they call this again.
     */
    public List<Map> getGroupList() {
        return mGroupList;
    }

    /**
     * Fetches the splash image off the main thread and saves it to app-private storage as
     * splash.png. The decoded bitmap is not used after saving, since onPostExecute is empty.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        @Override
        protected Bitmap doInBackground(String... src) {
            return downloadImageBitmap(src[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

        }

        /**
         * Any URL or network error is logged and leaves the bitmap null, which skips the file
         * write. The PNG quality value has no effect because PNG is lossless.
         */
        private Bitmap downloadImageBitmap(String imgUrl) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(imgUrl);
                InputStream is = url.openStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (MalformedURLException me) {
                TCUtil.printStatckTrack(me);
            } catch (IOException ie) {
                TCUtil.printStatckTrack(ie);
            }
            if (bitmap != null) {
                FileOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any earlier splash.png, so only the latest download is
                    // kept.
                    out = getContext().openFileOutput("splash.png", Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (RuntimeException re) {
                    TCUtil.printStatckTrack(re);
                } catch (IOException ie) {
                    TCUtil.printStatckTrack(ie);
                }
            }
            return bitmap;
        }
    }

    /**
     * Callbacks to the hosting screen. The menu lock and selector-open callbacks come from list
     * loads and failed setting loads. The selection, count and user-data callbacks come from
     * settings and member responses. The two close callbacks come from the close button and from
     * re-tapping the selected cell.
     */
    public interface OnGroupViewListener {
        void onMenuLock(boolean isLock);
        void onUpdateCount(String count);
        void onSelectGroup(Map mapData, boolean isReturnMode);
        void onSelectGroupClose();
        void onSelectGroupClose(Map mapData);
        void onSelectGroupOpen();
        void onUpdateUserData();
    }
}
