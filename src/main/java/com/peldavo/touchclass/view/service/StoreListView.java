/*
 * Shows one category of a user's saved items (memos, highlights, favorites or opinions) as a
 * pull-to-refresh list that loads 30 rows per page from the LMS store API. setData picks the
 * category and loads the first page; a swipe refresh reloads it, and once a full page arrives a
 * scroll listener fetches the next page whenever the list comes to rest near its end. The
 * isLoading and isInit flags are shared by the request, the scroll listener and the inner adapter,
 * and decide whether a response replaces the rows or is appended to them. A tap opens a detail or
 * viewer screen chosen by the row's St_Type, and a long press offers deletion, which reports the
 * deleted id to an OnStoreListener.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCMemoDetailActivity;
import com.peldavo.touchclass.TCOpinionDetailActivity;
import com.peldavo.touchclass.TCViewerActivity;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.common.UserCircleImageView;
import com.peldavo.touchclass.view.opinion.TCOpinionModifyDailog;

import java.util.ArrayList;
import java.util.Map;

/**
 * 즐겨찾기 컨트롤
 */
public class StoreListView extends RelativeLayout {
    private LayoutInflater mInflater;

    private SwipeRefreshLayout mStroeRefreshLayout;
    private ListView mStoreListView;
    private StoreListAdapter mStoreListAdapter;
    private View mFooterLoadingView;
    private ProgressBar mProgressBar;

    /**
     * Category code passed to setData; getStringType maps 1 to 4 onto the API type names, and
     * every later request reuses it.
     */
    private int mType;

    /**
     * Set by onScroll when the last rows (the footer included) are on screen; onScrollStateChanged
     * reads it to decide whether to load the next page.
     */
    private boolean mLastItemVisible;
    /**
     * True while a list request is in flight; requestStore returns at once while it is set, so at
     * most one page request runs at a time.
     */
    private Boolean isLoading = false;
    /**
     * True when the running request reloads from page 1; the adapter's setData then clears the old
     * rows before adding the new ones, and otherwise appends.
     */
    private Boolean isInit = false;
    private TCProgressDialog mLoadingProgress;
    /**
     * Set to the St_Type of the item whose delete request succeeded; it decides whether an Opinion
     * broadcast is sent.
     */
    String mDeleteItemType;
    Map mDetail;
    private TextView mEmptyText;

    /**
     * Callback for a successful delete, called with the removed item's St_Id so the owner can
     * update this or other lists.
     */
    public interface OnStoreListener {
        void onDeleteStoreItem(String stId);
    }

    OnStoreListener mOnStoreListener = null;

    public StoreListView(Context context) {
        super(context);
        initUi();
    }

    public StoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    /**
     * Stores the category and starts a first-page load with init set, so any rows already shown
     * are replaced.
     */
    public void setData(int type) {
        mType = type;
        requestStore(getStringType(mType), true);
    }


    /**
     * Builds the view tree, attaches the loading footer and wires refresh, tap and long-press
     * handling; the scroll listener is not installed here but only after a full page has loaded.
     */
    private void initUi() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mInflater.inflate(R.layout.store_view, this, true);

