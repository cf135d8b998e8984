/*
 * Lets the member pick a profile frame from the frames they own and save that choice to the
 * server. On creation it sets up the grid and the member photo, then fetches the frame list. Only
 * entries with Frame_isUse "1" and a non-empty Get_Date are kept, and the entry flagged
 * is_Favorite "1" becomes both the original and the current selection. Tapping a cell selects that
 * frame, tapping the member photo clears the selection, and the save button is enabled only while
 * the current selection is a different map object from the original. Saving either sets the chosen
 * frame or removes the original one, then updates the session and user data listeners before
 * finishing.
 */
package com.peldavo.touchclass;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.GamificationRequest;
import com.peldavo.touchclass.lib.SimpleTarget;
import com.peldavo.touchclass.manager.TCDataManager;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.MemberCircleImageView;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.ArrayList;
import java.util.Map;

public class TCFrameActivity extends TCBaseFragmentActivity {
    ImageView mSelectedFrameImageView;
    private RecyclerView mRecyclerView;
    Button mSaveButton;
    MemberCircleImageView mUserImageView;
    /**
     * Frame currently chosen in the grid; null means no frame, shown as a transparent overlay over
     * the member photo.
     */
    Map mSelectDic;
    /**
     * Frame flagged as favorite when the list loaded, or null if none was; compared by reference
     * with mSelectDic to decide whether there is anything to save.
     */
    Map mOriginDic;
    /**
     * Filled only by requestFrame and read by the adapter by position, so grid positions match
     * indexes in this list.
     */
    ArrayList<Map<String, Object>> mFrameList = new ArrayList<Map<String, Object>>();
    private TCProgressDialog mProgressDilog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // initFrame must run before requestFrame, because the request callback notifies the
        // adapter that initFrame installs.
        initFrame();
        requestFrame();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initFrame() {
        mUserImageView = (MemberCircleImageView) findViewById(R.id.user_image);
        mSelectedFrameImageView = (ImageView) findViewById(R.id.frame_image);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        int width = getResources().getDisplayMetrics().widthPixels;
        int maxSize = getResources().getDimensionPixelSize(R.dimen.fame_max_size);
        // As many cells as fit across the screen, with at least two, e.g. width 1080 and max size
        // 360 give 3, while width 600 gives 1 and is raised to 2.
        int spanCount = width / maxSize;
        if (spanCount < 2) spanCount = 2;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(new FrameAdapter());

        String mbImage = TCSession.getInst().getMbImage();
        String url = SecureUtil.getUrl(TCImage.getResizeImageUrl(mbImage, "s"));
        // Glide first shows a 30% size thumbnail of the small "s" image, then the full request.
        Glide.with(this).load(url).thumbnail(0.3f).into(mUserImageView);

        mSaveButton = (Button) findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A current selection is saved as in use; with no selection but an original
                // favorite, the original frame is sent with false to drop it.
                if (mSelectDic != null) {
                    requestState((String) mSelectDic.get("Frame_ID"), true);
                } else if (mOriginDic != null) {
                    requestState((String) mOriginDic.get("Frame_ID"), false);
                }
            }
        });

        mUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the selection re-evaluates the save button, removes the overlay and
                // rebinds every cell so no check mark remains.
                mSelectDic = null;
                setSaveBtnEnable();
                mSelectedFrameImageView.setImageResource(android.R.color.transparent);
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Loads the small resized frame image into a custom target and sets the drawable on the
     * overlay view itself.
     */
    void setSelectedFrame(String imageUrl) {
        String url = SecureUtil.getUrl(TCImage.getResizeImageUrl(imageUrl, "s"));
        Glide.with(this).load(url).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                mSelectedFrameImageView.setImageDrawable(resource);
            }
        });
    }

    void setSelectFrame(){
        // Every favorite entry overwrites both fields, so if several are flagged the last one
        // wins; if none is, both stay null.
        for (int i = 0; i < mFrameList.size(); i++) {

            Map<String, Object> map = mFrameList.get(i);
            String type = (String) map.get("is_Favorite");
            if (type != null && type.equals("1")) {
                mSelectDic = map;
                mOriginDic = map;
                setSelectedFrame((String) mSelectDic.get("Frame_AppImg"));
            }

        }
    }

    void requestFrame() {
        showStatus(TCDefine.ViewStatus.LOADING);
        GamificationRequest.frameList().enqueue(this, new ApiCallbackListener<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                // Keeps only frames that are in use and have a non-empty acquisition date; others
                // never reach the grid.
                if (data != null)
                    for (int i = 0; i < data.size(); i++) {

                        Map<String, Object> map = data.get(i);
                        String isUse = (String) map.get("Frame_isUse");
                        String date = (String) map.get("Get_Date");
                        if (isUse != null && isUse.equals("1") && date != null && date.length() > 0) {
                            mFrameList.add(map);
                        }
                    }

                if (mFrameList.size() > 0) {
                    hideStatus();
                    // The selection is set before the notify, so bindView already sees mSelectDic
                    // when it draws the check marks.
                    setSelectFrame();
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    showStatus(TCDefine.ViewStatus.EMPTY, getString(R.string.tc_frame_empty));
                }
            }

            @Override
            public void onFailed(@Nullable String message) {
                showStatus(TCDefine.ViewStatus.ERROR, getString(R.string.tc_retry_load));
            }
        });
    }

    /**
     * isUse true makes frameId the member's frame and false drops it; the flag also chooses the
     * messages shown.
     */
    void requestState(String frameId, boolean isUse){
        // The progress dialog is created for each save and cleared when the request ends.
        if(mProgressDilog==null){
            mProgressDilog = TCUtil.showLoadingProgress(this, getString(R.string.tc_save_loading));
        }
        GamificationRequest.frameState(frameId,isUse).enqueue(this, new ApiCallbackListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                TCUtil.dismissProgress(mProgressDilog);
                mProgressDilog = null;
                // The activity finishes only after the member dismisses the alert, and the session
                // update and user data notification happen at that point.
                TCUtil.showAlertDialog(TCFrameActivity.this,
                        getString(R.string.tc_frame_title),
                        getString(isUse ? R.string.tc_set_frame : R.string.tc_del_frame))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        TCFrameActivity.this.sendFrameUpdateBroadcast();
                        finish();
                    }
                });

                // Stores the image returned by the server now; sendFrameUpdateBroadcast sets the
                // session frame again from mSelectDic when the alert is dismissed.
                TCSession.getInst().setFrame((String) data.get("Frame_AppImg"));
            }

            @Override
            public void onFailed(@Nullable String message) {
                TCUtil.dismissProgress(mProgressDilog);
                mProgressDilog = null;
                TCUtil.showAlertDialog(TCFrameActivity.this,
                        getString(isUse?R.string.tc_set_frame_error:R.string.tc_del_frame));
            }
        });
    }

    void setSaveBtnEnable(){
        // Compares map identity, not content. Selecting the favorite cell again restores the same
        // object and disables saving. Clearing a loaded favorite (null versus a map) enables it.
        if(mSelectDic!=mOriginDic){
            mSaveButton.setEnabled(true);
        }else{
            mSaveButton.setEnabled(false);
        }
    }

    private void sendFrameUpdateBroadcast() {
        // A null selection clears the session frame before user data listeners are told of the
        // change.
        if(mSelectDic!=null) {
            TCSession.getInst().setFrame((String) mSelectDic.get("Frame_AppImg"));
        }else {
            TCSession.getInst().setFrame(null);
        }
        TCDataManager.getInst().notifyUserDataChange();
    }

    class FrameAdapter extends RecyclerView.Adapter<FrameHolder> {
        @NonNull
        @Override
        public FrameHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final FrameHolder viewHolder = new FrameHolder(LayoutInflater.from(TCFrameActivity.this).inflate(R.layout.frame_list_item, parent, false));
            // The listener is set once per holder and reads the adapter position at click time,
            // because the holder is rebound to other rows as the grid scrolls.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = viewHolder.getAdapterPosition();
                    // NO_POSITION occurs while the row is being removed or laid out; the click is
                    // then ignored.
                    if (position == RecyclerView.NO_POSITION) return;

                    Map<String, Object> map = mFrameList.get(position);
                    String isUse = (String) map.get("Frame_isUse");

                    // Frames whose Frame_isUse is not "1" only show an alert and leave the
                    // selection and save button unchanged.
                    if (!isUse.equals("1")) {
                        TCUtil.showAlertDialog(TCFrameActivity.this, TCFrameActivity.this.getString(R.string.tc_not_use_frame));
                    } else {
                        mSelectDic = map;
                        setSelectedFrame((String)mSelectDic.get("Frame_AppImg"));
                        // A full refresh is needed so the previously checked cell loses its check
                        // mark, not only the tapped one.
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        setSaveBtnEnable();
                    }
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull FrameHolder holder, int position) {
            Map<String, Object> map = mFrameList.get(position);
            holder.bindView(map);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the list is null, so the grid shows no cells.
            return mFrameList != null ?  mFrameList.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {

            return super.getItemViewType(position);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
        }
    }

    class FrameHolder extends RecyclerView.ViewHolder  {
        ImageView frameImage;
        TextView frameDate,frameNameLabel, frameDescLabel;
        ImageView checkImageView;

        public FrameHolder(@NonNull View view) {
            super(view);
            frameImage = (ImageView) view.findViewById(R.id.frame_image);
            frameDate = (TextView) view.findViewById(R.id.date_text);
            frameNameLabel = (TextView) view.findViewById(R.id.badge_name);
            frameDescLabel= (TextView) view.findViewById(R.id.desc_text);
            checkImageView = (ImageView) view.findViewById(R.id.check_image);
        }

        public void bindView(Map data) {
            String date = (String)data.get("Get_Date");
            String name = (String)data.get("Frame_Name");
            String desc = (String)data.get("Frame_Desc");
            String frameImg = (String)data.get("Frame_AppImg");
            String frameId = (String)data.get("Frame_ID");
            String selectFrameId = null;

            if(mSelectDic != null) {
                selectFrameId = (String)mSelectDic.get("Frame_ID");
            }

            // A cell is checked when its Frame_ID equals the selected frame's id, so a matching id
            // marks it even if it is another map object.
            if(selectFrameId != null && selectFrameId.equals(frameId)) {
                frameImage.setSelected(true);
                checkImageView.setVisibility(View.VISIBLE);
            }else {
                frameImage.setSelected(false);
                checkImageView.setVisibility(View.GONE);
            }
            // Keeps the part before the first space, e.g. "YYYY-MM-DD hh:mm" shows as
            // "YYYY-MM-DD". Null or strings of two characters or fewer show as empty.
            if(date != null && date.length() > 2)
                date = date.split(" ")[0];
            else
                date = "";
            frameDate.setText(date);
            frameNameLabel.setText(name);
            frameDescLabel.setText(desc);
            String url = SecureUtil.getUrl(TCImage.getResizeImageUrl(frameImg, "s"));
            // Loads the same small "s" resized frame image used for the overlay into the cell's
            // image view.
            Glide.with(TCFrameActivity.this).load(url).into(frameImage);
        }
    }
}
