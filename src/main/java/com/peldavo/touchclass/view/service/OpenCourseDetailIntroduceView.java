package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.widget.TextView;

import com.peldavo.touchclass.R;

import java.util.Map;

/**
 * Shows a course's introduction: the constructor inflates the layout into this view, and setData
 * hands the map to the superclass, then shows mCourseMap's Cs_Desc in introduce_text.
 */
public class OpenCourseDetailIntroduceView extends CourseDetailView {

    public OpenCourseDetailIntroduceView(Context context) {
        super(context);

        mInflater.inflate(R.layout.introduce_view, this);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        TextView tv = (TextView) findViewById(R.id.introduce_text);
        tv.setText((String) mCourseMap.get("Cs_Desc"));
    }
}
