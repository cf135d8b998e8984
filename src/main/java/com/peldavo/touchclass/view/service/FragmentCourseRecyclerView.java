/*
 * Shows a course list in a RecyclerView grid whose layout depends on mCourseUIStyle and
 * mCourseType, both inherited from FragmentCourse. onCreateView inflates the layout, and
 * onViewCreated then runs initCourseList. That method sizes thumbnails from the screen, picks a
 * span count and installs CourseRecyclerAdapter with a span lookup that stretches header rows
 * across the grid. The adapter maps each position to a header or a course row through mIndexPaths,
 * or, for style 10, to alternating header and horizontal-strip rows, each strip with its own
 * CourseItemRecyclerAdapter. Holders read course fields from maps in mCourseGroupingDic, and a
 * static map keeps each strip's scroll position across rebinds.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentCourseRecyclerView extends FragmentCourse {
    /**
     * View type for section header rows. The span lookup gives these the full row width, and
     * SpacesItemDecoration gives them no side insets.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CONTENT = 1;

    protected RecyclerView mCourseListView;
    protected CourseRecyclerAdapter mCourseListAdapter;

    /**
     * Thumbnail size in pixels, computed once in initCourseList. CourseHolder applies it to every
     * non-style-12 card so the cards fill their columns exactly.
     */
    protected int mThumbWidth;
    protected int mThumbHeight;
    /**
     * Gap in pixels (20dp) used between columns and at both grid edges. It is also the base for
     * the strip decoration and for the strip scroll restore.
     */
    private int mSpace;
    /**
     * Column count of the outer grid. For style 10 it is first used to size thumbnails and then
     * reset to 1.
     */
    private int mSpanCount;

    /**
     * Static store of horizontal strip scroll state, keyed by group id plus "position" or
     * "xOffset". Being static, it outlives holders and fragment instances within the same process.
     */
    private static final Map mXOffsetDic = new HashMap<String, Integer>();

    public FragmentCourseRecyclerView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_course_recycler, container, false);
        // These views must exist before onViewCreated calls initCourseList, which adds decorations
        // and the adapter to mCourseListView.
        mCourseListView = view.findViewById(R.id.course_list);
        mEmptyTextView = view.findViewById(R.id.empty_text);

        initCourseRefreshLayout(view);
        // The empty-state check runs for every group except the search list; a null group id also
        // gets it.
        if (mGrId == null || !mGrId.equals("Search")) {
            updateEmpty();
        }
        return view ;
    }

    public void setBackgroundId(int id) {
        // Turns the color resource id into a color value first, because setBackgroundColor would
        // read a raw resource id as a color.
        int backgroundId = ContextCompat.getColor(this.getContext(), id);
        mCourseRefreshLayout.setBackgroundColor(backgroundId);
    }

    /**
     * Builds the grid: computes the screen diagonal, chooses columns, derives thumbnail size and
     * spacing, then attaches the layout manager and adapter. It must run after onCreateView, and
     * each call adds another SpacesItemDecoration to the list.
     */
    public void initCourseList() {
        mCourseListAdapter = new CourseRecyclerAdapter();

        // Open courses (type 2) get their own background color, except in the search group.
        if (mCourseType == 2 && ! mGrId.equals("Search")) {
            setBackgroundId(R.color.course_open_background_color);
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // The display width in pixels feeds the column arithmetic below, and the metrics give the
        // dpi for the diagonal.
        display.getSize(size);

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        //dm.widthPixels,dm.heightPixels 값 double 로 나눠서 pow연산
        double x = Math.pow((double)dm.widthPixels / (double)dm.densityDpi, 2);
        double y = Math.pow((double)dm.heightPixels / (double)dm.densityDpi, 2);
        // inch 사이즈값
        double screenInches = Math.sqrt(x + y);

        //20dp
        int spacePixel =  (int) TCUtil.convertDpToPixel(20, getContext());
        // Styles 10 and 11 use 5 columns at 7 inches or more and 3 below. Style 13 always uses 2,
        // and other styles use 2 only above 7 inches and 1 otherwise. The 5.86-inch example
        // therefore gets 3 columns in style 10 or 11.
        if (mCourseUIStyle == 10 || mCourseUIStyle == 11) {
            if (screenInches >= 7) {
                mSpanCount = 5;
            } else {
                mSpanCount = 3;
            }
        } else if (mCourseUIStyle == 13) {
            mSpanCount = 2;
        } else {
            if (screenInches > 7) {
                mSpanCount = 2;
            } else {
                mSpanCount = 1;
            }
        }

        // Style 12 keeps its layout's own widths and gets no spacing decoration. Every other style
        // splits the screen width between the columns and spanCount+1 gaps.
        if (mCourseUIStyle != 12) {
            mSpace = spacePixel;
            // Example: width 1080, a 20dp gap converted to 55px and 3 columns give (1080 - 55*4)/3
            // = 286px wide and 286*1.659, about 474px high.
            int listWidth = (size.x - (((spacePixel) * (mSpanCount + 1)))) / mSpanCount;
            mThumbWidth = listWidth;
            mThumbHeight = (int)(listWidth * 1.659);

            mCourseListView.addItemDecoration(new SpacesItemDecoration());
        }

        // Style 10 shows one full-width row per strip, so the grid collapses to one column. This
        // happens after the thumbnails were sized as if 3 or 5 cards share the screen width.
        if (mCourseUIStyle == 10)
            mSpanCount = 1;

        // The span lookup is read on every layout pass, so it follows the adapter's current view
        // types rather than a fixed pattern.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), mSpanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span the whole row so each section's courses start on a fresh line; the
                // column arithmetic in SpacesItemDecoration relies on this.
                if(mCourseListAdapter.getItemViewType(position) == VIEW_TYPE_HEADER ){
                    return mSpanCount;
                }
                return 1;
            }
        });
        mCourseListView.setLayoutManager(layoutManager);
        mCourseListView.setAdapter(mCourseListAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first, then initCourseList, so the views found in onCreateView are already
        // assigned.
        super.onViewCreated(view, savedInstanceState);
        initCourseList();
    }

    @Override
    public void reloadData() {
        // The adapter exists only after initCourseList, so reloads before that do nothing.
        if (mCourseListAdapter != null) {
            mCourseListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reloadUpdateData() {
        // Refreshes only the row of the course whose id equals mUpdateCstId, and only for course
        // type 1.
        if (mCourseType == 1) {
            int i = 0;
            if ((mGrId != null && mGrId.equals("All"))) {
                int courseSize;
                // Walks the flat mIndexPaths one section at a time. Each section is a header
                // followed by its courses, so the index jumps by courseSize + 1 to the next
                // header, while i counts adapter positions.
                for (int index = 0 ; index < mIndexPaths.size() ; index += (courseSize + 1)) {
                    IndexPath indexPath = mIndexPaths.get(index);
                    Map categoryItem = mCategory.get(indexPath.section);

                    ArrayList<Map> courseList = (ArrayList<Map>) mCourseGroupingDic.get(categoryItem.get("Gr_Id"));
                    // A category without a course list ends the search, since the offset to the
                    // next header cannot be known.
                    if (courseList == null)  return;

                    courseSize = courseList.size();
                    // skip the section header row
                    i++;

                    for (int sub = 0 ; sub < courseSize ; sub++) {
                        Map course = courseList.get(sub);
                        if (course.get("CsT_Id").equals(mUpdateCstId)) {
                            if (mCourseListAdapter != null) {
                                // Example: section A has 2 courses and B has 3. The second course
                                // in B ends with i = 5, matching positions 0 for header A, 1-2 for
                                // A's courses, 3 for header B and 4-5 for B's first two courses.
                                // Style 10 instead refreshes the section's strip row at
                                // section*2+1.
                                mCourseListAdapter.notifyItemChanged(mCourseUIStyle == 10 ? indexPath.section * 2 + 1 : i);
                            }
                            return;
                        }

                        i++;
                    }
                }
            } else {
                // For a single group, the course's index in that group's list is used as its
                // position. In style 10 the only row is the strip at position 0.
                ArrayList<Map> courseList = (ArrayList<Map>) mCourseGroupingDic.get(mGrId);
                int n = courseList.size();
                for (int sub = 0 ; sub < n ; sub++) {
                    Map course = courseList.get(sub);
                    if (course.get("CsT_Id").equals(mUpdateCstId)) {
                        if (mCourseListAdapter != null) {
                            mCourseListAdapter.notifyItemChanged(mCourseUIStyle == 10 ? 0 : i);
                        }
                        return;
                    }

                    i++;
                }
            }
        }
    }

    @Override
    public void moveToCourseByCstId(String cstId) {

    }

    @Override
    public void setCourseCategoryWidthUpadte(String ctId) {

    }

    public void updateStudyProgress(int progress) {

    }

    /**
     * Adapter for the outer list. In style 10 it derives rows from the mCategory count; otherwise
     * it reads them from mIndexPaths, where row -1 marks a header.
     */
    class CourseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Content holders are chosen in order: open courses (type 2) first, then the style-10
            // strip holder, then a regular course card whose layout comes from getContentID.
            if (viewType != VIEW_TYPE_HEADER) {
                if (mCourseType == 2) {
                    return new OpenCourseViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.course_list_open_item_view, parent, false));
                } else if (mCourseUIStyle == 10) {
                    return new MyCourseScrollViewHolder(LayoutInflater.from(getContext()).inflate(getContentID(), parent, false));
                } else {
                    return new MyCourseViewHolder(LayoutInflater.from(getContext()).inflate(getContentID(), parent, false));
                }
            } else {
                return new CourseHeaderHolder(LayoutInflater.from(getContext()).inflate(R.layout.course_list_item_header_view, parent, false));
            }
        }

        /**
         * Style 12 uses the plain list item, style 10 the thumbnail used inside strips, and every
         * other style the grid thumbnail.
         */
        public int getContentID()
        {
            if (mCourseUIStyle == 12)
                return R.layout.course_list_item_view;
            else if (mCourseUIStyle == 10)
                return R.layout.course_list_scroll_thumb_item_view;
            else
                return R.layout.course_list_thumb_item_view;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            if (mCourseUIStyle == 10) {
                // Unless a specific non-"All" group is selected, even positions are headers and
                // odd ones are strips. With a specific group, position 0 is a single strip for
                // that group.
                int section = ((mGrId != null && !mGrId.equals("All")) ? 0 : position % 2);
                if ((mGrId != null && !mGrId.equals("All")) || section != VIEW_TYPE_HEADER) {
                    String grId = mGrId;
                    if (section == 1) {
                        int index = position / 2;
                        // section is 1 here, so this reads mCategory.get(position / 2); for
                        // example, position 5 binds the strip of category 2.
                        Map categoryItem = mCategory.get(index + section - 1);
                        grId = (String)categoryItem.get("Gr_Id");
                    }
                    ArrayList<Map> courseList = (ArrayList<Map>) mCourseGroupingDic.get(grId);
                    ((CourseBaseHolder)holder).bindView(courseList, position, grId);
                } else {
                    // Builds the header's path on the fly, as category position/2 with row -1.
                    IndexPath indexPath = FragmentCourseRecyclerView.this.new IndexPath(position / 2, -1);
                    ((CourseHeaderHolder)holder).bindView(indexPath);
                }
            } else {
                // Other styles look up the section and row prepared in mIndexPaths for this
                // position.
                IndexPath indexPath = mIndexPaths.get(position);
                if (indexPath.row == -1) {
                    ((CourseHeaderHolder)holder).bindView(indexPath);
                } else {
                    // In the "All" list of course type 1, the course list comes from the row's
                    // category; otherwise every row indexes into the selected group's list.
                    if (mGrId != null && mGrId.equals("All") && mCourseType == 1) {
                        // With an empty or null mCategory nothing is bound, and the holder keeps
                        // its previous content.
                        if (mCategory != null && mCategory.size() > 0) {
                            Map categoryItem = mCategory.get(indexPath.section);

                            ArrayList<Map> courseList = (ArrayList<Map>)mCourseGroupingDic.get(categoryItem.get("Gr_Id"));
                            ((CourseBaseHolder)holder).bindView(courseList.get(indexPath.row), position);
                        }
                    } else {
                        ArrayList<Map> courseList = (ArrayList<Map>) mCourseGroupingDic.get(mGrId);
                        ((CourseBaseHolder)holder).bindView(courseList.get(indexPath.row), position);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (mCourseUIStyle == 10) {
                // Must agree with onBindViewHolder: strips sit on odd positions in "All", and a
                // single group's one position is a strip.
                if ((mGrId != null && !mGrId.equals("All")) || position % 2 != 0) {
                    return VIEW_TYPE_CONTENT;
                }
                return VIEW_TYPE_HEADER;
            } else {
                IndexPath indexPath = mIndexPaths.get(position);
                if (indexPath.row == -1) {
                    return VIEW_TYPE_HEADER;
                }
                return VIEW_TYPE_CONTENT;
            }
        }

        /**
         * Used by SpacesItemDecoration. It is only meaningful outside style 10, where positions
         * index mIndexPaths.
         */
        public IndexPath getIndexPath(int position) {
            return mIndexPaths.get(position);
        }

        @Override
        public int getItemCount() {
            // A null mIndexPaths means no data yet, so the list is empty even in style 10.
            if (mIndexPaths != null) {
                if (mCourseUIStyle == 10) {
                    // A single group, or no categories, gives one strip row. "All" gives a header
                    // and a strip per category, so 4 categories give 8 rows.
                    if ((mGrId != null && !mGrId.equals("All")) || mCategory == null) {
                        return 1;
                    }
                    return mCategory.size() * 2;
                } else {
                    return mIndexPaths.size();
                }
            }
            return 0;
        }
    }

    /**
     * Common base so the adapter can cast any content holder. The per-course overload serves card
     * holders and the list overload serves strip holders; the empty defaults make calling the
     * unused one harmless.
     */
    class CourseBaseHolder extends RecyclerView.ViewHolder {
        public CourseBaseHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bindView(Map<String, String> courseItem, int position) {

        }
        public void bindView(ArrayList courseItems, int position, String grId) {

        }
    }

    /**
     * Inner adapter of one horizontal strip. Its list comes from setData, and every item is a
     * thumbnail card.
     */
    class CourseItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList mCourseItems;

        /**
         * Returns the first course of the strip, or null when the list is null or empty.
         */
        public Map getDefaultItem() {
            if (mCourseItems != null && mCourseItems.size() > 0) {
                return (Map)mCourseItems.get(0);
            }
            return null;
        }

        public void setData(ArrayList courseItems) {
            // Keeps the given list reference and redraws the whole strip; later binds read from
            // this same list.
            mCourseItems = courseItems;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Strip items always use the grid thumbnail layout with MyCourseViewHolder, so they
            // also take the thumbnail size from initCourseList.
            return new MyCourseViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.course_list_thumb_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((CourseHolder)holder).bindView((Map<String, String>)mCourseItems.get(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_CONTENT;
        }

        @Override
        public int getItemCount() {
            if (mCourseItems != null) {
                return mCourseItems.size();
            }
            return 0;
        }
    }

    /**
     * Section header showing a title and a course count, with a divider line above every section
     * except the first.
     */
    class CourseHeaderHolder extends RecyclerView.ViewHolder {
        public TextView mTitleText;
        public TextView mCourseCountText;
        public View mLinView;

        public CourseHeaderHolder(@NonNull View itemView) {
            super(itemView);
            mTitleText = itemView.findViewById(R.id.course_title);
            mCourseCountText = itemView.findViewById(R.id.course_count);
            mLinView = itemView.findViewById(R.id.course_line_view);
        }

        public void bindView(IndexPath indexPath) {

            if (indexPath.section == 0) {
                mLinView.setVisibility(View.GONE);
            } else {
                mLinView.setVisibility(View.VISIBLE);
            }

            String title = "";
            String count = "";
            // Title and count are filled only in the "All" or null group view when categories
            // exist. Otherwise both are set to empty text, so recycled headers show nothing stale.
            if ((mGrId == null || mGrId.equals("All")) && mCategory != null && mCategory.size() > 0) {
                Map categoryItem = mCategory.get(indexPath.section);

                ArrayList<Map> courseList = (ArrayList<Map>)mCourseGroupingDic.get(categoryItem.get("Gr_Id"));
                if (courseList != null) {
                    String grId = (String) categoryItem.get("Gr_Id");
                    String grName = (String) categoryItem.get("Gr_Name");
                    String parentId = (String) categoryItem.get("Gr_Parent");
                    // Appending the int to the empty string makes the count text; for example, 3
                    // courses give "3".
                    count += courseList.size();
                    // The "ETC_TC" group shows the unclassified label. A group whose parent id is
                    // null or at most 2 characters long shows its own name. Any other group shows
                    // "Parent 〉 Child", taking the parent name from the matching entry in the
                    // "Parent" list.
                    if (grId.equals("ETC_TC")) {
                        title = getResources().getString(R.string.tc_no_classification);
                    } else if (parentId == null || parentId.length() <= 2) {
                        title = grName;
                    } else {
                        ArrayList<Map> parentCourseList = (ArrayList<Map>) mCourseGroupingDic.get("Parent");
                        for (Map parentItem : parentCourseList) {
                            String id = (String) parentItem.get("Gr_Id");
                            if (parentId.equals(id)) {
                                title = (String) parentItem.get("Gr_Name");
                                break;
                            }
                        }
                        // If no parent entry matches, title is still empty, so the text begins
                        // with the separator.
                        title += " 〉 " + grName;
                    }
                }
            }
            mTitleText.setText(title);
            mCourseCountText.setText(count);
        }
    }

    /**
     * Card holder for one course: title, status badge, new icon and thumbnail, plus a click that
     * opens the course.
     */
    class CourseHolder extends CourseBaseHolder {
        public TextView mTitleText;
        public TextView mCourseStateTextView;
        public View mTopMarginView;
        public ImageView mNewImageView;
        public ImageView mThumnailImage;

        Map<String, String> mCourseItem;

        public CourseHolder(@NonNull View itemView) {
            super(itemView);

            mTitleText = itemView.findViewById(R.id.course_list_title);
            mThumnailImage = itemView.findViewById(R.id.course_thumnail_image);
            mCourseStateTextView = itemView.findViewById(R.id.course_state_text);
            mTopMarginView = itemView.findViewById(R.id.top_margin_view);
            mNewImageView = itemView.findViewById(R.id.course_new_image);

            // Non-style-12 cards take the width and thumbnail size computed in initCourseList so
            // they fill their grid column.
            if (mCourseUIStyle != 12) {
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = mThumbWidth;
                itemView.setLayoutParams(params);

                ViewGroup.LayoutParams thumbnailParams = mThumnailImage.getLayoutParams();
                thumbnailParams.width = mThumbWidth;
                thumbnailParams.height = mThumbHeight;

                mThumnailImage.setLayoutParams(thumbnailParams);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the item stored by the latest bindView, so clicks follow the holder's
                    // current binding after recycling. View mode "1" in course type 1 opens the
                    // viewer directly; anything else opens the detail screen.
                    String viewMode = mCourseItem.get("CsT_View_Mode");
                    if (viewMode != null && viewMode.equals("1") && mCourseType == 1) {
                        startViewerActivity(mCourseItem);
                    } else {
                        startCourseDetailActivity(mCourseItem);
                    }
                }
            });
        }

        public void bindView(Map<String, String> courseItem, int position) {
            mCourseItem = courseItem;
            mTitleText.setText(courseItem.get("Cs_Name"));
            // Badge by status: "Review", "End"/"RegEnd" and "Ready" show text in their own colors,
            // and "New" shows only the new icon. Null or any other value hides both.
            String mcStatus = TCTime.getMcStatus(courseItem, mCourseType);
            if (mcStatus == null) {
                mCourseStateTextView.setVisibility(View.GONE);
                mNewImageView.setVisibility(View.GONE);
            } else {
                if (mcStatus.equals("Review")) {
                    mCourseStateTextView.setVisibility(View.VISIBLE);
                    mNewImageView.setVisibility(View.GONE);
                    mCourseStateTextView.setText(getResources().getString(R.string.tc_review_course2));
                    mCourseStateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.course_status_review_color));
                } else if (mcStatus.equals("End") || mcStatus.equals("RegEnd")) {
                    mCourseStateTextView.setVisibility(View.VISIBLE);
                    mNewImageView.setVisibility(View.GONE);
                    mCourseStateTextView.setText(getResources().getString(R.string.tc_end_course2));
                    mCourseStateTextView.setTextColor(Color.WHITE);
                } else if (mcStatus.equals("Ready")) {
                    mCourseStateTextView.setVisibility(View.VISIBLE);
                    mNewImageView.setVisibility(View.GONE);
                    mCourseStateTextView.setText(getResources().getString(R.string.tc_soon_course));
                    mCourseStateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.course_status_ready_color));
                } else if (mcStatus.equals("New")) {
                    mCourseStateTextView.setVisibility(View.GONE);
                    mNewImageView.setVisibility(View.VISIBLE);
                } else {
                    mCourseStateTextView.setVisibility(View.GONE);
                    mNewImageView.setVisibility(View.GONE);
                }
            }

            String imageUrl = courseItem.get("Ct_Img");
            // A missing image becomes an empty string before the resize helper runs. Glide
            // cross-fades the result in and shows the nocover drawable while loading and on
            // failure.
            if (imageUrl == null) imageUrl = "";

            String baseUrl = SecureUtil.getUrl(TCImage.getResizeImageUrl(imageUrl, "m"));
            Glide.with(getContext())
                    .load(baseUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.nocover)
                    .error(R.drawable.nocover)
                    .into(mThumnailImage);
        }
    }

    /**
     * Card for open courses (type 2). On top of the base card it adds a type label, a registered
     * badge and up to four info rows.
     */
    public class OpenCourseViewHolder extends CourseHolder {
        public TextView openCourseTypeLabel;
        public TextView openCourseRegLabel;
        public TextView openCourseFirstLabel;
        public LinearLayout openCourseFirstLayout;
        public TextView openCourseSecondLabel;
        public TextView openCourseSecondDescLabel;
        public TextView openCourseThirdLabel;
        public TextView openCourseThirdDescLabel;

        public LinearLayout openCourseFourthLayout;
        public TextView openCourseFourthLabel;
        public OpenCourseViewHolder(@NonNull View itemView) {
            super(itemView);

            openCourseTypeLabel = itemView.findViewById(R.id.course_type);
            openCourseRegLabel = itemView.findViewById(R.id.reg_course_text);

            openCourseFirstLayout = itemView.findViewById(R.id.course_first_layout);
            openCourseFirstLabel = itemView.findViewById(R.id.course_first_text);
            openCourseSecondLabel = itemView.findViewById(R.id.course_second_text);
            openCourseSecondDescLabel = itemView.findViewById(R.id.course_second_desc_text);
            openCourseThirdLabel = itemView.findViewById(R.id.course_third_text);
            openCourseThirdDescLabel = itemView.findViewById(R.id.course_third_desc_text);

            openCourseFourthLayout = itemView.findViewById(R.id.course_fourth_layout);
            openCourseFourthLabel = itemView.findViewById(R.id.course_fourth_text);
        }

        public void bindView(Map<String, String> courseItem, int position) {
            super.bindView(courseItem, position);

            String type = courseItem.get("CsT_Type");
            String status = courseItem.get("Cst_Status");
            // Only a status of exactly "reg" shows the registered badge.
            if (status != null && status.equals("reg")) {
                openCourseRegLabel.setVisibility(View.VISIBLE);
            } else {
                openCourseRegLabel.setVisibility(View.GONE);
            }

            // Type "2" describes a course by its Mc dates; any other type uses the CsT dates and
            // the registration period.
            if (type != null && type.equals("2")) {
                openCourseTypeLabel.setBackgroundResource(R.drawable.round_period_study_shape);
                openCourseTypeLabel.setText(getContext().getString(R.string.tc_always_learning));
                openCourseTypeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.v3_blue_color));

                String mcStartDate = courseItem.get("Mc_StartDate");
                String mcEndDate = courseItem.get("Mc_EndDate");
                // With both Mc dates, the day count and period are shown and the fourth row is
                // hidden. Otherwise only the fourth row shows, with the CsT_Day text.
                if (mcStartDate != null && mcEndDate != null) {
                    openCourseFirstLayout.setVisibility(View.VISIBLE);
                    openCourseSecondLabel.setVisibility(View.VISIBLE);
                    openCourseSecondDescLabel.setVisibility(View.VISIBLE);
                    openCourseThirdLabel.setVisibility(View.VISIBLE);
                    openCourseThirdDescLabel.setVisibility(View.VISIBLE);

                    openCourseFourthLayout.setVisibility(View.GONE);

                    String day = TCTime.getCourseStudyDay(mcStartDate, mcEndDate);
                    openCourseFirstLabel.setText(day);
                    openCourseSecondLabel.setText((TCTime.displayTime(mcStartDate) + " ~ " + TCTime.displayTime(mcEndDate)).replace("-", "."));
                    openCourseSecondDescLabel.setText(getResources().getString(R.string.tc_course_duration));

                    Log.d(getContext().getClass().getName(), "bindView: day " + day);
                } else {
                    openCourseFirstLayout.setVisibility(View.GONE);
                    openCourseSecondLabel.setVisibility(View.GONE);
                    openCourseSecondDescLabel.setVisibility(View.GONE);
                    openCourseThirdLabel.setVisibility(View.GONE);
                    openCourseThirdDescLabel.setVisibility(View.GONE);

                    openCourseFourthLayout.setVisibility(View.VISIBLE);

                    String day = courseItem.get("CsT_Day");
                    openCourseFourthLabel.setText(day);
                    Log.d(getContext().getClass().getName(), "bindView: day " + day);
                }
            } else {
                openCourseTypeLabel.setText(getResources().getString(R.string.tc_term_learning));
                openCourseTypeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.v3_green_color));
                openCourseTypeLabel.setBackgroundResource(R.drawable.round_always_study_shape);

                String csStartDate = courseItem.get("CsT_StartDate");
                String csEndDate = courseItem.get("CsT_EndDate");

                // With both CsT dates, the second row shows the registration period and the third
                // the course period. If either date is missing, all three texts are cleared but
                // the rows stay visible.
                if (csStartDate != null && csEndDate != null) {
                    String day = TCTime.getOpenCourseStudyDay(csStartDate, csEndDate);
                    // The dash-to-dot replace here covers only the end date string; the whole term
                    // is converted again when it is set on the third label.
                    String term = TCTime.displayTime(csStartDate) + " ~ " + TCTime.displayTime(csEndDate).replace("-", ".");
                    String applyTerm = TCTime.displayTime(courseItem.get("CsT_Reg_StartDate")) + " ~ " + TCTime.displayTime(courseItem.get("CsT_Reg_EndDate"));

                    openCourseSecondDescLabel.setText(getResources().getString(R.string.tc_course_apply_period));
                    openCourseThirdDescLabel.setText(getResources().getString(R.string.tc_course_duration));

                    openCourseFirstLabel.setText(day);
                    openCourseSecondLabel.setText(applyTerm.replace("-", "."));
                    openCourseThirdLabel.setText(term.replace("-", "."));
                } else {
                    openCourseFirstLabel.setText("");
                    openCourseSecondLabel.setText("");
                    openCourseThirdLabel.setText("");
                }

                // Every non-type-2 course hides the first and fourth layouts and shows the second
                // and third rows with their captions.
                openCourseFirstLayout.setVisibility(View.GONE);
                openCourseSecondDescLabel.setVisibility(View.VISIBLE);
                openCourseThirdDescLabel.setVisibility(View.VISIBLE);
                openCourseFourthLayout.setVisibility(View.GONE);

                openCourseFirstLabel.setVisibility(View.VISIBLE);
                openCourseSecondLabel.setVisibility(View.VISIBLE);
                openCourseThirdLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Course card for non-open lists. Style 12 cards add term, progress, opinion and curriculum
     * counts, and every card has an info button.
     */
    public class MyCourseViewHolder extends CourseHolder {
        public RelativeLayout mInfoButton;

        public TextView mTermText;
        public TextView mProgressText;
        public ProgressBar mProgressSeekBar;
        public TextView mCourseTermText;
        public TextView mOpinionCountText;
        public TextView mCurriculumCountText;

        public MyCourseViewHolder(@NonNull View itemView) {
            super(itemView);
            // The extra views are looked up only in style 12, which matches the only block in
            // bindView that uses them.
            if (mCourseUIStyle == 12) {
                mTermText       = itemView.findViewById(R.id.course_term_text);
                mProgressText   = itemView.findViewById(R.id.course_progress_text);
                mProgressSeekBar = itemView.findViewById(R.id.course_progress_seekbar);
                mCourseTermText = itemView.findViewById(R.id.course_term_desc_text);

                mOpinionCountText = itemView.findViewById(R.id.course_opinion_text);
                mCurriculumCountText = itemView.findViewById(R.id.course_curriculum_text);
            }

            mInfoButton = itemView.findViewById(R.id.info_button);
        }

        public void bindView(Map<String, String> courseItem, int position) {
            super.bindView(courseItem, position);
            if (mCourseUIStyle == 12) {
                // Op_Cnt must hold an integer string, because Integer.parseInt throws on null or
                // non-numeric text.
                mOpinionCountText.setText(TCUtil.getNumberCommaString(Integer.parseInt(courseItem.get("Op_Cnt"))));
                mCurriculumCountText.setText(courseItem.get("Cc_Cnt"));

                String mcStartDate = TCTime.displayTime(courseItem.get("Mc_StartDate"));
                String mcEndDate    = TCTime.displayTime(courseItem.get("Mc_EndDate"));

                mTermText.setText(mcStartDate.replace('-', '.') + " ~ " + mcEndDate.replace('-', '.'));
                // percent is parsed as a float and truncated, so "72.8" gives progress 72; a
                // missing value shows 0.
                String percent      = courseItem.get("percent");
                if (percent != null) {
                    int progress = Float.valueOf(percent).intValue();
                    mProgressSeekBar.setProgress(progress);
                    mProgressText.setText(progress + "");
                } else {
                    mProgressSeekBar.setProgress(0);
                    mProgressText.setText("0");
                }
            }

            // View mode "1" shows the info button, which opens the detail screen; a tap on the
            // card itself opens the viewer for course type 1. The listener is replaced on each
            // bind so it refers to this course.
            String viewMode = courseItem.get("CsT_View_Mode");
            if (viewMode != null && viewMode.equals("1")) {
                mInfoButton.setVisibility(View.VISIBLE);
                mInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startCourseDetailActivity(courseItem);
                    }
                });
            } else {
                mInfoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row holding one horizontal strip of courses for a group. It restores and saves its scroll
     * position through mXOffsetDic.
     */
    class MyCourseScrollViewHolder extends CourseBaseHolder {
        public RecyclerView mCourseItemListView;
        protected CourseItemRecyclerAdapter mCourseItemRecyclerAdapter;
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false);

        /**
         * Group id of the strip currently bound, separate from the fragment's field of the same
         * name.
         */
        String mGrId;

        public MyCourseScrollViewHolder(@NonNull View itemView) {
            super(itemView);

            mCourseItemListView = itemView.findViewById(R.id.course_item_list);

            mCourseItemListView.addItemDecoration(new SpacesItemSubDecoration());
            mCourseItemListView.setLayoutManager(mLayoutManager);

            mCourseItemRecyclerAdapter = new CourseItemRecyclerAdapter();
            mCourseItemListView.setAdapter(mCourseItemRecyclerAdapter);

            mCourseItemListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // State is saved only when scrolling stops, and only after a group has been
                    // bound, so no keys are written for a null group.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (mGrId != null) {
                            // remember the horizontal scroll position for this group
                            int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                            View v = mLayoutManager.getChildAt(0);

                            // Keys are the group id plus a suffix; group "A" gives "Aposition" and
                            // "AxOffset". The offset is written only when a child exists.
                            mXOffsetDic.put(mGrId + "position", firstVisibleItemPosition);
                            if (v != null) {
                                mXOffsetDic.put(mGrId + "xOffset", v.getLeft());
                            }
                        }
                    }
                }
            });
        }

        public void bindView(ArrayList courseItems, int position, String grId) {
            // The new data is set before the restore, so the restored position refers to this
            // group's courses.
            mCourseItemRecyclerAdapter.setData(courseItems);
            mGrId = grId;

            if (mGrId != null) {
                Integer posValue = (Integer) mXOffsetDic.get(mGrId + "position");
                Integer xValue = (Integer) mXOffsetDic.get(mGrId + "xOffset");
                // Restores only when both values were saved. The offset subtracts mSpace, which
                // equals the left inset the decoration gives position 0.
                if (xValue != null && posValue != null) {
                    mLayoutManager.scrollToPositionWithOffset(
                            posValue, xValue - mSpace);
                }
            }
        }

        /**
         * Spaces strip items using the strip's item count as the span count, so each item's column
         * equals its position.
         */
        class SpacesItemSubDecoration extends RecyclerView.ItemDecoration {

            public SpacesItemSubDecoration() {
            }

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // Example with 4 items and mSpace 55: integer division gives position 0 a left of
                // 55 and a right of 13 - 10 = 3, and position 1 a left of 42 and a right of 27 -
                // 10 = 17.
                int spanCount = mCourseItemRecyclerAdapter.getItemCount();
                int column = position % spanCount;

                outRect.left = mSpace - column * mSpace / spanCount; // left
                outRect.right = (column + 1) * mSpace / spanCount - 10; // right
            }
        }
    }

    /**
     * Equal-gap decoration for the outer grid. Style 10 rows get no outer insets.
     */
    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        public SpacesItemDecoration() {
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (mCourseUIStyle != 10) {
                int position = parent.getChildAdapterPosition(view);
                IndexPath indexPath = mCourseListAdapter.getIndexPath(position);

                // Headers span the full width, so they get no side insets.
                if (indexPath.row == -1) {
                    outRect.left = 0;
                    outRect.right = 0;
                } else {
                    int spanCount = mSpanCount;
                    // The column comes from the row within the section, so every section starts at
                    // column 0 after its full-width header. With 3 columns and mSpace 55, the
                    // left/right insets are 55/18, 37/36 and 19/55, so each inner gap sums to 55,
                    // matching the width formula.
                    int column = indexPath.row % spanCount;

                    outRect.left = mSpace - column * mSpace / spanCount; // left
                    outRect.right = (column + 1) * mSpace / spanCount; // right
                }
            }
        }
    }
}
