/*
 * Renders a study-time chart inside a WebView by loading an HTML canvas page whose bundled scripts
 * draw the chart. setData takes the "DayStudyTime" map once, loads the page and stores a drawChart
 * call in mScript. TCWebViewClient runs whatever mScript holds when the page finishes loading, so
 * mScript only has to be set before loading completes, not before loadIndex is called. onMeasure
 * keeps the view's height tied to its width.
 */
package com.peldavo.touchclass.view.study;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ChartView extends WebView {

    /**
     * Subtracted, in pixels, from the screen width before conversion; left at 0 the chart spans
     * the full screen width, and it must be set before loadIndex to take effect.
     */
    public float mPadding;
    /**
     * A "javascript:" URL that the page client loads once the page has finished loading.
     */
    String mScript;
    /**
     * Stays null until the first setData, which also makes setData act only once.
     */
    Map mCharData = null;
    /**
     * Template with two %f slots for canvas width and height; the script paths resolve against the
     * asset base URL that loadIndex passes.
     */
    String baseChartHtml = "<html>\n" +
            "<head>\n" +
            "<title></title>\n" +
            "<meta name = \"viewport\" content = \"initial-scale = 1, user-scalable = no\">\n" +
            "<style>\n" +
            "</style>\n" +
            "</head>\n" +
            "<body style=\"background-color: transparent;\">\n" +
            "<canvas id=\"canvas\" width=\"%f\" height=\"%f\" ></canvas>\n" +
            "        <a id=\"callback\" href=\"callback:whatever\"></a>\n" +
            "        <script src=\"touchclass/ChartNew.min.js\"></script>\n" +
            "        <script src=\"touchclass/chart.js\"></script>\n" +
            "</body>\n" +
            "</html>";

    public ChartView(Context context) {
        super(context);
        initChartView();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChartView();
    }

    public void initChartView() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setWebViewClient(new TCWebViewClient());

        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    public void loadIndex()
    {
        float w = getChartWidth();

        // Height is half the width, e.g. a 360-wide chart gets a 360 x 180 canvas.
        String barScript = String.format(baseChartHtml, w, w / 2.0f);
        loadDataWithBaseURL("file:///android_asset/", barScript, "text/html", "UTF-8", "");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        // Height is width / 1.8 truncated, e.g. 1080 px wide gives 600 px tall.
        setMeasuredDimension(measuredWidth, (int)(measuredWidth / 1.8));
    }

    public void setData(Map data)
    {
        // Later calls are ignored even if they carry new data.
        if( mCharData == null )
        {
            mCharData = (Map)data.get("DayStudyTime");
            loadIndex();
            setChartData();
        }
    }

    public void setChartData()
    {
        ArrayList times = new ArrayList();
        ArrayList labels = new ArrayList();

        // A null or empty map still produces drawChart([], []).
        if( mCharData != null && mCharData.size() > 0 )
        {
            // Bars follow the map's own iteration order; nothing is sorted.
            Set keys = mCharData.keySet();
            Iterator iter = keys.iterator();

            while( iter.hasNext() )
            {
                String key = (String)iter.next();
                Double studyTime = (Double)mCharData.get(key);
                // Keys must have at least three dash-separated parts, such as "yyyy-MM-dd" giving
                // label "MM.dd"; fewer parts throw ArrayIndexOutOfBoundsException.
                String[] originDate = key.split("-");

                // Values must be Doubles; the value is truncated to int and then integer-divided
                // by 60, e.g. 150.7 becomes 150 and then 2.
                times.add(studyTime.intValue() / 60);
                labels.add(String.format("%s.%s", originDate[1], originDate[2]));
            }
        }


        Gson gson = new Gson();
        String timeJson = gson.toJson(times);
        String labelJson = gson.toJson(labels);

        float w = getChartWidth();
        // E.g. times [2, 5] and two labels give "javascript:drawChart([2,5],
        // [\"MM.dd\",\"MM.dd\"])".
        String js = String.format("javascript:drawChart(%s, %s)", timeJson, labelJson);

        mScript = js;
    }

    public void loadBarChart(String js)
    {
        loadIndex();
        // The caller's script replaces mScript before the asynchronous page load finishes, so it
        // is what runs on completion.
        mScript = js;
    }


    private float getChartWidth()
    {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float density = dm.density;

        // Pixel width minus padding, divided by density, e.g. 1080 px at density 3 with no padding
        // gives 360.
        float chartWidth = (size.x - mPadding) / density;

        return chartWidth;
    }

    private class TCWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            loadUrl(mScript);
        }
    }
}