        // The footer is inflated without a parent so it can be attached and detached from the list
        // by setFooterLoading.
        mFooterLoadingView = View.inflate(getContext(), R.layout.footer_loading, null);
        
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
        mStroeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.store_refresh_layout);
        mStoreListView = (ListView) findViewById(R.id.store_list);

        mFooterLoadingView.setVisibility(GONE);
        // The footer is added before setAdapter, so the list wraps the adapter and counts the
        // footer as one extra row after the data rows.
        mStoreListView.addFooterView(mFooterLoadingView);
        mFooterLoadingView.setVisibility(GONE);

        mStroeRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);

        mStroeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe always reloads page 1 with init set; if a request is already running,
                // requestStore ignores the call.
                requestStore(getStringType(mType), true);
            }
        });

        mStoreListAdapter = new StoreListAdapter(getContext());
        mStoreListView.setAdapter(mStoreListAdapter);
        mStoreListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Positions at or past the adapter count are the footer row, so the long press is
                // not consumed there.
                if (position >= mStoreListAdapter.getCount())
                    return false;
                showStoreEditDailog(position);
                return true;
            }
        });

        mStoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 의견, 메모, 하이라이트, 즐겨찾기 처리
                if (position >= mStoreListAdapter.getCount())
                    return;
                // St_Type picks the target screen below; rows whose Details is not a Map refer to
                // deleted source data and only get an alert.
                Map item = (Map) mStoreListAdapter.getItem(position);
                String type = (String) item.get("St_Type");
               
                if (checkDetail(item)) {
                    Map detail = (Map) item.get("Details");
                    if (type.equals("Memo"))
                        startMemoActivity(detail);
                    else if (type.equals("Opinion"))
                        startOpinionDetailActivity(detail);
                    else
                        startViewerActivity(detail);
                } else {
                    TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_deleted_origin_data));
                }
            }
        });
    }

    /**
     * Reuses the opinion edit dialog with its modify option hidden, so only delete is offered;
     * onModify is left empty for that reason.
     */
    private void showStoreEditDailog(final int position) {
        TCOpinionModifyDailog opinionEditDailog = new TCOpinionModifyDailog(getContext());
        opinionEditDailog.setHideModfiy();

        opinionEditDailog.setOnModifyListener(new TCOpinionModifyDailog.OnModifyListener() {
            @Override
            public void onDelete() {
                requestStoreDelete(position);
            }

            @Override
            public void onModify() {
            }
        });

        opinionEditDailog.show();
    }

    /**
     * True only when Details is a Map; a missing, null or other-typed value counts as deleted
     * source data both for taps and for rendering.
     */
    private boolean checkDetail(Map map) {
        if (map.get("Details") instanceof Map)
            return true;
        else
            return false;
    }

    /**
     * Disabling both detaches the footer and marks it GONE. A later enable attaches it again if it
     * is not attached, then shows it.
     */
    public void setFooterLoading(boolean enable) {
        if (enable) {
            // The list holds no footer other than this one, so a footer count of 0 means it was
            // detached by an earlier disable and must be added again.
            if (mStoreListView.getFooterViewsCount() == 0)
                mStoreListView.addFooterView(mFooterLoadingView);
            mFooterLoadingView.setVisibility(VISIBLE);
        } else {
            mStoreListView.removeFooterView(mFooterLoadingView);
            mFooterLoadingView.setVisibility(GONE);
        }
    }


    /**
     * Deletes the item at the given adapter position on the server while a progress dialog is
     * shown; the row itself is not removed here, only through the listener or removeStoreItem.
     */
    private void requestStoreDelete(final int position) {
        mLoadingProgress = TCUtil.showLoadingProgress(getContext(), getResources().getString(R.string.tc_wait));

        // The item is read before the request and kept final, so the callbacks use this item even
        // if the list changes meanwhile.
        final Map item = (Map) mStoreListAdapter.getItem(position);
        final String stId  = (String)item.get("St_Id");

        LmsRequest.storeDelete(stId).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onFailed(String msg) {
                // On failure the progress is dismissed and the server message is shown; the list
                // is left unchanged.
                TCUtil.dismissProgress(mLoadingProgress);
                TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_error), msg);
            }

            @Override
            public void onSuccess(Map map) {
                mDeleteItemType = (String) item.get("St_Type");
                TCUtil.dismissProgress(mLoadingProgress);

                // The listener gets the St_Id, which is the same key removeStoreItem and the
                // adapter's removeItem look for.
                if(mOnStoreListener != null)
                    mOnStoreListener.onDeleteStoreItem(stId);

                // A deleted Opinion is also broadcast with its Op_Id under "Element_data", so
                // other screens can react. Nothing is sent if Details is absent or not a Map.
                if (mDeleteItemType.equals("Opinion")) {
                    Map detail = checkDetail(item) ? (Map) item.get("Details") : null;
                    if (detail != null) {
                        Intent intent = new Intent("com.peldavo.touchclass.broadcast.store");
                        intent.putExtra("Element_data", (String) detail.get("Op_Id"));
                        getContext().sendBroadcast(intent);
                    }
                }
            }
        });
    }

    /**
     * Sends the whole memo detail as a HashMap under the Mm_Id extra, with type "store" so the
     * memo screen knows where it was opened from.
     */
    private void startMemoActivity(Map map) {
        Intent intent = new Intent(getContext(), TCMemoDetailActivity.class);
        intent.putExtra("Mm_Id", TCUtil.convertStringMapToHashMap((Map<String, String>) map));
        intent.putExtra("type", "store");
        getContext().startActivity(intent);
    }

    /**
     * Passes the detail fields one by one as string extras; a key missing from the detail is put
     * as null.
     */
    private void startViewerActivity(Map<String, String> detail) {
        Intent intent = new Intent(getContext(), TCViewerActivity.class);
        intent.putExtra("Cc_Order", detail.get("Cc_Order"));
        intent.putExtra("Pg_Order", detail.get("Pg_Order"));
        intent.putExtra("Cc_Id", detail.get("Cc_Id"));
        intent.putExtra("Pa_Id", detail.get("Pa_Id"));
        intent.putExtra("Pg_Id", detail.get("Pg_Id"));
        intent.putExtra("Op_Id", detail.get("Op_Id"));
        intent.putExtra("CsT_Id", detail.get("CsT_Id"));
        getContext().startActivity(intent);
    }

    /**
     * Sends the whole opinion detail map as a HashMap under the Op_Id extra.
     */
    private void startOpinionDetailActivity(Map<String, String> detail) {
        Intent intent = new Intent(getContext(), TCOpinionDetailActivity.class);
        intent.putExtra("Op_Id", TCUtil.convertStringMapToHashMap(detail));
        getContext().startActivity(intent);
    }

    /**
     * The argument is matched against St_Id, not St_Type; the adapter animates the matching row
     * out and then drops it.
     */
    public void removeStoreItem(String type) {
        mStoreListAdapter.removeItem(type);
    }

    public void setOnStoreListener(OnStoreListener onStoreListener) {
        mOnStoreListener = onStoreListener;
    }


    /**
     * Holds the loaded store rows and renders each one by St_Type, falling back to a deleted-item
     * look when Details is not a Map.
     */
    class StoreListAdapter extends BaseAdapter {
        static final String TAG = "StoreListAdapter";
        private LayoutInflater inflater;

        private ArrayList<Map> mStoreList = new ArrayList<>();
        private Context mContext;

        public StoreListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Uses the outer view's isInit: on a page-1 load the old rows are cleared first, otherwise
         * the page is appended, and the empty text is updated either way; the caller must call
         * notifyDataSetChanged.
         */
        public void setData(ArrayList<Map> storeList) {
            if (isInit) mStoreList.removeAll(mStoreList);
            mStoreList.addAll(storeList);
            setEmptyText();
        }
        
        /**
         * Shows the empty text only when no rows are loaded.
         */
        public void setEmptyText() {
        	if (mStoreList.size() > 0)
        		mEmptyText.setVisibility(View.GONE);
        	else
        		mEmptyText.setVisibility(View.VISIBLE);
        }

        /**
         * Stops at the first row whose St_Id equals the argument; nothing happens when no row
         * matches. The child view is found by subtracting the first visible position, because list
         * children exist only for visible rows.
         */
        public void removeItem(String type) {
            final int listCount = mStoreList.size();
            for (int i = 0; i < listCount; i++) {
                Map item = mStoreList.get(i);
                String id = (String) item.get("St_Id");
                if (type.equals(id)) {
                    final int pos = i;
                    TCAnimation.listRemoveAnimation(getContext(), mStoreListView.getChildAt(i - mStoreListView.getFirstVisiblePosition()), new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The row is removed only when the animation ends, so it stays in the
                            // data and on screen while it fades out.
                            mStoreList.remove(pos);
                            notifyDataSetChanged();
                            setEmptyText();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    return;
                }
            }
        }

        @Override
        public int getCount() {

            // mStoreList is created with the adapter, so this check only guards against it being
            // replaced with null.
            if (mStoreList == null) {
                return 0;
            }
            return mStoreList.size();
        }

        @Override
        public Object getItem(int position) {
            return mStoreList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        /**
         * Recycles row views with a ViewHolder stored as the view's tag, then fills the parts for
         * the row's type and always sets the date from St_Date.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            ViewHolder holder;

            if (inflater == null) {
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.store_list_item, null);

                holder.mInformationTypeMemoEtc = (LinearLayout) view.findViewById(R.id.information_type_memo);
                holder.mInformationTypeOpinion = (RelativeLayout) view.findViewById(R.id.information_type_opinion);
                holder.mInformationTypeLockOpinion = (RelativeLayout) view.findViewById(R.id.information_type_lock_opinion);
                holder.mStoreTypeIcon = (IconTextView) view.findViewById(R.id.store_type_icon);
                holder.mStoreTypeName = (TextView) view.findViewById(R.id.store_type_name);

                holder.mUserImage = (UserCircleImageView) view.findViewById(R.id.store_user_image);
                holder.mUserName = (TextView) view.findViewById(R.id.store_user_name);
                holder.mCommentCount = (TextView) view.findViewById(R.id.comment_count);
                holder.mContentText = (TextView) view.findViewById(R.id.store_content_text);
                holder.mProgressText = (TextView) view.findViewById(R.id.store_progress_text);
                holder.mCurriculumTitleText = (TextView) view.findViewById(R.id.store_curriculum_text);

                holder.mStoreDate = (TextView) view.findViewById(R.id.store_date);
                holder.mLockImage = (ImageView) view.findViewById(R.id.lock_image);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // A recycled view without a holder tag is returned as it is, with no data bound.
            if (holder == null) {
                return view;
            }

            Map item = mStoreList.get(position);
            String type = (String) item.get("St_Type");

            if (checkDetail(item)) {
                Map map = (Map) item.get("Details");

                // Each set*Ui method sets the visibility of all three panels, since a recycled
                // view may still show a different type's layout.
                if (type.equals("Favorite"))
                    setFavoriteUi(map, holder);
                else if (type.equals("Highlight"))
                    setHighlightUi(map, holder);
                else if (type.equals("Memo"))
                    setMemoUi(map, holder);
                else if (type.equals("Opinion")) {
                    // A secret opinion of another user gets the lock panel instead of its content;
                    // the item itself, not its details, is passed on.
                    if (isLockOpinion(map))
                        setLockOpinionUi(item, holder);
                    else
                        setOpinionUi(item, holder);
                } else
                    setEmpty(type, holder);

                // Course name and page numbers come from Details for every type with details,
                // including types that fall through to setEmpty.
                holder.mCurriculumTitleText.setText((String) map.get("Cs_Name"));
                // The resource format receives Cc_Order and then Pg_Order, both as stored in
                // Details.
                String pageString = String.format(StoreListView.this.getContext().getResources().getString(R.string.tc_curriculum_page_count), map.get("Cc_Order"), map.get("Pg_Order"));
                holder.mProgressText.setText(pageString);
            } else {
                setEmpty(type, holder);
            }

            holder.mStoreDate.setText(TCTime.convertDate(StoreListView.this.getContext(), (String) item.get("St_Date"), false));

            return view;
        }

        /**
         * Renders a row whose source was deleted: a type-specific icon and deleted label for the
         * four known types, then clears the lock panel, content, comment count, title and progress
         * so no recycled text remains. An unknown type only gets the clearing part.
         */
        private void setEmpty(String type, ViewHolder holder) {
            if (type.equals("Favorite")) {
                holder.mInformationTypeMemoEtc.setVisibility(View.VISIBLE);
                holder.mInformationTypeOpinion.setVisibility(View.GONE);
                holder.mStoreTypeIcon.setText(mContext.getResources().getString(R.string.icon_store_favorite));
                holder.mStoreTypeName.setText(StoreListView.this.getResources().getString(R.string.tc_deleted_favorite_store));
            } else if (type.equals("Highlight")) {
                holder.mInformationTypeMemoEtc.setVisibility(View.VISIBLE);
                holder.mInformationTypeOpinion.setVisibility(View.GONE);
                holder.mStoreTypeIcon.setText(mContext.getResources().getString(R.string.icon_store_highlight));
                holder.mStoreTypeName.setText(StoreListView.this.getResources().getString(R.string.tc_deleted_highlight_store));
            } else if (type.equals("Memo")) {
                holder.mInformationTypeMemoEtc.setVisibility(View.VISIBLE);
                holder.mInformationTypeOpinion.setVisibility(View.GONE);
                holder.mStoreTypeIcon.setText(mContext.getResources().getString(R.string.icon_store_memo));
                holder.mStoreTypeName.setText(StoreListView.this.getResources().getString(R.string.tc_deleted_memo_store));
            } else if (type.equals("Opinion")) {
                // Opinion rows use the opinion panel, so the user image is reset to the empty-user
                // drawable and the name cleared instead of setting an icon.
                holder.mInformationTypeMemoEtc.setVisibility(View.GONE);
                holder.mInformationTypeOpinion.setVisibility(View.VISIBLE);
                holder.mUserImage.setImageResource(R.drawable.i_s_user_empty);
                holder.mUserName.setText("");
                holder.mStoreTypeName.setText(StoreListView.this.getResources().getString(R.string.tc_deleted_opinion_store));
            }

            holder.mInformationTypeLockOpinion.setVisibility(View.GONE);
            holder.mContentText.setText("");
            holder.mCommentCount.setText("");
            holder.mCurriculumTitleText.setText("");
            holder.mProgressText.setText("");
        }

        private void setMemoUi(Map map, ViewHolder holder) {
            holder.mInformationTypeLockOpinion.setVisibility(View.GONE);
            holder.mInformationTypeMemoEtc.setVisibility(View.VISIBLE);
            holder.mInformationTypeOpinion.setVisibility(View.GONE);

            holder.mStoreTypeIcon.setText(mContext.getResources().getString(R.string.icon_store_memo));
            holder.mStoreTypeName.setText(mContext.getResources().getString(R.string.tc_memo));
            holder.mContentText.setText((String) map.get("Mm_Desc"));
        }

        /**
         * Favorites show Cc_Name from the details as their content text.
         */
        private void setFavoriteUi(Map map, ViewHolder holder) {
            holder.mInformationTypeLockOpinion.setVisibility(View.GONE);
            holder.mInformationTypeMemoEtc.setVisibility(View.VISIBLE);
            holder.mInformationTypeOpinion.setVisibility(View.GONE);

            holder.mStoreTypeIcon.setText(mContext.getResources().getString(R.string.icon_store_favorite));
            holder.mStoreTypeName.setText(mContext.getResources().getString(R.string.tc_favorite));
            holder.mContentText.setText((String) map.get("Cc_Name"));

        }

        /**
         * Draws the whole highlighted word with one span over 0 to its length: a background color
         * from TCUtil for the Hl_Class value, or an underline when that lookup returns -1.
         */
        private void setHighlightUi(Map map, ViewHolder holder) {
            holder.mInformationTypeLockOpinion.setVisibility(View.GONE);
            holder.mInformationTypeMemoEtc.setVisibility(View.VISIBLE);
            holder.mInformationTypeOpinion.setVisibility(View.GONE);

            holder.mStoreTypeIcon.setText(mContext.getResources().getString(R.string.icon_store_highlight));
            holder.mStoreTypeName.setText(mContext.getResources().getString(R.string.tc_highlight));

            String word = (String) map.get("Hl_Word");
            String highlight = (String) map.get("Hl_Class");
            int wordLength = word.length();
            Spannable spannable = new SpannableString(word);

            int color = TCUtil.getHighlightColorInt(highlight);

            if (color == -1)
                spannable.setSpan(new UnderlineSpan(), 0, wordLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else
                spannable.setSpan(new BackgroundColorSpan(color), 0, wordLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.mContentText.setText(spannable);
        }

        /**
         * Receives the whole item and reads its Details. The lock icon marks an Op_Secret of "1";
         * since other users' secret opinions go to setLockOpinionUi, that icon here appears only
         * for opinions the current user may read.
         */
        private void setOpinionUi(Map map, ViewHolder holder) {
            Map value = (Map) map.get("Details");
            String option = (String) value.get("Op_Secret");

            if (option != null && option.equals("1"))
                holder.mLockImage.setVisibility(View.VISIBLE);
            else
                holder.mLockImage.setVisibility(View.GONE);


            holder.mInformationTypeLockOpinion.setVisibility(View.GONE);
            holder.mInformationTypeMemoEtc.setVisibility(View.GONE);
            holder.mInformationTypeOpinion.setVisibility(View.VISIBLE);

            String desc = (String) value.get("Op_Desc");

            holder.mContentText.setText(desc);

            // An opinion with no description shows a short attachment-type label in its place
            // instead of a blank line.
            if (desc == null || desc.length() <= 0)
                setTypeLabel(holder, value);

            holder.mUserImage.setData((String) value.get("Mb_Mail"), (String) value.get("Mb_Img"), (String) value.get("Mb_Name"), (String) value.get("Mb_Desc"));

            // The comment count is shown as the raw is_Comment string from the details.
            holder.mCommentCount.setText((String) value.get("is_Comment"));
            holder.mUserName.setText((String) value.get("Mb_Name"));
        }

        /**
         * Shows only the lock panel; no content or user data is bound for another user's secret
         * opinion.
         */
        private void setLockOpinionUi(Map map, ViewHolder holder) {
            holder.mInformationTypeLockOpinion.setVisibility(View.VISIBLE);
            holder.mInformationTypeMemoEtc.setVisibility(View.GONE);
            holder.mInformationTypeOpinion.setVisibility(View.GONE);
        }

        /**
         * Picks one label by fixed priority: video, then images, then sticker, then file, then
         * link. A field counts only when longer than 5 characters, and a link only when longer
         * than 55. For example, with Op_Mov absent and only Op_Img2 filled with a 40-character
         * value, the image count is 1 and the image label is used; when nothing qualifies the
         * content text is left unchanged.
         */
        void setTypeLabel(ViewHolder holder, Map<String, String> mane) {
            String op_link = mane.get("Op_Link");
            String op_mov = mane.get("Op_Mov");
            String op_stk = mane.get("Op_Stk");
            String op_file = mane.get("Op_File");
            int max_op_image = 5;
            int op_image_cnt = 0;
            // Checks the numbered keys Op_Img1 through Op_Img5.
            for (int i = 1; i <= max_op_image; i++) {
                String op_img = mane.get("Op_Img" + i);
                if (op_img != null && op_img.length() > 5)
                    op_image_cnt++;
            }

            String typeLabel = null;

            if (op_mov != null && op_mov.length() > 5)
                typeLabel = getContext().getString(R.string.tc_prefix_video);
            else if (op_image_cnt > 0)
                typeLabel = getContext().getString(R.string.tc_prefix_image);
            else if (op_stk != null && op_stk.length() > 5)
                typeLabel = getContext().getString(R.string.tc_prefix_sticker);
            else if (op_file != null && op_file.length() > 5)
                typeLabel = getContext().getString(R.string.tc_prefix_file);
            else if (op_link != null && op_link.length() > 55) {
                typeLabel = getContext().getString(R.string.tc_prefix_link);
            }

            if (typeLabel != null)
                holder.mContentText.setText(typeLabel);
        }

        /**
         * True only when Op_Secret is "1" and the session email differs from the owner's Mb_Mail,
         * so owners still see their own secret opinions.
         */
        private boolean isLockOpinion(Map map) {
            String state = (String) map.get("Op_Secret");
            String ownerEmail = (String) map.get("Mb_Mail");
            return state != null && state.equals("1") && !TCSession.getInst().getEmail().equals(ownerEmail);
        }

        /**
         * Caches a row's child views once per inflated view so getView does not call findViewById
         * on every bind.
         */
        public class ViewHolder {
            public LinearLayout mInformationTypeMemoEtc;
            public RelativeLayout mInformationTypeOpinion;
            public RelativeLayout mInformationTypeLockOpinion;

            public IconTextView mStoreTypeIcon;
            public TextView mStoreTypeName;

            public UserCircleImageView mUserImage;
            public TextView mUserName;
            public TextView mCommentCount;
            public TextView mContentText;
            public TextView mProgressText;
            public TextView mCurriculumTitleText;

            public TextView mStoreDate;
            public ImageView mLockImage;

        }
    }

    /**
     * Installed only after a page of 30 rows arrives and removed when a shorter or empty page
     * shows the list is complete, so paging stops at the end of the data.
     */
    AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fetching waits until scrolling stops with the end in view; requestStore itself drops
            // the call while a request is still running.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible) {
                if (isLoading == false)
                    isInit = false;

                requestStore(getStringType(mType), false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // The total includes the footer row, so the end is reached one row before the last.
            // For example, with 30 rows plus the footer the total is 31, and first 25 with 6
            // visible gives 31 >= 30, which is true.
            mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
        }
    };

    /**
     * Loads one page of the given type; with init it asks for page 1 and replaces the rows,
     * otherwise it asks for the page after the rows already loaded and appends it.
     */
    private void requestStore(String type, boolean init) {
        if (isLoading == false)
            this.isInit = init;
        else
            return;

        int pageNumber = 1;
        isLoading = true;
        // The next page is derived from the loaded row count. For example, 60 loaded rows give 1 +
        // 60 / 30 = 3; a short last page does not move it, because paging is switched off once it
        // arrives.
        if (isInit == false)
            pageNumber += (mStoreListAdapter.getCount() / 30);

        LmsRequest.storeList(type, Integer.toString(pageNumber), Integer.toString(30)).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onFailed(String msg) {
                // Failure clears every loading indicator and the busy flag before asking whether
                // to retry, so the retry can start a new request.
                mProgressBar.setVisibility(View.GONE);
                isLoading = false;
                setFooterLoading(false);
                mStroeRefreshLayout.setRefreshing(false);
                TCUtil.customDialog(getContext(), getResources().getString(R.string.tc_error), msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry repeats the same kind of load, because isInit still holds the
                        // value of the failed request.
                        requestStore(getStringType(mType), isInit);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, getResources().getString(R.string.tc_retry), getResources().getString(R.string.tc_cancel));
            }

            @Override
            public void onSuccess(Map map) {
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                mStroeRefreshLayout.setRefreshing(false);

                // The count is taken before the new rows are added, to tell a first empty load
                // apart from an empty page after existing rows.
                int cnt = mStoreListAdapter.getCount();
                ArrayList list = (ArrayList) map.get("items");
                int size = list.size();
                if (size > 0) {
                    // Fewer than 30 rows means this was the last page, so the scroll listener and
                    // footer are removed; a full page keeps both for the next fetch.
                    if (size < 30) {
                        mStoreListView.setOnScrollListener(null);
                        setFooterLoading(false);
                    } else {
                        mStoreListView.setOnScrollListener(mOnScrollListener);
                        setFooterLoading(true);
                    }

                    mStoreListAdapter.setData(list);
                    mStoreListAdapter.notifyDataSetChanged();

                } else {
                    // An empty first load only hides the footer, as no scroll listener has been
                    // installed yet; after existing rows the listener is removed too.
                    if (cnt == 0) {
                        setFooterLoading(false);
                    } else {
                        mStoreListView.setOnScrollListener(null);
                        setFooterLoading(false);
                    }
                    
                    // The adapter is not refreshed on an empty result, so rows already shown stay;
                    // only the empty text is updated from the current count.
                    mStoreListAdapter.setEmptyText();
                }
            }
        });
    }

    /**
     * Maps the category code to the API type name; any value other than 1 to 4 gives null.
     */
    private String getStringType(int type) {
        String result = null;
        switch (type) {
            case 1:
                result = "Memo";
                break;

            case 2:
                result = "Highlight";
                break;

            case 3:
                result = "Favorite";
                break;

            case 4:
                result = "Opinion";
                break;
        }
        return result;
    }
}
