/*
 * Draws text with an optional drop shadow, soft glow and black outline, each switched on by its
 * own flag. Drill mode instead draws one blurred pass. onDraw calls the parent draw once for each
 * enabled effect, changing the shared Paint before the pass and restoring it after. It draws the
 * plain filled text last, so that text sits on top. onMeasure adds height whenever any effect is
 * on.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.peldavo.nplayer.utils.NLog;

class NPlayerTextView extends AppCompatTextView {
    /**
     * true if you want to show stroke
     */
    private boolean hasStroke = false;
    
    /**
     * true if you want to show shadow
     */
    private boolean hasShadow = false;
    
    /**
     * true if you want to show blur
     */
    private boolean hasBlur = false;
    
    private static final int BORDER_WIDTH = 1;

    public static final String TAG = NPlayerTextView.class.getName();

    private int mStrokeColor = 0xFF000000;
    
    private boolean isDrillMode = false;
    /**
     * Holds the paint's mask filter as captured in initView, which setDrillMode puts back when
     * drill mode is switched off.
     */
    private MaskFilter mDefaultMakFilter;
    
    public NPlayerTextView(Context context) {
        super(context);
        initView(context, null);
    }

    public NPlayerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NPlayerTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }
    
    /**
     * These setters only change a flag. The change shows at the next draw and, for the extra
     * height, at the next measure.
     */
    public void setStoke(boolean enable) {
    	hasStroke = enable;
    }
    
    public void setShadow(boolean enable) {
    	hasShadow = enable;
    }
    
    public void setBlur(boolean enable) {
    	hasBlur = enable;
    }
    
    public void setDrillMode(boolean enable) {
    	NLog.e("NPlayerTextView", "setDrillMode : " + enable);
    	// setLayerType exists only from API 11, so older versions keep their current layer type.
    	// Drill mode draws in software, as hardware layers before API 28 ignore the blur mask filter.
    	if (Build.VERSION.SDK_INT >= 11) {
    		if(!enable)
    			setLayerType(View.LAYER_TYPE_HARDWARE, null);
    		else
    			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    	
    	// The blur radius of 40 is in pixels, not dp.
    	if(enable)
    		getPaint().setMaskFilter(new BlurMaskFilter(40, BlurMaskFilter.Blur.NORMAL));
    	else
    		getPaint().setMaskFilter(mDefaultMakFilter);
    	
    	isDrillMode = enable;
    	
    	invalidate();
    }
    
    private static Paint getWhiteBorderPaint() {
        Paint alpha8Paint;
    	alpha8Paint = new Paint(Color.WHITE);
        return alpha8Paint;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Drill mode skips every effect pass below and draws once with the blur mask set in
    	// setDrillMode.
    	if(isDrillMode) {
    		super.onDraw(canvas);
    		return;
    	}
    	
    	ColorStateList originalTextColor = getTextColors();
        
    	Paint.Style originalPaintStyle = getPaint().getStyle();
    	Resources r = getResources();

		// shadow
    	if(hasShadow) {
    		// Both values are 1 dp converted to pixels, e.g. 3 px at density 3, so the shadow
    		// keeps its physical size on any screen.
    		float shadowOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
    		float shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());

            getPaint().setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);
                        
            super.onDraw(canvas);
            setTextColor(originalTextColor);
            getPaint().setStyle(Paint.Style.FILL);
    	}
    	// blur
        if(hasBlur) {
        	// A 5 dp radius with zero offset spreads the black shadow evenly around each glyph, so
        	// it forms a halo rather than a drop shadow.
        	float shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());

            getPaint().setShadowLayer(shadowRadius, 0, 0, Color.BLACK);
                        
            super.onDraw(canvas);
            setTextColor(originalTextColor);
            getPaint().setStyle(Paint.Style.FILL);
        }
        // stroke
        if(hasStroke) {
        	// The shadow is cleared so the outline pass draws no shadow of its own.
        	getPaint().clearShadowLayer();
        	
        	// Cap, join, width and colour are saved because the final fill pass uses this same
        	// Paint.
        	Paint.Cap originalStrokeCap = getPaint().getStrokeCap();
	        Paint.Join originalJoin = getPaint().getStrokeJoin();
	        float originalStrokeWidth = getPaint().getStrokeWidth();
	        int originalTextColor2 = getPaint().getColor();
	              
	        setTextColor(Color.BLACK);
	        
	        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());
	        
	        getPaint().setStrokeWidth(strokeWidth);
	        getPaint().setStyle(Paint.Style.STROKE);
	        getPaint().setStrokeCap(Paint.Cap.ROUND);
	        getPaint().setStrokeJoin(Paint.Join.ROUND);    
	        getPaint().setColor(Color.BLACK);       
	        // The gradient runs from black to black over the view's height, so the outline comes
	        // out solid black.
	        getPaint().setShader(new LinearGradient(0.0f, 0.0f, 0.0f, getHeight(),
	        	    0xff000000, 0xff000000, Shader.TileMode.CLAMP));

	        super.onDraw(canvas);
	        
	        getPaint().setShader(null);
	        getPaint().setStrokeCap(originalStrokeCap);
	        getPaint().setStrokeJoin(originalJoin);
	        getPaint().setStrokeWidth(originalStrokeWidth);
	        getPaint().setColor(originalTextColor2);
        }
    	
    	// The last pass draws the normal filled text over the effect passes.
    	setTextColor(originalTextColor);
        getPaint().setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	Resources r = getResources();
    	
    	if(hasShadow || hasBlur || hasStroke) {
	    	float shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
	    	// The height grows by twice a 5 dp radius, e.g. 20 px at density 2. The width stays as
	    	// measured.
	    	setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + (int)(shadowRadius * 2));
    	}
    }
    
    private void initView(Context context, AttributeSet attrs) {
    	int sdk = android.os.Build.VERSION.SDK_INT;
    	
    	mDefaultMakFilter = getPaint().getMaskFilter();
    	
    	Resources r = getResources();
        float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
    }
}
