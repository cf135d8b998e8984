/*
 * Binds a list of alarm entries to RecyclerView rows, where each entry is a map whose "Push" map
 * holds a Type and whose "Details" map holds the payload. getItemViewType turns the push type, and
 * for opinions whether a first image is present, into one of five row kinds. onCreateViewHolder
 * inflates the matching layout and ViewHolder looks up only the views that layout has;
 * onBindViewHolder then hands the Details map to the setter for that kind. A tap reads the push
 * type again and opens the opinion detail screen or the notice screen. Rows are appended with
 * setData and removed with clear.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCNoticeActivity;
import com.peldavo.touchclass.TCOpinionDetailActivity;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.ArrayList;
import java.util.Map;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.ViewHolder> {
    static final String TAG = "AlarmListAdapter";
    /**
     * Value 4 marks every row that is not an opinion, comment or hashtag alarm; these rows all use
     * the notice layout.
     */
    public static final int TYPE_COMMON = 4;

    /**
     * The five kind values run from 0 to 4 and are the values getViewTypeCount counts.
     */
    public static final int TYPE_OPINION = 0;
    public static final int TYPE_OPINION_IMAGE = 3;
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_HASHTAG = 2;

    /**
     * Created on the first onCreateViewHolder call from mContext and then reused for every later
     * inflation.
     */
    private LayoutInflater mInflater = null;
    /**
     * Each entry holds a "Push" map with the alarm "Type" and a "Details" map with the fields that
     * the setters read.
     */
    private ArrayList<Map> mAlarmList = new ArrayList<Map>();
    /**
     * Used for inflation, string resources, date formatting and Glide loads.
     */
    private Context mContext;

    /**
     * Empties the list and notifies, so all rows disappear at once.
     */
    public void clear() {
        mAlarmList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows instead of replacing them, so call clear() first to replace
     * the list. No change notification is sent here.
     */
    public void setData(ArrayList<Map> list) {
        mAlarmList.addAll(list);
    }

    public AlarmListAdapter(Context context) {
        mContext = context;
    }

    // getItemView type : 알람 타입에 따라 뷰 타입 리턴 0 - 의견, 1 - 댓글, 2 - 해시태그, 3 - 이미지 의견, 4 - 그 외
    @Override
    public int getItemViewType(int position) {
        if (mAlarmList == null) return TYPE_OPINION;
        // A null Type gives TYPE_OPINION. "Notice", "StudyPush", "Push" and any unknown type all
        // give TYPE_COMMON.
        Map item = mAlarmList.get(position);
        Map<String, String> pushdata = (Map<String, String>) item.get("Push");
        String pushtype = pushdata.get("Type");
        if (pushtype == null) return TYPE_OPINION;
        else if (pushtype.equals("Opinion")) {
            Map<String, String> data = (Map<String, String>) item.get("Details");
            if (data == null) return TYPE_OPINION;
            // The first image decides the layout: "abcd" (4 chars) gives TYPE_OPINION_IMAGE, while
            // null, "" or "abc" fall back to the plain opinion row.
            String image = data.get("Op_Img1");
            if (image != null && image.length() > 3) return TYPE_OPINION_IMAGE;
            return TYPE_OPINION;
        }
        else if (pushtype.equals("Comment")) return TYPE_COMMENT;
        else if (pushtype.equals("Hash_Tag")) return TYPE_HASHTAG;

        return TYPE_COMMON;
    }

    public int getViewTypeCount() {
        // Matches the five kind constants, values 0 to 4.
        return 5;
    }

    public Object getItem(int position) {
        // Returns the raw entry map, which the click listener reads when a row is tapped.
        return mAlarmList.get(position);
    }

    @Override
    public int getItemCount() {
        if (mAlarmList == null) return 0;
        else
            return mAlarmList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids move with rows when entries are added or cleared.
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        if (mInflater == null)
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;

        // Comment and hashtag alarms share one layout, and TYPE_COMMON or any other value falls
        // through to the notice layout.
        if (viewType == TYPE_OPINION) view = mInflater.inflate(R.layout.alarm_list_opinion_item, parent, false);
        else if (viewType == TYPE_COMMENT || viewType == TYPE_HASHTAG) view = mInflater.inflate(R.layout.alarm_list_comment_item, parent, false);
        else if (viewType == TYPE_OPINION_IMAGE) view = mInflater.inflate(R.layout.alarm_list_opinion_image_item, parent, false);
        else {
            view = mInflater.inflate(R.layout.alarm_list_notice_item, parent, false);
        }

        // The view type is passed in so the holder looks up only the views this layout contains.
        final ViewHolder viewHolder = new ViewHolder(view, viewType);
        // One listener is set per holder when it is created, so it reads the position at click
        // time, because a recycled holder later shows other rows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = viewHolder.getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or the data changed before the
                // next layout, and then the tap is ignored.
                if (position == RecyclerView.NO_POSITION) return;

                Map item = (Map) getItem(position);
                Map<String, String> data = null;
                Map<String, String> pushdata = (Map<String, String>) item.get("Push");
                String pushtype = pushdata.get("Type");
                // A null type does nothing, and so does a type that matches none of the branches
                // below.
                if (pushtype == null) return;

                // Opinion, Comment and Hash_Tag alarms all open the same detail screen with the
                // entry's Details map.
                if (pushtype.equals("Opinion"))
                    startOpinionDetail(parent.getContext(),(Map<String, String>) item.get("Details"));
                else if (pushtype.equals("Comment") || pushtype.equals("Hash_Tag"))
                    startOpinionDetail(parent.getContext(),(Map<String, String>) item.get("Details"));
                else if (pushtype.equals("Notice") || pushtype.equals("StudyPush") || pushtype.equals("Push")) {
                    data = (Map<String, String>) item.get("Details");

                    Intent intent = new Intent(parent.getContext(), TCNoticeActivity.class);
                    // The notice screen receives the details and also the push type, so it can
                    // tell Notice, StudyPush and Push apart.
                    intent.putExtra("notice_data", TCUtil.convertStringMapToHashMap(data));
                    intent.putExtra("notice_type", pushtype);
                    // NEW_TASK lets the start succeed even when the parent's context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parent.getContext().startActivity(intent);
                }


            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 리스트 틀에 데이터 매핑
        int viewType = holder.getItemViewType();
        Map<String, String> data = null;
        Map item = mAlarmList.get(position);
        Map<String, String> pushdata = (Map<String, String>) item.get("Push");
        String pushtype = pushdata.get("Type");
        data = (Map<String, String>) item.get("Details"); // 의견, 댓글 데이터
        // Any exception while binding, such as a cast or a missing key, is caught and printed, so
        // one bad entry cannot stop the list. That row keeps only the views set before the
        // failure.
        try {
            if (viewType == TYPE_HASHTAG)
                setHashTypeData(holder, data);
            else if (viewType == TYPE_COMMENT)
                setCommentTypeData(holder, data);
            else if (viewType == TYPE_OPINION)
                setOpinionTypeData(holder, data);
            else if (viewType == TYPE_OPINION_IMAGE)
                setOpinionImageTypeData(holder, data);
            else {
                // Common rows split again by push type: StudyPush gives the message style, Push
                // gives the push style, and Notice or any unknown type gives the notice style.
                if (pushtype.equals("StudyPush"))
                    setMsgTypeData(holder, data);
                else if (pushtype.equals("Push"))
                    setPushTypeData(holder, data);
                else
                    setNoticeTypeData(holder, data);
            }
        }
        catch (Exception e) {
            TCUtil.printStatckTrack(e);
        }
    }

    /**
     * Non-empty text is shown. Empty text collapses the view (GONE) when the attachment label is
     * visible, so the label stands alone, and otherwise only hides it (INVISIBLE), so the row
     * keeps its height.
     */
    private void setOpinionText(ViewHolder holder, String text, boolean typeVisible) {
        if (text != null && text.length() > 0) {
            holder.mOpinionText.setVisibility(View.VISIBLE);
            holder.mOpinionText.setText(text);
        }
        else {
            if (typeVisible)
                holder.mOpinionText.setVisibility(View.GONE);
            else
                holder.mOpinionText.setVisibility(View.INVISIBLE);
        }
    }

    private void setOpinionCommonData(ViewHolder holder, Map data) {
        // 의견, 댓글, 해시태그 타입에서 공통으로 사용되는 코드들
        String adminYn = (String) data.get("is_Admin");

        String userName = (String) data.get("Mb_Name");
        String userImage = (String) data.get("Mb_Img");
        String userEmail = (String) data.get("Mb_Mail");
        // When is_Admin is "1", the name, image and mail come from the Ad_ fields instead. Mb_Desc
        // and Frame_AppImg are always taken from the member fields.
        if (adminYn.equals("1")) {
            userName = (String) data.get("Ad_Name");
            userImage = (String) data.get("Ad_Img");
            userEmail = (String) data.get("Ad_Mail");
        }
        holder.mUserName.setText(userName);
        // The user image view receives mail, image, name, description and frame image together.
        holder.mUserImage.setData(userEmail, userImage, userName, (String) data.get("Mb_Desc"), (String) data.get("Frame_AppImg"));
    }

    private void setOpinionImageTypeData(ViewHolder holder, Map data) {
        String opinionText = (String) data.get("Op_Desc");

        setOpinionCommonData(holder, data);

        // Unlike setOpinionText, the text is made visible even when Op_Desc is empty.
        holder.mOpinionText.setText(opinionText);
        holder.mOpinionText.setVisibility(View.VISIBLE);

        holder.mType.setText(mContext.getResources().getString(R.string.tc_new_opinion));

        Object order = data.get("Cc_Order");
        Object page = data.get("Pg_Order");

        // Course order and page are passed as plain objects into the resource format. The result
        // is parsed as HTML, so markup in the resource shows as styling.
        String format = String.format(mContext.getResources().getString(R.string.tc_curriculum_page_1), order, page);

        holder.mCourseOrderText.setText(Html.fromHtml(format));
        holder.mProgressTitleText.setText((String) data.get("Cs_Name"));
        holder.mDateText.setText(TCTime.convertDate(mContext, (String)data.get("Op_Date"), false));

        String image = (String) data.get("Op_Img1");

        // The image path is resized with "s", passed through SecureUtil.getUrl and loaded by Glide
        // into the thumbnail.
        Glide.with(mContext).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(image, "s"))).into(holder.mOpinionImage);

        // setPadding takes pixels: 10 left and right, 2 top and bottom, around the course name.
        holder.mProgressTitleText.setPadding(10, 2, 10, 2);
    }

    private void setOpinionTypeData(ViewHolder holder, Map data) {

        String opinionText = (String) data.get("Op_Desc");

        setOpinionCommonData(holder, data);

        holder.mType.setText(mContext.getResources().getString(R.string.tc_new_opinion));
        Object order = data.get("Cc_Order");
        Object step = data.get("Pg_Order");
        String format = String.format(mContext.getResources().getString(R.string.tc_curriculum_page_1), order, step);

        holder.mCourseOrderText.setText(Html.fromHtml(format));
        holder.mProgressTitleText.setText((String) data.get("Cs_Name"));
        holder.mDateText.setText(TCTime.convertDate(mContext, (String)data.get("Op_Date"), false));

        holder.mProgressTitleText.setPadding(10, 2, 10, 2);

        // setTypeLabel must run before setOpinionText, because setOpinionText reads the label's
        // visibility.
        setTypeLabel(holder, data);

        setOpinionText(holder, opinionText, (holder.mOpinionAttachTypeText.getVisibility() == View.VISIBLE));
    }

    private void setHashTypeData(ViewHolder holder, Map data) {
        String opinionText = (String) data.get("Op_Desc");
        String commentText = (String) data.get("Cm_Desc");
        setOpinionCommonData(holder, data);

        // The comment text goes through TCString.convertHashTag before display and is collapsed
        // when empty.
        if (commentText != null && commentText.length() > 0) {
            holder.mCommentText.setVisibility(View.VISIBLE);
            holder.mCommentText.setText(TCString.convertHashTag(commentText));
        }
        else
            holder.mCommentText.setVisibility(View.GONE);

        // This prefixes the name that setOpinionCommonData has just set, so the order of these two
        // calls matters.
        holder.mUserName.setText("@" + holder.mUserName.getText().toString());

        // Hashtag rows hide the type label and comment count. Comment rows, which use the same
        // layout, set both visible.
        holder.mType.setVisibility(View.GONE);
        holder.mCommentCountText.setVisibility(View.GONE);

        Object order = data.get("Cc_Order");
        Object step = data.get("Pg_Order");
        String format = String.format(mContext.getResources().getString(R.string.tc_curriculum_page_1), order, step);

        holder.mCourseOrderText.setText(Html.fromHtml(format));
        holder.mProgressTitleText.setText((String) data.get("Cs_Name"));
        // Hashtag and comment rows are dated by the comment (Cm_Date), while opinion rows use
        // Op_Date.
        holder.mDateText.setText(TCTime.convertDate(mContext, (String)data.get("Cm_Date"), false));

        Log.e(TAG, "setCommentTypeData" + (String) data.get("Cc_Order") + (String) data.get("Cs_Name"));

        holder.mProgressTitleText.setPadding(10, 2, 10, 2);

        setTypeLabel(holder, data);

        setOpinionText(holder, opinionText, (holder.mOpinionAttachTypeText.getVisibility() == View.VISIBLE));
    }

    private void setCommentTypeData(ViewHolder holder, Map data) {
        String opinionText = (String) data.get("Op_Desc");
        String commentText = (String) data.get("Cm_Desc");
        setOpinionCommonData(holder, data);

        if (commentText != null && commentText.length() > 0) {
            holder.mCommentText.setVisibility(View.VISIBLE);
            holder.mCommentText.setText(TCString.convertHashTag(commentText));
        }
        else
            holder.mCommentText.setVisibility(View.GONE);

        holder.mType.setVisibility(View.VISIBLE);
        holder.mType.setText(mContext.getResources().getString(R.string.tc_comment));
        // is_Comment is shown as the count, and the string concatenation accepts any value type.
        holder.mCommentCountText.setText("" + data.get("is_Comment"));
        holder.mCommentCountText.setVisibility(View.VISIBLE);

        String format = String.format(mContext.getResources().getString(R.string.tc_curriculum_page_1),  data.get("Cc_Order"), data.get("Pg_Order"));

        holder.mCourseOrderText.setText(Html.fromHtml(format));
        holder.mProgressTitleText.setText((String) data.get("Cs_Name"));
        holder.mDateText.setText(TCTime.convertDate(mContext, (String)data.get("Cm_Date"), false));

        Log.e(TAG, "setCommentTypeData" + (String) data.get("Cc_Order") + (String) data.get("Cs_Name"));

        holder.mProgressTitleText.setPadding(10, 2, 10, 2);

        setTypeLabel(holder, data);

        setOpinionText(holder, opinionText, (holder.mOpinionAttachTypeText.getVisibility() == View.VISIBLE));
    }

    /**
     * The label has three cases: a course name with a non-empty CsT_Id gets a rounded badge, a
     * non-empty Gr_Id alone gives the group-notice text, and otherwise the general-notice text is
     * used.
     */
    private void setNoticeTypeData(ViewHolder holder, Map data) {

        holder.mOpinionText.setText((String) data.get("Nt_Title"));
        holder.mDateText.setText(TCTime.convertDate(mContext, (String)data.get("Nt_Date"), false));

        String subjectName = (String) data.get("Cs_Name");
        String subjectTypeId = (String) data.get("CsT_Id");
        String groupId = (String) data.get("Gr_Id");

        if (subjectName != null && subjectTypeId != null && subjectTypeId.length() > 0) {
            holder.mProgressTitleText.setBackgroundResource(R.drawable.round_notice_group_shape);
            holder.mProgressTitleText.setText(subjectName);
            holder.mProgressTitleText.setPadding(10, 2, 10, 2);
        }
        else {

            if (groupId != null && groupId.length() > 0) {
                // Notice, study-push and push rows share holders, so the branches without a badge
                // reset the background and padding that a recycled badge row may have left behind.
                holder.mProgressTitleText.setBackgroundColor(0);
                holder.mProgressTitleText.setText(mContext.getResources().getString(R.string.tc_group_notice));
                holder.mProgressTitleText.setPadding(0, 0, 0, 0);
            }
            else {
                holder.mProgressTitleText.setBackgroundColor(0);
                holder.mProgressTitleText.setText(mContext.getResources().getString(R.string.tc_general_notice2));
                holder.mProgressTitleText.setPadding(0, 0, 0, 0);
            }
        }

        // The icon and its circle are set on every bind, because message and push rows reuse the
        // same holder with different icons.
        holder.mNoticImage.setBackgroundResource(R.drawable.circle_shape_black);
        holder.mNoticImage.setImageResource(R.drawable.i_noti);

        holder.mUserName.setText(mContext.getResources().getString(R.string.tc_notice));
    }

    /**
     * Differs from setPushTypeData only in the orange circle and the privacy-notice label.
     */
    private void setMsgTypeData(ViewHolder holder, Map data) {
        holder.mUserName.setText(mContext.getResources().getString(R.string.tc_puch_alarm));
        holder.mNoticImage.setImageResource(R.drawable.i_my_push);
        holder.mNoticImage.setBackgroundResource(R.drawable.circle_shape_orange_v3);
        holder.mOpinionText.setText((String) data.get("Ps_Msg"));
        holder.mDateText.setText(TCTime.convertDate(mContext, (String)data.get("Ps_Date"), false));
        holder.mProgressTitleText.setText(mContext.getResources().getString(R.string.tc_privacy_notice));
        holder.mProgressTitleText.setBackgroundColor(0);
        holder.mProgressTitleText.setPadding(0, 0, 0, 0);
    }

    /**
     * Differs from setMsgTypeData only in the blue circle and the message label.
     */
    private void setPushTypeData(ViewHolder holder, Map data) {
        holder.mUserName.setText(mContext.getResources().getString(R.string.tc_puch_alarm));
        holder.mNoticImage.setImageResource(R.drawable.i_my_push);
        holder.mNoticImage.setBackgroundResource(R.drawable.circle_shape_blue_v3);
        holder.mOpinionText.setText((String) data.get("Ps_Msg"));
        holder.mDateText.setText(TCTime.convertDate(mContext, (String)data.get("Ps_Date"), false));
        holder.mProgressTitleText.setText(mContext.getResources().getString(R.string.tc_message));
        holder.mProgressTitleText.setBackgroundColor(0);
        holder.mProgressTitleText.setPadding(0, 0, 0, 0);
    }

    /**
     * Picks one attachment label in a fixed priority: video, then image, then sticker, then link.
     * For example, with Op_Mov empty and Op_Img2 set to "img/a.jpg" (9 chars), the image label
     * wins even when a sticker is also present.
     */
    private void setTypeLabel(ViewHolder holder, Map<String, String> data) {
        String link = data.get("Op_Link");
        String movie = data.get("Op_Mov");
        String sticker = data.get("Op_Stk");
        int imageCount = 0;
        // Op_Img1 to Op_Img5 are checked, and each path longer than 5 chars counts as an image.
        for (int i = 1; i <= 5; i++) {
            String image = data.get("Op_Img" + i);
            if (image != null && image.length() > 5)
                imageCount++;
        }

        String typeText = null;
        if (movie != null && movie.length() > 5) {
            typeText = mContext.getString(R.string.tc_prefix_video);
        }
        else if (imageCount > 0) {
            typeText = mContext.getString(R.string.tc_prefix_image);
        }
        else if (sticker != null && sticker.length() > 5) {
            typeText = mContext.getString(R.string.tc_prefix_sticker);
        }
        else if (link != null && link.length() > 55) {
            typeText = mContext.getString(R.string.tc_prefix_link);
        }

        // The null checks let one method serve both layouts: the opinion layout has only the
        // opinion label, while the comment layout has both labels.
        if (holder.mOpinionAttachTypeText != null) {
            if (typeText != null) {
                holder.mOpinionAttachTypeText.setText(typeText);
                holder.mOpinionAttachTypeText.setVisibility(View.VISIBLE);
            }
            else {
                holder.mOpinionAttachTypeText.setVisibility(View.GONE);
            }
        }

        if (holder.mCommentAttachTypeText != null) {
            String comment_sticker = data.get("Cm_Stk");
            String comment_image = data.get("Cm_Img");
            // For the comment's own attachment, a sticker over 5 chars wins over an image, which
            // needs over 55 chars.
            if (comment_sticker != null && comment_sticker.length() > 5) {
                holder.mCommentAttachTypeText.setText(mContext.getString(R.string.tc_prefix_sticker));
                holder.mCommentAttachTypeText.setVisibility(View.VISIBLE);
            }
            else if (comment_image != null && comment_image.length() > 55) {
                holder.mCommentAttachTypeText.setText(mContext.getString(R.string.tc_prefix_image));
                holder.mCommentAttachTypeText.setVisibility(View.VISIBLE);
            }
            else {
                holder.mCommentAttachTypeText.setVisibility(View.GONE);
            }
        }
    }

    private void startOpinionDetail(final Context context, Map<String, String> data){
        Intent intent = new Intent(context, TCOpinionDetailActivity.class);
        // The whole Details map is sent, converted to a HashMap, under the extra key "Op_Id".
        intent.putExtra("Op_Id", TCUtil.convertStringMapToHashMap(data));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Which fields are looked up depends on the view type, and fields that a layout does not use
     * stay null. The setters chosen in onBindViewHolder touch only the fields their layout has.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public UseImageWithFrameView mUserImage;
        public TextView mUserName = null;
        public TextView mOpinionText = null;
        public ImageView mOpinionImage = null;
        public TextView mDateText = null;
        public TextView mType = null;
        public TextView mProgressTitleText = null;
        public TextView mCourseOrderText = null;
        public TextView mOpinionAttachTypeText = null;
        public TextView mCommentText = null;
        public TextView mCommentCountText = null;
        public TextView mCommentAttachTypeText = null;

        public ImageView mNoticImage = null;

        public ViewHolder(View itemView, final int viewType) {
            super(itemView);

            // Comment and hashtag layouts also provide the comment text, count and both attachment
            // labels.
            if (viewType == TYPE_COMMENT || viewType == TYPE_HASHTAG) {
                mUserImage = itemView.findViewById(R.id.alarm_user_image);
                mCommentCountText = itemView.findViewById(R.id.alarm_comment_count_text);
                mCommentText = itemView.findViewById(R.id.alarm_comment_text);
                mCourseOrderText = itemView.findViewById(R.id.course_order);
                mOpinionAttachTypeText = itemView.findViewById(R.id.alarm_opinion_attach_type_text);
                mCommentAttachTypeText = itemView.findViewById(R.id.alarm_comment_attach_type_text);
            }
            else if(viewType == TYPE_OPINION) {
                mUserImage = itemView.findViewById(R.id.alarm_user_image);
                mCourseOrderText = itemView.findViewById(R.id.course_order);
                mOpinionAttachTypeText = itemView.findViewById(R.id.alarm_opinion_attach_type_text);
            }
            else if(viewType == TYPE_OPINION_IMAGE) {
                mUserImage = itemView.findViewById(R.id.alarm_user_image);
                mCourseOrderText = itemView.findViewById(R.id.course_order);
                mOpinionImage = itemView.findViewById(R.id.alarm_opinion_image);
            }
            else {
                // Common rows add only the type icon on top of the shared fields below.
                mNoticImage = (ImageView) itemView.findViewById(R.id.alarm_icon_type_image_text);
            }

            // These five views are looked up for every layout, and the setters for all kinds write
            // to them.
            mUserName = itemView.findViewById(R.id.alarm_user_name);
            mDateText = itemView.findViewById(R.id.alarm_date);
            mProgressTitleText = itemView.findViewById(R.id.alarm_progress_title_text);
            mOpinionText = itemView.findViewById(R.id.alarm_opinion_text);
            mType = itemView.findViewById(R.id.alarm_type_text);
        }
    }
}
