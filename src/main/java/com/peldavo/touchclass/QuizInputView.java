/*
 * Shows one question's free-text answer form and submits it. setData must run before any button or
 * keyboard action, because it stores the question map, the answer index and the chosen input field
 * that the later steps read. A submit copies the typed text into entry mIndex of the map's "q"
 * list. For "QUIZ" it then only asks the listener to save locally. Other types post every entry's
 * answers to the server and pass the server's reply to the listener. All dialogs and server calls
 * run through TCUtil and ViewerRequest.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuizInputView extends RelativeLayout implements View.OnClickListener {
	final String TAG = "QuizInputView";

	private TextView mTypeTextView, mNumberTextView,
			mTitleTextView;

	private EditText mInputEditText, mInputSingleEditText;

	private View mInputSingleLineView;
	
	/**
	 * Question map supplied by setData. Its "q" list is edited in place, so the caller's map sees
	 * the typed answers and the survey text rewrites.
	 */
	private Map mQuizDic;
	/**
	 * Position within the "q" list of the entry this form edits, parsed from the map's "index"
	 * string.
	 */
	private int mIndex;

	TCProgressDialog mLoadingProgress;

	private InputMethodManager imm;

	public QuizInputView (Context context) {
		super(context);

		initUi();
	}

	public QuizInputView (Context context, int isWrite) {
		super(context);

		initUi();
	}

	public QuizInputView (Context context, AttributeSet attrs) {
		super(context, attrs);

		initUi();
	}

	private void initImm(){
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void hideKeyboard(){
		// Relies on setData having already chosen which edit text is active.
		imm.hideSoftInputFromWindow(mSelectedEdittext.getWindowToken(), 0);
	}

	EditText mSelectedEdittext;
	public void setData (Map qs) {
		mQuizDic = qs;

		mTypeTextView.setText((String)mQuizDic.get("title"));
		mNumberTextView.setText((String)mQuizDic.get("num"));
		mTitleTextView.setText((String)mQuizDic.get("title"));


		String csuType = (String)mQuizDic.get("Cu_Type");

		ArrayList arrayItem = (ArrayList)mQuizDic.get("q");

		// The index arrives as a string, e.g. "2", which selects the third entry of "q".
		mIndex = Integer.valueOf((String)mQuizDic.get("index"));
		Map arrayMap = (Map)arrayItem.get(mIndex);

		if (csuType.equals("SURV")) {
			// Replaces the title that was written into the type label above with a localized type
			// name.
			mTypeTextView.setText(getResources().getString(R.string.tc_survey));
			mInputSingleEditText.setVisibility(View.GONE);
			mInputSingleLineView.setVisibility(View.GONE);
			mInputEditText.setVisibility(View.VISIBLE);

			// Survey answers are shown in a multi-line field, so HTML line breaks become newlines
			for (Map detail : (ArrayList<Map<String, String>>)arrayItem) {
				String text = (String)detail.get("text");
				if (text != null) {
					text = text.replaceAll("<br />","\n");
					text = text.replaceAll("<br>","\n");
					detail.put("text", text);
				}
			}

			mSelectedEdittext = mInputEditText;

		}else if (csuType.equals("EXAM")) {
			mTypeTextView.setText(getResources().getString(R.string.tc_exam));
			mInputSingleEditText.setVisibility(View.VISIBLE);
			mInputSingleLineView.setVisibility(View.VISIBLE);
			mInputEditText.setVisibility(View.GONE);

			mSelectedEdittext = mInputSingleEditText;

		}else {
			mTypeTextView.setText(getResources().getString(R.string.tc_quiz));
			mInputSingleEditText.setVisibility(View.VISIBLE);
			mInputSingleLineView.setVisibility(View.VISIBLE);
			mInputEditText.setVisibility(View.GONE);

			mSelectedEdittext = mInputSingleEditText;
		}

		mSelectedEdittext.requestFocus();
		Handler handler = new Handler();
		// The keyboard is forced open 200 ms after focus is requested, once the field can take
		// input.
		handler.postDelayed(new Runnable() {
			public void run() {
				imm.showSoftInput(mSelectedEdittext, InputMethodManager.SHOW_FORCED);
			}
		}, 200);


		String content = (String) arrayMap.get("text");

		if(content != null){
			mSelectedEdittext.setText(content);
			// Puts the cursor after any previous answer so the user can keep typing.
			mSelectedEdittext.setSelection(content.length());
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	private void initUi(){
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.quize_input_view, this, true);

		initButton();
		initImm();

		mTypeTextView = (TextView) findViewById(R.id.input_type_title);
		mNumberTextView = (TextView) findViewById(R.id.input_number);
		mTitleTextView = (TextView) findViewById(R.id.input_desc);

		mInputEditText = (EditText) findViewById(R.id.input_eidttext);

		mInputSingleEditText = (EditText) findViewById(R.id.input_single_edittext);
		mInputSingleLineView = findViewById(R.id.singleeidt_lint_view);

		mInputSingleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				int viewId = v.getId();
				boolean handled = false;
				
				// Only the Done key on the single-line field submits. Other editor actions return
				// false, so the system handles them normally.
				if (actionId == EditorInfo.IME_ACTION_DONE && viewId == R.id.input_single_edittext) {
					actionSolve();
					handled = true;
				}
				
				return handled;
			}
		});		
	}

	private void requestQuizSolve(){
		// A new progress dialog is shown when none is currently showing.
		if (mLoadingProgress == null || !mLoadingProgress.isShowing()) {
			mLoadingProgress = TCUtil.showLoadingProgress(getContext(), getContext().getResources().getString(R.string.tc_wait));
		}

		String csuType  = (String)mQuizDic.get("Cu_Type");
		ArrayList arrayItem = (ArrayList)mQuizDic.get("q");

		Map params = new HashMap();
		params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
		params.put("CsT_Id", (String)mQuizDic.get("CsT_Id"));
		params.put("Cu_Id", (String)mQuizDic.get("Cu_Id"));
		params.put("Qs_Id", (String)mQuizDic.get("Qs_Id"));
		params.put("Cu_Type", (String)mQuizDic.get("Cu_Type"));

		// Entries are sent as indexed keys. For example, entry 0 with ans "3" and no text produces
		// only ans[0]=3. Null fields are left out, not sent empty.
		for (int i = 0; i < arrayItem.size(); i++) {
			Map detail = (Map)arrayItem.get(i);
			String ans = (String)detail.get("ans");
			String text = (String)detail.get("text");

			if (ans != null) {
				params.put("ans["+i+"]",ans);
			}

			if (text != null) {
				params.put("text["+i+"]",text);
			}
		}

		if (csuType.equals("QUIZ")) {
			params.put("cnt",(String)mQuizDic.get("cnt"));
		}

		ViewerRequest.questionSolve(params).enqueue(getContext(), new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(final Map cnm) {
				// The listener is notified only when the user taps the success dialog's button,
				// and it receives the server reply as the new map.
				TCUtil.dismissProgress(mLoadingProgress);
				String msg = getContext().getResources().getString(R.string.tc_save_input_content);
				TCUtil.customDialog(getContext(),
						"",
						msg,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mQuizInputViewListener != null) mQuizInputViewListener.onSaveEvent(mQuizDic, cnm);
							}
						},
						null, null, null);
			}

			@Override
			public void onFailed(String errMsg) {
				// On failure the spinner is closed and the error text is shown. The listener is
				// not called, so the form stays open for another attempt.
				TCUtil.dismissProgress(mLoadingProgress);
				
				String msg = errMsg;

				TCUtil.customDialog(getContext(), "", msg, null, null, null, null);
			}
		});
	}

	private void initButton(){
		setOnClicListener(R.id.reject_button);
		setOnClicListener(R.id.agree_button);
	}

	private void actionSolve() {
		hideKeyboard();
		// 입력이 완료되었습니다.
		String csuType  = (String)mQuizDic.get("Cu_Type");
		ArrayList arrayItem = (ArrayList)mQuizDic.get("q");

		Map arrayMap = (Map)arrayItem.get(mIndex);
		// Stores the typed text in the edited entry before branching, so both the local save and
		// the server request include it.
		arrayMap.put("text", mSelectedEdittext.getText().toString());

		if (csuType.equals("QUIZ")) {
			TCUtil.customDialog(getContext(),
					"",
					getContext().getResources().getString(R.string.tc_input_content_completed),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// For a quiz, nothing is sent to the server. The same edited map is
							// passed as both old and new, for the listener to save.
							if (mQuizInputViewListener != null) mQuizInputViewListener.onSaveEvent(mQuizDic, mQuizDic);
						}
					},
					null, null, null);
		}else {
			requestQuizSolve();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Reject closes the keyboard and lets the listener dismiss the form without saving the
		// typed text.
		if (id == R.id.reject_button) {
			hideKeyboard();
			if (mQuizInputViewListener != null) mQuizInputViewListener.onCloseEvent();

		}else if (id == R.id.agree_button) {
			actionSolve();
		}
	}

	public void setOnQuizInputViewListener (QuizInputViewListener mListener) {
		mQuizInputViewListener = mListener;
	}

	private void setOnClicListener(final int ResId) {
		View v = findViewById(ResId);
		// Each button is wired to this view's onClick, which tells them apart by view id.
		v.setOnClickListener(this);
	}

	protected QuizInputViewListener mQuizInputViewListener;
	
	public interface QuizInputViewListener {
		abstract void onCloseEvent();
		abstract void onSaveEvent(Map oldQuizDic, Map newQuizDic);
	}
}
