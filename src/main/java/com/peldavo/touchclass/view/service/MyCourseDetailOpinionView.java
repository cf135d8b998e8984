/*
 * Lists a course's opinions below the shared header and opens an opinion's detail screen on tap.
 * setData builds the adapter and click listener, then requestOpinion writes paging keys into the
 * course map and loads the list. The adapter reads mOpinionList directly, so each response
 * replaces it and notifies the adapter. updateOpinion swaps in an edited opinion at the same
 * position. Rows use one of two layouts, depending on whether the opinion is secret and written by
 * someone other than the session user.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCCourseDetailAcitivity;
import com.peldavo.touchclass.TCOpinionDetailActivity;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyCourseDetailOpinionView extends MyCourseDetailView {


    protected OpinionListAdapter mOpinionListAdapter;
    /**
     * Null until the first successful response. Each response replaces it with its items list, and
     * updateOpinion edits it in place.
     */
    private ArrayList<Map> mOpinionList = null;

    public MyCourseDetailOpinionView(Context context) {
        super(context);
        mInflater.inflate(R.layout.mycoursedetail_view, this);
        mDetailListView = (ListView) findViewById(R.id.list);
        initLayout();
    }

    private void initOpinionList() {
        mOpinionListAdapter = new OpinionListAdapter(getContext());
        addHeaderView();
        mDetailListView.setAdapter(mOpinionListAdapter);
        mDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row, so list positions are one ahead of mOpinionList
                // indexes. Tapping position 3 opens the opinion at index 2.
                if (position == 0)
                    return;
                Map map = mOpinionList.get(position - 1);
                startOpinionDetailActivity(map);
            }
        });
    }

    private void startOpinionDetailActivity(Map data) {
        TCCourseDetailAcitivity activity = (TCCourseDetailAcitivity) getContext();
        Intent intent = new Intent(getContext(), TCOpinionDetailActivity.class);
        // The opinion map is converted to a HashMap so it can travel as a Serializable Intent
        // extra under the key Op_Id.
        HashMap<String, String> prevData = TCUtil.convertStringMapToHashMap(data);
        intent.putExtra("Op_Id", prevData);
        getContext().startActivity(intent);
    }


    @Override
    public void reloadData(boolean isAdjust) {
        requestOpinion();
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        initOpinionList();
        requestOpinion();
    }

    /**
     * Replaces the entry whose Op_Id matches the one in data, keeping its position, and redraws
     * the list. Only the first match is replaced. Nothing happens before the list has loaded or
     * when no id matches.
     */
    public void updateOpinion(Map data) {
        String currOpId = (String) data.get("Op_Id");

        if (mOpinionList == null)
            return;
        for (int i = 0; i < mOpinionList.size(); i++) {
            String op_id = (String) mOpinionList.get(i).get("Op_Id");
            if (op_id.equals(currOpId)) {
                mOpinionList.remove(i);
                mOpinionList.add(i, TCUtil.convertHashMapToStringMap(data));
                mOpinionListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public ListView getDetialList() {
        return mDetailListView;
    }


    public void requestOpinion() {
        setStatus(TCDefine.ViewStatus.LOADING, null);

        // 페이지 설정정보 추가
        mCourseMap.put("page", "1");
        mCourseMap.put("cnt", Integer.toString(30));


        // The course map, now carrying page 1 and a count of 30, is the request's whole parameter
        // set. Those two keys stay in mCourseMap afterwards.
        LmsRequest.opinionList(mCourseMap).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map data) {
                isAdject = false;
                // The list comes straight from the response, and the adapter is notified before
                // the empty check. A missing or empty items list therefore clears the rows and
                // shows the opinion-empty text.
                mOpinionList = (ArrayList<Map>) data.get("items");
                mOpinionListAdapter.notifyDataSetChanged();

                if (mOpinionList == null || mOpinionList.size() <= 0) {
                    String emptyText = getResources().getString(R.string.tc_opinion_empty);
                    setStatus(TCDefine.ViewStatus.EMPTY, emptyText);
                } else
                    setStatus(TCDefine.ViewStatus.COMPLETE, null);
            }

            @Override
            public void onFailed(String msg) {
                setStatus(TCDefine.ViewStatus.ERROR, null);
            }
        });
    }

    class OpinionListAdapter extends BaseAdapter {

        static final String TAG = "IntroduceListAdapter";

        private LayoutInflater inflater;
        private Context mContext;

        public OpinionListAdapter(Context context) {
            mContext = context;
        }

        /**
         * An opinion is locked for this user when Op_Secret is "1" and the writer's Mb_Mail
         * differs from the session email. Writers still see their own secret opinions in full.
         */
        private boolean isLockOpinion(Map data) {
            boolean isLock = false;
            String secretOp = (String) data.get("Op_Secret");
            String writerMail = (String) data.get("Mb_Mail");
            if (secretOp != null && secretOp.equals("1") && !TCSession.getInst().getEmail().equals(writerMail))
                isLock = true;
            return isLock;
        }


        /**
         * Two row types, locked and full, stop convertView reuse from handing one layout to a row
         * of the other kind, since their holders fill different fields.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Map data = mOpinionList.get(position);
            boolean isLock = isLockOpinion(data);
            // Type 0 is the locked layout and type 1 is the full layout.
            return isLock ? 0 : 1;
        }


        @Override
        public int getCount() {
            return mOpinionList == null ? 0 : mOpinionList.size();
        }

        @Override
        public Object getItem(int position) {
            return mOpinionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Map curOpinion = mOpinionList.get(position);
            View v = convertView;
            boolean isLock = isLockOpinion(curOpinion);
            ViewHolder holder;
            // A new row is inflated in the layout that matches its lock state. A reused view
            // already matches that state through getItemViewType, so its holder is reused as it
            // is.
            if (v == null) {
                final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                if (isLock) {
                    v = inflater.inflate(R.layout.course_opinion_lock_item, null);
                    holder.mNumberTextView = (TextView) v.findViewById(R.id.number_text);
                    holder.mDateTextView = (TextView) v.findViewById(R.id.opinion_date_text);
                    holder.mCommentCountText = (TextView) v.findViewById(R.id.opinion_comment_count_text);
                    v.setTag(holder);
                } else {
                    v = inflater.inflate(R.layout.course_opinion_item, null);
                    holder.mNumberTextView = (TextView) v.findViewById(R.id.number_text);
                    holder.mNameTextView = (TextView) v.findViewById(R.id.opinion_user_name_text);
                    holder.mDateTextView = (TextView) v.findViewById(R.id.opinion_date_text);
                    holder.mDescTextView = (TextView) v.findViewById(R.id.opinion_description_text);
                    holder.mUserImageView = (UseImageWithFrameView) v.findViewById(R.id.opinion_user_image);
                    holder.mAttachTypeTextView = (TextView) v.findViewById(R.id.opinion_attach_type);
                    holder.mCommentCountText = (TextView) v.findViewById(R.id.opinion_comment_count_text);
                    holder.mLikeCount = (TextView) v.findViewById(R.id.opinion_like_count_text);
                    holder.mSaveCount = (TextView) v.findViewById(R.id.opinion_save_count_text);
                    holder.mLockImageView = (ImageView) v.findViewById(R.id.lock_image);
                    v.setTag(holder);
                }

            } else {
                holder = (ViewHolder) v.getTag();
            }



            // These fields exist in both layouts: the date, the comment count and a 1-based
            // number, so index 0 shows 1.
            holder.mDateTextView.setText(TCTime.convertDate(getContext(),(String) curOpinion.get("Op_Date"),false));
            holder.mCommentCountText.setText((String) curOpinion.get("is_Comment"));
            holder.mNumberTextView.setText("" + (position + 1));

            // The remaining fields exist only in the full layout, so locked rows skip them.
            if (!isLock) {
                String adminFlag = (String) curOpinion.get("is_Admin");
                holder.mDescTextView.setText((String) curOpinion.get("Op_Desc"));
                // Any is_Admin value other than "0" shows the admin's image and name; a missing
                // flag falls back to the member's.
                if (adminFlag != null && !adminFlag.equals("0")) {
                    holder.mUserImageView.setDataAdmin((String) curOpinion.get("Mb_Mail"), (String) curOpinion.get("Ad_Img")
                            , (String) curOpinion.get("Ad_Name"), (String) curOpinion.get("Frame_AppImg"));
                    holder.mNameTextView.setText((String) curOpinion.get("Ad_Name"));
                } else {
                    holder.mUserImageView.setData((String) curOpinion.get("Mb_Mail"), (String) curOpinion.get("Mb_Img")
                            , (String) curOpinion.get("Mb_Name"), (String) curOpinion.get("Mb_Desc"),(String) curOpinion.get("Frame_AppImg"));
                    holder.mNameTextView.setText((String) curOpinion.get("Mb_Name"));
                }

                holder.mLikeCount.setText((String) curOpinion.get("is_Like"));
                holder.mSaveCount.setText((String) curOpinion.get("is_Store"));
                setTypeLabel(holder, curOpinion);

                // A secret opinion that reaches this branch belongs to the current user, so the
                // lock icon marks the user's own secret opinions.
                String op_secret = (String) curOpinion.get("Op_Secret");
                if (op_secret != null && op_secret.equals("1"))
                    holder.mLockImageView.setVisibility(View.VISIBLE);
                else
                    holder.mLockImageView.setVisibility(View.GONE);
            }
            return v;
        }

        /**
         * Picks one attachment label by priority: video, then any of Op_Img1 to Op_Img5, then
         * sticker, then file, then link. A field counts only when it is longer than 5 characters,
         * and a link only when it is longer than 55. For example, an opinion with a video and two
         * images gets the video label. With no attachment, the label is hidden.
         */
        void setTypeLabel(ViewHolder holder, Map<String, String> opData) {
            String attachText = null;
            String link = opData.get("Op_Link");
            String video = opData.get("Op_Mov");
            String sticker = opData.get("Op_Stk");
            String file = opData.get("Op_File");
            int imageAttCount = 0;
            for (int i = 1; i <= 5; i++) {
                String img_att = opData.get("Op_Img" + i);
                if (img_att != null && img_att.length() > 5)
                    imageAttCount++;
            }


            if (video != null && video.length() > 5) {
                attachText = getContext().getString(R.string.tc_prefix_video);
            } else if (imageAttCount > 0) {
                attachText = getContext().getString(R.string.tc_prefix_image);
            } else if (sticker != null && sticker.length() > 5) {
                attachText = getContext().getString(R.string.tc_prefix_sticker);
            } else if (file != null && file.length() > 5) {
                attachText = getContext().getString(R.string.tc_prefix_file);
            } else if (link != null && link.length() > 55) {
                attachText = getContext().getString(R.string.tc_prefix_link);
            }


            if (attachText != null) {
                holder.mAttachTypeTextView.setText(attachText);
                holder.mAttachTypeTextView.setVisibility(View.VISIBLE);
            } else
                holder.mAttachTypeTextView.setVisibility(View.GONE);

        }
    }

    /**
     * Caches a row's subviews. Locked rows fill only the number, date and comment count and leave
     * the other fields null.
     */
    public class ViewHolder {
        public TextView mNumberTextView;
        public TextView mNameTextView;
        public TextView mDateTextView;
        public TextView mDescTextView;
        public UseImageWithFrameView mUserImageView;
        public TextView mLikeCount;
        public TextView mSaveCount;
        public TextView mCommentCountText;
        public TextView mAttachTypeTextView;
        public ImageView mLockImageView;

    }

}
