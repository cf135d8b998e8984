/*
 * Lists stickers that can be downloaded, with the common set first and then the set for the
 * session's CP, each row showing whether it is downloaded, downloading or not yet fetched.
 * requestSticker fetches a map of folders to sticker maps, copies the keys of the common folder
 * and of the CP folder into two lists, stores the whole result and hides the status overlay.
 * StickerListAdapter treats the two lists as one list by offset and reads each row's display name
 * from the stored map. Each row's ViewHolder keeps the folder and key it currently shows and a
 * listener through which TCStickerManager reports download progress, completion or failure.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.StickerRequest;
import com.peldavo.touchclass.listener.OnStickerDownloadLoadListener;
import com.peldavo.touchclass.manager.TCStickerManager;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class TCStickerAddAcitivity extends TCStudyCheckActivity {

    /**
     * States of the overlay that covers the list; setStatus maps each one to the visibility of the
     * progress bar, empty views and reload button.
     */
    enum ViewStatus {
        LOADING,
        EMPTY,
        ERROR,
        COMPLETE
    }

    //view
    protected RelativeLayout mStatusLayout;
    protected Button   mReloadButton;
    protected TextView mEmptyTextView;
    protected ImageView mEmptyImageView;
    protected ProgressBar mLoadingProgress;
    private ListView mStickerListView;

    /**
     * Raw server result, keyed by folder (common or the CP id) to a map of sticker keys, each of
     * which maps to an entry holding at least name; getView reads it.
     */
    private Map mStickerMap;
    /**
     * Keys of the common folder and of the CP folder; the adapter shows them as one list, common
     * first.
     */
    private ArrayList mStickerCommonList = new ArrayList<>();
    private ArrayList mStickerCpList = new ArrayList<>();

    private StickerListAdapter mStickerListAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);
        initUi();
        // The overlay shows the progress bar until the request answers.
        setStatus(ViewStatus.LOADING);
        requestSticker();

    }

    private void initStickerList() {
        mStickerListView = (ListView) findViewById(R.id.sticker_list);
        mStickerListAdapter = new StickerListAdapter();
        mStickerListView.setAdapter(mStickerListAdapter);

    }


    /**
     * Sticker List 요청
     */
    private void requestSticker() {
        StickerRequest.stickerList().enqueue(this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {

                // Both lists are cleared before refilling, so a reload does not duplicate rows.
                mStickerCommonList.clear();
                mStickerCpList.clear();
                // A missing common map leaves that list empty instead of failing.
                Map mapCommon = (Map) result.get("common");

                int i = 0;
                if (mapCommon != null) {
                    for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) mapCommon.entrySet()) {
                        mStickerCommonList.add(i, entry.getKey());
                        i++;
                    }
                }
                String cpId = TCSession.getInst().getCpId();
                // Without a CP id, or without a map under it, only common stickers are listed.
                if ( cpId != null ) {
                    Map map = (Map) result.get(cpId);
                    if (map != null) {
                        int k = 0;
                        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) map.entrySet()) {
                            mStickerCpList.add(k, entry.getKey());
                            k++;
                        }
                    }
                }


                // The adapter is notified only after both the lists and mStickerMap are set, which
                // getView needs because it reads names from this map.
                mStickerMap = result;
                setStatus(ViewStatus.COMPLETE);
                mStickerListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String message) {
                // On failure the message is shown and the overlay switches to the reload button,
                // whose click calls requestSticker again.
                TCUtil.showAlertDialog(TCStickerAddAcitivity.this, message);
                setStatus(ViewStatus.ERROR);
            }
        });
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

    private void initUi(){
        //status
        mStatusLayout    = (RelativeLayout) findViewById(R.id.status_layout);
        mReloadButton     = (Button)findViewById(R.id.reload_button);
        mEmptyTextView   = (TextView)findViewById(R.id.empty_text);
        mEmptyImageView  = (ImageView)findViewById(R.id.empty_image);
        mLoadingProgress = (ProgressBar)findViewById(R.id.loading_progress);

        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSticker();
            }
        });

        ((Button) findViewById(R.id.left_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initStickerList();
    }


    @Override
    public void onRestoreInstance(Bundle savedInstanceState) {
        TCSession.getInst().onRestoreInstanceState(this,savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Session state is written into the bundle so that onRestoreInstanceState can put it back
        // when the activity is recreated.
        TCSession.getInst().onSaveInstanceState(this,savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this,savedInstanceState);
    }

    /**
     * COMPLETE hides the whole overlay; the other states only toggle its child views.
     */
    protected void setStatus(ViewStatus status ){

        switch(status){
            case LOADING:
                mLoadingProgress.setVisibility(View.VISIBLE);
                mEmptyTextView.setVisibility(View.GONE);
                mEmptyImageView.setVisibility(View.GONE);
                mReloadButton.setVisibility(View.GONE);
                break;
            case EMPTY:
                mEmptyImageView.setBackgroundResource(R.drawable.i_curi);
                mLoadingProgress.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
                mEmptyImageView.setVisibility(View.VISIBLE);
                mReloadButton.setVisibility(View.GONE);
                break;
            case COMPLETE:
                mStatusLayout.setVisibility(View.GONE);
                break;
            case ERROR:
                mEmptyImageView.setBackgroundResource(R.drawable.btn_reload);
                mLoadingProgress.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.GONE);
                mEmptyImageView.setVisibility(View.VISIBLE);
                mReloadButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Holds one list row's views and the folder and key of the sticker it currently shows; its
     * listener mStickerLs updates only this row's views and is reused for every sticker the row is
     * bound to.
     */
    public class ViewHolder {

        public ImageView      mStickerImage;
        public TextView       mStickerText;
        public Button         mStickerDownloadBtn;
        public RelativeLayout mStickerCompleteLayout;
        public RelativeLayout mStickerProgressLayout;
        public TextView       mStickerProgressText;
        public String    mFolder = "";
        public String    mName = "";
        public OnStickerDownloadLoadListener mStickerLs = new OnStickerDownloadLoadListener() {

            @Override
            public void onDownloadProgress(String name,Integer progress) {
                // Progress is shown as the bare integer passed in by the download manager.
                mStickerProgressText.setText(String.valueOf(progress));
            }

            @Override
            public void onDownloadComplete() {
                setStatus(2);
            }

            @Override
            public void onDownloadFail() {
                setStatus(0);
            }
        };


        /**
         * Called once per holder; the click reads mName and mFolder when pressed, so it downloads
         * whichever sticker the row shows at that moment.
         */
        void setStickerDownload() {
            mStickerDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row switches to the progress layout before the download starts.
                    setStatus(1);
                    TCStickerManager.getInst().startDownLoad(TCStickerAddAcitivity.this, mName, mFolder, mStickerLs);
                }
            });
        }

        // 0: not downloaded, 1: downloading, 2: downloaded
        public void setStatus(int status) {
            // For 0, 1 or 2 exactly one of the three views is visible; any other value hides all
            // three.
            mStickerCompleteLayout.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
            mStickerProgressLayout.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
            mStickerDownloadBtn.setVisibility(    status == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Presents the common and CP key lists as one list, with CP positions offset by the size of
     * the common list.
     */
    class StickerListAdapter extends BaseAdapter {
        static final String TAG = "StickerListAdapter";

        private LayoutInflater inflater;

        public StickerListAdapter() {
        }

        @Override
        public int getCount() {
            // E.g. 3 common keys and 2 CP keys give 5 rows.
            return mStickerCommonList.size() + mStickerCpList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the common list index the CP list with the offset removed: with 3
            // common keys, position 4 gives CP index 1.
            if ( mStickerCommonList.size() <= position ){
                return mStickerCpList.get(position-mStickerCommonList.size());
            }
            return mStickerCommonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            // The inflater is fetched on the first getView and reused afterwards.
            if (inflater == null) {

                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // A new row gets its holder and click listener once; a recycled row reuses the holder
            // stored in its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.sticker_list_item, null);
                holder.mStickerImage = (ImageView  ) view.findViewById(R.id.sticker_image);
                holder.mStickerText = (TextView  ) view.findViewById(R.id.sticker_title);
                holder.mStickerDownloadBtn = (Button   ) view.findViewById(R.id.sticker_download_btn);
                holder.mStickerCompleteLayout = (RelativeLayout) view.findViewById(R.id.sticker_download_complete_layout);
                holder.mStickerProgressLayout = (RelativeLayout) view.findViewById(R.id.sticker_download_progress_layout);
                holder.mStickerProgressText = (TextView  ) view.findViewById(R.id.sticker_progress_text);
                holder.setStickerDownload();

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A recycled row no longer takes the updates of a download it started for another sticker.
            TCStickerManager.getInst().isDownLoadedSticker(TCStickerAddAcitivity.this, holder.mFolder, holder.mName, null);

            // Common stickers first, then the CP's own stickers
            if ( (mStickerCommonList.size()-1) < position ) {
                // The test size-1 < position is the same as size <= position in getItem, so rows
                // and items line up; the CP folder is the session's CP id.
                holder.mFolder = TCSession.getInst().getCpId();
                holder.mName = (String)mStickerCpList.get(position-mStickerCommonList.size());
            } else {
                holder.mFolder = "common";
                holder.mName = (String)mStickerCommonList.get(position);
            }


            // The check is repeated with this row's listener for the newly bound sticker; true
            // shows the downloaded layout, otherwise the download button.
            if (TCStickerManager.getInst().isDownLoadedSticker(TCStickerAddAcitivity.this ,holder.mFolder, holder.mName, holder.mStickerLs)) {
                holder.setStatus(2);
            } else {
                holder.setStatus(0);
            }

            // The display name comes from mStickerMap[folder][key]["name"], using the same keys
            // the two lists were built from.
            String name = (String)((Map)((Map)mStickerMap.get(holder.mFolder)).get(holder.mName)).get("name");
            holder.mStickerText.setText(name);
            // The URL pattern is passed through SecureUtil.convertUrl and then filled with the
            // resource domain, the folder (common or the CP id) and the sticker key.
            String iconUrl = String.format(SecureUtil.convertUrl("%s/sticker/%s/%s/icon_on.png"), TCURL.getResourceDomain(),  holder.mFolder, holder.mName);
            Glide.with(TCStickerAddAcitivity.this).load(iconUrl).into(holder.mStickerImage);

            return view;
        }
    }
}
