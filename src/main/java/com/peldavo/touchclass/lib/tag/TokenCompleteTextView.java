/*
 * Turns picked or typed completions into tokens. replaceText finds where the current token starts
 * and resolves the object: the item remembered from convertSelectionToString, else the list's
 * highlighted row, else defaultObject. insertToken then replaces that range with the token text
 * covered by a TokenImageSpan, plus a trailing space. The span measures and draws the view from
 * getViewForObject instead of the text. A text watcher records the spans a deletion touches and
 * afterwards deletes whatever text each of them still covers, so a partly erased token disappears
 * whole.
 */
package com.peldavo.touchclass.lib.tag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that holds objects as tokens: each token is drawn with the view that
 * getViewForObject makes for it, in place of its text, and is deleted as a whole.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        addTextChangedListener(new TextWatcher() {
            // Filled in beforeTextChanged and emptied in afterTextChanged of the same edit.
            private final List<TokenImageSpan> mSpansToRemove = new ArrayList<>();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A deletion that reaches into a token takes the whole token.
                if (count > after && s instanceof Spanned) {
                    // count > after means more characters go than come. getSpans returns every
                    // token overlapping the removed range, so a backspace over a token's last
                    // character marks that token.
                    TokenImageSpan[] spans = ((Spanned) s).getSpans(start, start + count, TokenImageSpan.class);
                    for (TokenImageSpan span : spans) {
                        mSpansToRemove.add(span);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // The list is copied and cleared before the deletions, because text.delete fires
                // this watcher again. The span is removed before its text is deleted, so that
                // nested call does not record the same token again.
                List<TokenImageSpan> spans = new ArrayList<>(mSpansToRemove);
                mSpansToRemove.clear();
                for (TokenImageSpan span : spans) {
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    text.removeSpan(span);
                    // A span the edit already removed reports -1, and a span whose text is gone is
                    // empty; neither has anything left to delete.
                    if (spanStart >= 0 && spanEnd > spanStart) {
                        text.delete(spanStart, spanEnd);
                    }
                }
            }
        });
    }

    /**
     * The view that draws the token of the object.
     */
    protected abstract View getViewForObject(T object);

    /**
     * The object for typed text that no suggestion was picked for.
     */
    protected abstract T defaultObject(String completionText);

    /**
     * Where the text replaced by a picked suggestion starts; by default the start of the current
     * token.
     */
    protected int beforeReplacingText(Editable text, int start, int lengthBefore) {
        // lengthBefore is end - start; an override may return another start to widen or narrow the
        // replaced range.
        return start;
    }

    /**
     * Appends a token for the object at the end of the text.
     */
    public void addObject(T object, CharSequence sourceText) {
        // start and end are both the text length, so this inserts at the end and replaces nothing.
        insertToken(object, sourceText, getText().length(), getText().length());
    }

    /**
     * Appends a token for the object, shown for name, followed by the plain text description.
     */
    public void addObjectWidthString(T object, String name, String description) {
        // The description follows the token's trailing space as plain text, so deleting it removes
        // characters one by one.
        addObject(object, name);
        append(description);
    }

    private Object mSelectedItem;

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // The superclass passes this method's result to replaceText, which gets only text, so the
        // item itself is kept here for it.
        mSelectedItem = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = getTokenizerStart(editable, end);
        start = beforeReplacingText(editable, start, end - start);
        // A typed entry with no suggestion picked and no row highlighted yields null, and
        // defaultObject builds the object from the text.
        Object item = mSelectedItem != null ? mSelectedItem
                : getAdapter() != null && getListSelection() >= 0 ? getAdapter().getItem(getListSelection()) : null;
        // Cleared so that a later replacement cannot reuse an item from an earlier pick.
        mSelectedItem = null;
        @SuppressWarnings("unchecked")
        T object = item != null ? (T) item : defaultObject(text.toString());
        insertToken(object, text, start, end);
    }

    private int getTokenizerStart(Editable editable, int end) {
        // Tokens are separated by spaces, not commas, so the comma search can land before earlier
        // tokens. For "Ann bo" with the token Ann at 0..3 and end 6, the search gives 0, the span
        // end moves start to 3, and skipping the space gives 4, so only "bo" is replaced.
        int start = new MultiAutoCompleteTextView.CommaTokenizer().findTokenStart(editable, end);
        for (TokenImageSpan span : editable.getSpans(start, end, TokenImageSpan.class)) {
            // Taking the minimum with end keeps start from passing the cursor.
            start = Math.max(start, Math.min(editable.getSpanEnd(span), end));
        }
        while (start < end && editable.charAt(start) == ' ') {
            start++;
        }
        return start;
    }

    private void insertToken(T object, CharSequence sourceText, int start, int end) {
        // Null or empty source text falls back to toString, which for Contact is the name.
        String tokenText = sourceText == null || sourceText.length() == 0 ? String.valueOf(object) : sourceText.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(tokenText);
        // Exclusive at both ends, so text typed right before or after the token stays outside it.
        ssb.setSpan(new TokenImageSpan(getViewForObject(object), object), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The space lies outside the span: it separates tokens and leaves room for the cursor
        // after one.
        ssb.append(" ");
        getText().replace(start, end, ssb);
        // The cursor goes to the end even when the token replaced text in the middle.
        setSelection(getText().length());
    }

    /**
     * Draws a token's view in place of its text.
     */
    public class TokenImageSpan extends ReplacementSpan {

        private final View mView;
        private final T mToken;

        public TokenImageSpan(View view, T token) {
            mView = view;
            mToken = token;
        }

        public T getToken() {
            return mToken;
        }

        private void prepView() {
            // The view may be as wide as the text area. Before layout that width is zero or less,
            // and the view is measured unbounded instead.
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0),
                    maxWidth > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            if (mView.getLayoutParams() == null) {
                // Some views read their layout params while measuring, and a view that is never
                // added to a parent has none.
                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mView.measure(widthSpec, heightSpec);
            mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Measured again on each call, so a change in the field's width reaches the token.
            prepView();
            if (fm != null) {
                // Makes the line tall enough for the token view.
                int need = mView.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (need > 0) {
                    fm.descent += need / 2;
                    fm.ascent -= need - need / 2;
                    fm.bottom = fm.descent;
                    fm.top = fm.ascent;
                }
            }
            // The space kept in the line is the view's width, however long the token text is.
            return mView.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            prepView();
            canvas.save();
            // Puts the view's bottom on the line's bottom, starting at the span's x.
            canvas.translate(x, bottom - mView.getMeasuredHeight());
            mView.draw(canvas);
            canvas.restore();
        }
    }
}
