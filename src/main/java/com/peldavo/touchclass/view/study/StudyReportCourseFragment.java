/*
 * Shows a study report as a list of courses, with a search box that fades in and filters the list
 * by course name, and a drop-down of three course types that requests a new report. onCreateView
 * looks up and wires the views, then sets a StudyAdapter on the RecyclerView. setResult moves the
 * "items" list from mStudyMap into that adapter, whose filter narrows the shown rows from a second
 * copy. mSelectIndex is shared by the drop-down click handler and CourseTypeAdapter, which
 * highlights that row. A course tap, at most once per 700 ms, starts TCCourseReportActivity with
 * the course map and hands its thumbnail to TCSession.
 */
package com.peldavo.touchclass.view.study;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCCourseReportActivity;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.KoreanTextMatcher;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCTransition;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyReportCourseFragment extends StudyFragment {
    private RecyclerView mRecyclerView;
    private ImageButton mSearchButton;
    private ImageButton mSearchCloseButton;
    private RelativeLayout mSearchLayout;

    private EditText mSearchEditText;
    private InputMethodManager imm;

    private Button mCourseSelectedButton;
    private TextView mCourstTypeTextVew;
    protected ListView mCourseListView;
    private CourseTypeAdapter mCourseTypeAdapter;
    /**
     * Index 0 to 2 of the chosen course-type row; the list click handler writes it and
     * CourseTypeAdapter reads it to pick the highlighted text color.
     */
    protected int mSelectIndex = 0;

    /**
     * String resources for the three course-type rows in list order; CourseTypeAdapter.getCount
     * returns 3 to match, and the click handler uses the same index to label the type text view.
     */
    private final int[] mResIds = {
            R.string.tc_total_course,
            R.string.tc_study_report_course_registed,
            R.string.tc_study_report_course_end
    };

    /**
     * Handler on the looper of the thread that creates the fragment; selectCourse uses it to clear
     * isClick after 700 ms.
     */
    Handler mHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.study_report_course, container, false);
        mRecyclerView = (RecyclerView)mRelativeLayout.findViewById(R.id.recycler_view);

        // init and initCourseList look views up in mRelativeLayout, so they follow the inflate;
        // the search listeners and setResult cast the RecyclerView's adapter to StudyAdapter,
        // which initStudyReport sets before any of them can run.
        init();
        initImm();
        initCourseList();
        initStudyReport();

        return mRelativeLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds a report already held in mStudyMap to the new adapter once the view exists.
        if(mStudyMap != null){
            setResult(mStudyMap);
        }
    }

    @Override
    public void setResult(Map map) {
        super.setResult(map);

        // A null or empty list shows the empty-content status; setData accepts null, and the
        // adapter then reports zero items.
        ArrayList<Map> items = (ArrayList<Map>)mStudyMap.get("items");

        if(items != null && items.size() > 0)
            hideStatus();
        else
            showStatus(TCDefine.ViewStatus.EMPTY, getString(R.string.tc_empty_content));

        ((StudyAdapter)mRecyclerView.getAdapter()).setData(items);
        // setData only swaps the lists, so this notify is what redraws the rows.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void initStudyReport() {
        LinearLayoutManager lm = new LinearLayoutManager(getContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 0;
            }
        };

        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setAdapter(new StudyAdapter());
    }

    private void init(){
        mSearchButton = (ImageButton) mRelativeLayout.findViewById(R.id.search_btn);
        mSearchCloseButton = (ImageButton) mRelativeLayout.findViewById(R.id.search_close_btn);
        mSearchLayout = (RelativeLayout)mRelativeLayout.findViewById(R.id.search_layout);
        mSearchEditText = (EditText)mRelativeLayout.findViewById(R.id.search_edit);
        mCourseSelectedButton = (Button)mRelativeLayout.findViewById(R.id.period_select_btn);

        mCourseSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCourseListView();
            }
        });

        mSearchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search layout is open here, so showSearchView fades it and the close button
                // out and brings the search button back.
                showSearchView();
                // Clearing the text also fires onTextChanged with "", so the filter runs twice
                // with an empty query; both passes restore the full list from mCourseListfilter.
                mSearchEditText.setText("");
                ((StudyAdapter)mRecyclerView.getAdapter()).getFilter().filter("");
                hideKeyboard();
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button is visible here, so showSearchView fades it out and fades in
                // the close button and the search layout.
                showSearchView();
                mSearchEditText.requestFocus();
                showKeyboard();
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every edit runs the adapter filter; the matching runs off the main thread and
            // publishResults then replaces the shown rows.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((StudyAdapter)mRecyclerView.getAdapter()).getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    hideKeyboard();
            }
        });
    }

    private void initCourseList(){
        mCourstTypeTextVew = (TextView)mRelativeLayout.findViewById(R.id.period_text);
        mCourseListView = (ListView)mRelativeLayout.findViewById(R.id.course_list);

        mCourseTypeAdapter = new CourseTypeAdapter(getContext());


        mCourseListView.setAdapter(mCourseTypeAdapter);

        mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mSelectIndex is set before showCourseListView runs below, because that call
                // notifies CourseTypeAdapter and the redraw highlights the new row.
                mCourstTypeTextVew.setText(getString(mResIds[position]));
                mSelectIndex = position;

                // convert the list position to the report type requested
                position = (position == 0 ? position : position + 1);
                // Together the two steps map rows 0, 1 and 2 to report types 1, 3 and 4: row 0
                // stays 0 and then becomes 1; row 1 becomes 2 and then 3; row 2 becomes 3 and then
                // 4.
                position = (position == 1 ? position : position + 1);
                requestReport(position, null);

                // The list is open when a row is tapped, so this call slides it closed.
                showCourseListView();
            }
        });
    }

    protected void showSearchView() {
        // The search button's visibility is the only state this toggle reads, so the button, the
        // close button and the search layout must change visibility together.
        if(mSearchButton.getVisibility() == View.VISIBLE){ // search on
            alpaAnimation(View.GONE, mSearchButton);
            alpaAnimation(View.VISIBLE, mSearchCloseButton, mSearchLayout);
        }else { // search off
            alpaAnimation(View.VISIBLE, mSearchButton);
            alpaAnimation(View.GONE, mSearchCloseButton, mSearchLayout);
        }
    }

    /**
     * Fades the targets in from alpha 0 to 1 when visibility is VISIBLE and out from 1 to 0
     * otherwise, accelerating over 400 ms.
     */
    private void alpaAnimation(final int visibility, View... targets){

        ViewAnimator.animate(targets)
                .alpha(visibility == View.VISIBLE ? 0 : 1, visibility == View.VISIBLE ? 1 : 0)
                .custom(new AnimationListener.Update<View>() {
                    @Override
                    public void update(View view, float value) {
                        // The custom value runs from 0 to 1, so this check passes on every update
                        // and the new visibility applies from the first frame on.
                        if (value >= 0) {
                            view.setVisibility(visibility);
                        }
                    }
                }, 0, 1)
                .accelerate()
                .duration(400)
                .start();
    }

    protected void showCourseListView(){

        // Copies the list's visibility from before the toggle: the status view goes GONE while the
        // list opens and becomes VISIBLE while it closes.
        if(mStatusView != null)
            mStatusView.setVisibility(mCourseListView.getVisibility());

        // isShow is true when the list is hidden, meaning this call opens it; the search button
        // stays disabled while the list is open.
        final boolean isShow = mCourseListView.getVisibility() != View.VISIBLE;
        mSearchButton.setEnabled(!isShow);

        // Opening slides the list from -200 to 0, raises its alpha from 0.7 to 1 and dims the
        // search button from 1 to 0.5; closing runs each range backwards, all within 300 ms.
        ViewAnimator.animate(mCourseListView)
                .translationY(isShow ? -200 : 0, isShow ? 0 : -200)
                .alpha(isShow ? 0.7f : 1, isShow ? 1 : 0.7f)
                .custom(new AnimationListener.Update<View>() {
                    @Override
                    public void update(View view, float value) {

                        // An opening list becomes VISIBLE at the update where value is 0, and a
                        // closing one goes GONE only at value 1, so it stays on screen while it
                        // slides up.
                        if(value == 0 && isShow)
                            view.setVisibility(view.VISIBLE);
                        else if(value == 1 && !isShow)
                            view.setVisibility(View.GONE);
                    }
                }, 0, 1)
                .andAnimate(mSearchButton)
                .alpha(isShow ? 1 : 0.5f, !isShow ? 1 : 0.5f)
                .accelerate()
                .duration(300)
                .start();

        // Redraws the type rows so the highlight follows mSelectIndex.
        mCourseTypeAdapter.notifyDataSetChanged();
    }


    private void initImm() {

        // Needs an attached activity; onCreateView calls it, and hideKeyboard and showKeyboard
        // both use the stored manager.
        imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
    }

    private void hideKeyboard() {

        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }
    private void showKeyboard() {
        // The keyboard request runs 200 ms later, after requestFocus and while the 400 ms fade-in
        // that showSearchView started is still running.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * The rows shown always come from mCourseList, which publishResults rewrites on each filter
     * pass, while mCourseListfilter keeps the full set to filter from.
     */
    class StudyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        private ArrayList<Map> mCourseList = null;
        private ArrayList<Map> mCourseListfilter = null;
        /**
         * A single Filter instance is reused, so a new filter call replaces any earlier request
         * that has not run yet.
         */
        private final Filter filter = new FakeSearchFilter();

        public void setData(ArrayList courseList) {
            // mCourseList is a copy of the caller's list, so publishResults clears and refills
            // that copy and leaves the list that mStudyMap holds under "items" intact.
            // mCourseListfilter is a separate copy, and every filter pass reads from that copy.
            mCourseList = courseList != null ? new ArrayList<Map>(courseList) : null;
            mCourseListfilter = mCourseList != null ? new ArrayList<>(mCourseList) : new ArrayList<Map>();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CourseHolder(LayoutInflater.from(getContext()).inflate(R.layout.study_course_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CourseHolder bindHolder = (CourseHolder) holder;

            bindHolder.bindView(getCouserItem(position));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map couserData = getCouserItem(position);
                    ImageView thumbImageView = (ImageView)v.findViewById(R.id.course_thumnail_image);
                    Rect rect = TCTransition.getRect(thumbImageView);
                    // The thumbnail's vertical offset is the row's top in the list plus the
                    // thumbnail's top in the row plus 149 dp in pixels; a row at 300 px, a
                    // thumbnail at 10 px and 149 dp as 447 px at density 3 give 757.
                    int heightOffset = v.getTop() + thumbImageView.getTop() + (int)TCUtil.convertDpToPixel(149, getActivity());
                    selectCourse(rect.left, heightOffset, thumbImageView, couserData, thumbImageView.getDrawable(), "no");
                }
            });
        }

        @Override
        public int getItemCount() {
            // mCourseList is null until setData gets a list, so the list starts with no rows.
            return mCourseList == null ? 0 : getCouserCount();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private int getCouserCount() {
            return mCourseList != null ? mCourseList.size() : 0;
        }

        private Map getCouserItem(int position) {
            return mCourseList != null ? mCourseList.get(position) : null;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        class FakeSearchFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // An empty or null query returns the whole source copy; the close button and a
                // cleared field both take this path.
                if (TextUtils.isEmpty(constraint)) {
                    results.values = mCourseListfilter;
                    results.count = mCourseListfilter.size();
                } else {
                    List<Map> newList = new ArrayList<>();
                    // The query and each course name are both lowercased, so Latin letters match
                    // regardless of case; KoreanTextMatcher decides whether a name matches.
                    KoreanTextMatcher matcher = new KoreanTextMatcher(constraint.toString().toLowerCase());

                    for (Map item : mCourseListfilter) {
                        // Each item needs a String under "Cs_Name", which the cast and the
                        // lowercasing rely on.
                        String csname = ((String)item.get("Cs_Name")).toLowerCase();
                        if (matcher.match(csname).success()) {
                            newList.add(item);
                        }
                    }
                    results.count = newList.size();
                    results.values = newList;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Does nothing until setData has supplied a list. A result count of 0 shows the
                // empty-search message, even when the source list itself is empty.
                if(mCourseList != null){
                    mCourseList.clear();

                    if(results.count == 0)
                        showStatus(TCDefine.ViewStatus.EMPTY, getResources().getString(R.string.tc_empty_search_result));
                    else{
                        mCourseList.addAll((List<Map> )results.values);
                        hideStatus();
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds one course row; the constructor looks its views up once and bindView refills them on
     * each bind.
     */
    class CourseHolder extends RecyclerView.ViewHolder{

        ImageView mCourseThumbImageView;
        ImageView mCourseStateImageView;
        TextView mCsNameTextView;
        TextView mProgressTextView;

        public CourseHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View view) {
            mCourseThumbImageView = (ImageView)view.findViewById(R.id.course_thumnail_image);
            mCourseStateImageView = (ImageView)view.findViewById(R.id.course_state_image);
            mCsNameTextView = (TextView)view.findViewById(R.id.cs_name);
            mProgressTextView = (TextView)view.findViewById(R.id.course_progress_text);
        }

        public void bindView(Map couserData) {
            String imageUrl = (String)couserData.get("Ct_Img");

            // A null or empty Ct_Img skips the load and shows nocover.
            if(imageUrl != null && !imageUrl.equals(""))
                Glide.with(getContext()).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(imageUrl, "s")))
                        .transition(new DrawableTransitionOptions().crossFade())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                mCourseThumbImageView.setImageResource(R.drawable.nocover);
                                // Returning false lets Glide carry on with its own handling of the
                                // target after this listener sets the image.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                mCourseThumbImageView.setImageDrawable(resource);
                                return false;
                            }
                        }).placeholder(R.drawable.nocover).into(mCourseThumbImageView);
            else
                mCourseThumbImageView.setImageResource(R.drawable.nocover);

            mCsNameTextView.setText((String)couserData.get("Cs_Name"));
            mProgressTextView.setText((String)couserData.get("percent"));
            TCImage.setCoursetStateImage(TCTime.getMcStatus(couserData, 1), mCourseStateImageView, 0);
        }
    }

    /**
     * Drop-down of three course types; rows carry no item objects, so getItem returns null and
     * getItemId returns the position.
     */
    class CourseTypeAdapter extends BaseAdapter {

        private ColorStateList mNormalColor;
        private ColorStateList mSelectedColor;

        public CourseTypeAdapter(Context context) {
            mNormalColor = ContextCompat.getColorStateList(getContext(), R.color.curriculum_title_normal_in_opinion);
            mSelectedColor = ContextCompat.getColorStateList(getContext(), R.color.curriculum_title_selected_in_opinion);
        }

        public class ViewHolder{
            public TextView mCourseTitle;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            View v = convertView;
            // A row is inflated only when no recycled view is passed in, and its ViewHolder goes
            // in the tag so later calls skip the TextView lookup.
            if(v == null){
                holder = new ViewHolder();
                v = getLayoutInflater().inflate(R.layout.ranking_course_list_item, null);
                holder.mCourseTitle = (TextView)v.findViewById(R.id.course_name_text);
                v.setTag(holder);
            }else{
                holder = (ViewHolder)v.getTag();
            }

            holder.mCourseTitle.setText(getString(mResIds[position]));

            // Every row gets a color each time it is drawn, so a recycled view never keeps the
            // selected color from an earlier position.
            if(mSelectIndex == position){
                holder.mCourseTitle.setTextColor(mSelectedColor);
            }else{
                holder.mCourseTitle.setTextColor(mNormalColor);
            }

            return v;
        }
    }

    /**
     * True from a course tap until the 700 ms reset, and further taps are ignored while it is set.
     */
    boolean isClick = false;
    public void selectCourse(final int l, final int t, final View thumbImageView, Map<String, String> courseData, final Drawable drawable, final String isLecture){

        // A second tap within 700 ms returns here without opening another report.
        if(isClick)
            return;

        isClick = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isClick = false;
            }
        }, 700);

        // A HashMap is Serializable, so putExtra can store the converted course map under
        // "coursedata".
        HashMap map = TCUtil.convertStringMapToHashMap(courseData);

        Intent intent = new Intent(getActivity(), TCCourseReportActivity.class);
        intent.putExtra("coursedata", map);
        // newDrawable gives a new Drawable that shares the thumbnail's constant state, so the next
        // screen does not hold this row's Drawable instance; a null thumbnail stores null.
        TCSession.getInst().setCstImage(drawable != null ? drawable.getConstantState().newDrawable() : null);

        getActivity().startActivity(intent);
    }
}
