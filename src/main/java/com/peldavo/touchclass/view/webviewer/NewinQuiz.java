/*
 * Builds the HTML that a web viewer shows for quiz, survey and exam content, and keeps the
 * learner's saved answers in a list shared with the caller. setQuizList hands in the Android
 * context and that list. updateQuizItem drops an entry with the same content id and appends a
 * newly built answer group, and getQuizData finds an entry again by content id and question id.
 * makeQuizString reads an item's options, question and saved answer, and stores the content type
 * and maximum try count in fields. When a question is present, it then calls the make helpers,
 * which read those fields, to append the question, choices, hint and commentary.
 * makeQuizResultData separately counts answers in a result list and renders a score, a notice or a
 * check button.
 */
package com.peldavo.touchclass.view.webviewer;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.Map;

public class NewinQuiz {
    private Context mContext;
    /**
     * Saved answer groups, each a map holding Cu_Id, Cu_Type, Qs_Id and a QsS_Desc answer map.
     * setQuizList stores the caller's list object itself, so removals and additions made here are
     * seen by the caller and the reverse.
     */
    private ArrayList mQuizArray;
    /**
     * Content type of the item last passed to makeQuizString, such as QUIZ, SURV or EXAM.
     * makeAnswer and makeHintDesc compare it with mType.equals, so makeQuizString must set it
     * before they run.
     */
    private String mType;
    /**
     * The question's max value as text, copied from Qs_Item by makeQuizString. It is used as the
     * try count only when no saved cnt is available, and it is parsed as a number there, so it
     * must be numeric when non-empty.
     */
    private String mMaxCount;

    /**
     * Must be called before updateQuizItem, which reads the list without a null check. getQuizData
     * instead returns null while no list is set.
     */
    public void setQuizList(Context context, ArrayList list){
        mContext = context;
        mQuizArray = list;
    }

    /**
     * Builds a new answer group for one question and makes it the list's entry for mCu_Id. The
     * answer fields come from item, while Cu_Type and Qs_Id come from cuItem. Because the old
     * group is removed and the new one appended, the group always ends up last in the list.
     */
    public void updateQuizItem(Map cuItem, Map item, String mCu_Id){
        // LinkedTreeMap is the map type Gson produces for JSON objects, so groups built here have
        // the same shape as ones parsed from JSON.
        Map quizAnswer = new LinkedTreeMap();
        Map QuizGrp = new LinkedTreeMap();
        quizAnswer.put("q", item.get("q"));
        // cnt arrives as text and is stored as a Double, which is the type makeHintDesc and
        // makeAnswer cast to; for example "1" becomes 1.0. A missing or non-numeric cnt makes
        // Double.valueOf throw before the list is touched.
        quizAnswer.put("cnt", Double.valueOf((String) item.get("cnt")).doubleValue());
        quizAnswer.put("is_ans", item.get("is_ans"));
        quizAnswer.put("Qs_Id", cuItem.get("Qs_Id"));

        QuizGrp.put("Cu_Id" , mCu_Id);
        QuizGrp.put("Cu_Type", cuItem.get("Cu_Type"));
        QuizGrp.put("Qs_Id", cuItem.get("Qs_Id"));
        QuizGrp.put("QsS_Desc",quizAnswer);

        // The break removes only the first match and stops the loop from indexing past the
        // shortened list. Matching is by Cu_Id alone, not by Qs_Id.
        int size = mQuizArray.size();
        for (int i = 0; i < size; i++) {
            Map data = (Map) mQuizArray.get(i);
            String cu_Id = (String) data.get("Cu_Id");
            if( mCu_Id.equals(cu_Id) ) {
                mQuizArray.remove(i);
                break;
            }
        }
        // Appended whether or not a match was removed, so an unseen Cu_Id simply adds a new group.
        mQuizArray.add( QuizGrp );
    }
    /**
     * Renders the result panel for one content item. It finds the item's confirmation flag in
     * rlist and counts correct and incorrect answers in the item's own rlist entry. It then picks
     * labels by result type and chooses between a score, an admin notice and a check button based
     * on is_Result_Disp and the flag.
     */
    public String makeQuizResultData(Map item, ArrayList rlist, String narr_Text){
        // Stays empty when rlist has no entry for this Cu_Id, which counts as not confirmed below.
        String is_Confirm = "";
        int listSize = rlist.size();
        ArrayList quizlist = (ArrayList)item.get("rlist");
        Map cuOption = (Map)item.get("Cu_Option");
        String cu_id = (String)item.get("Cu_Id");
        for (int i = 0; i < listSize; i++) {
            Map rdata = (Map) rlist.get(i);
            if( rdata != null ){
                String rdata_cu_id = (String)rdata.get("Cu_Id");
                // item must carry Cu_Id, since equals is called on it; only the first matching
                // entry is used.
                if( rdata_cu_id != null && cu_id.equals( rdata_cu_id ) ) {
                    is_Confirm = (String)rdata.get("is_Confirm");
                    break;
                }
            }
        }
        int size = quizlist.size();
        String is_Result_Disp = (String)cuOption.get("is_Result_Disp");
        String is_Result_Type = (String)cuOption.get("is_Result_Type");
        String is_Result_Curr = (String)cuOption.get("is_Result_Curr");
        String is_Result_Page = (String)cuOption.get("is_Result_Page");
        int correct = 0;
        int incorrect = 0;

        String form_cst_id = "";
        String form_cu_id = null;

        String strTag;
        String strNotice = "";
        String strShowTag = "";
        String strMsg = null;

        // Counting rules per entry: a null entry is skipped, and an entry without QsS_Desc counts
        // as incorrect. In a survey, any entry with QsS_Desc counts as correct. Otherwise is_ans Y
        // is correct, N is incorrect, and any other value, including null, is skipped. For
        // example, Y, N, null and one entry without QsS_Desc give correct 1 and incorrect 2.
        for (int i = 0; i < size; i++) {
            Map qdata = (Map) quizlist.get(i);
            if( qdata != null ){
                Map quizSDesc = (Map) qdata.get("QsS_Desc");
                if( quizSDesc != null ) {
                    // For surveys the two counts become entries with and without an answer,
                    // matching the response labels chosen below.
                    if( is_Result_Type != null && is_Result_Type.equals("SURV") ) {
                        correct++;
                        continue;
                    } else {
                        String is_ans = (String) quizSDesc.get("is_ans");
                        if( is_ans == null )
                            continue;
                        if( is_ans.equals("Y") ) {
                            correct++;
                            continue;
                        } else if( !is_ans.equals("N") ) {
                            continue;
                        }
                    }
                }
                // Reached only for an is_ans of N or for a missing QsS_Desc.
                incorrect++;
            }
        }

        String correctTxt = correct + "";
        String incorrectTxt = incorrect + "";

        StringBuffer sb = new StringBuffer();
        sb.append("<div class='quiz_result'>");
        // The total shows size, which includes null and skipped entries, so it can exceed correct
        // plus incorrect.
        strTag = String.format("<div class='txt_info'><div class='qu_info'>%s <span class='qunum'>%d</span> %s</div></div>", mContext.getResources().getString(R.string.tc_tatal), size, mContext.getResources().getString(R.string.tc_question_number) );
        sb.append(strTag);
        // With no result type, the old labels are used and no admin notice or button text is set.
        // The type is blanked so that a check button's data-cu_type attribute is empty rather than
        // the text null.
        if(is_Result_Type == null) { //Old Type.
            strNotice = mContext.getResources().getString(R.string.tc_correct);
            form_cst_id = mContext.getResources().getString(R.string.tc_incorrect);
            strShowTag = "";
            form_cu_id = null;
            strMsg = null;
            is_Result_Type = "";
        }else if(is_Result_Type.equals("SURV") ){
            if( "ADMIN".equals(is_Result_Disp) ){
                form_cu_id = mContext.getResources().getString(R.string.tc_unable_confirm_result);
                strMsg = mContext.getResources().getString(R.string.tc_able_confirm_result_checked);
            }
            strShowTag = mContext.getResources().getString(R.string.tc_survey_submission);
            strNotice = mContext.getResources().getString(R.string.tc_response);
            form_cst_id = mContext.getResources().getString(R.string.tc_no_response);
        }else if( is_Result_Type.equals("QUIZ") ){
            if( "ADMIN".equals(is_Result_Disp) ){
                form_cu_id = mContext.getResources().getString(R.string.tc_unable_confirm_result);
                strMsg = mContext.getResources().getString(R.string.tc_able_confirm_result_checked);
            }
            strShowTag = mContext.getResources().getString(R.string.tc_confirm_correct_answer);
            strNotice = mContext.getResources().getString(R.string.tc_correct);
            form_cst_id = mContext.getResources().getString(R.string.tc_incorrect);
        }else{
            if( "ADMIN".equals(is_Result_Disp) ){
                form_cu_id = mContext.getResources().getString(R.string.tc_unable_confirm_result);
                strMsg = mContext.getResources().getString(R.string.tc_able_confirm_result_checked);
            }
            strShowTag = mContext.getResources().getString(R.string.tc_confirm_correct_answer);
            strNotice = mContext.getResources().getString(R.string.tc_correct);
            form_cst_id = mContext.getResources().getString(R.string.tc_incorrect);
        }
        // Automatic display, or no display setting at all, always shows the score. strMsg is reset
        // to empty so that nothing, not even the text null, follows either count.
        if( is_Result_Disp == null || is_Result_Disp.equals("AUTO") ){
            strMsg = "";
            strTag = String.format("<div class='score_info'><div class='score_cor'><div class='cor'><span class='txt_oks'>%s</span> <span class='txt_ok'>%s</span> %s</div></div><div class='score_no'><div class='no'><span class='txt_nos'>%s</span> <span class='txt_no'>%s</span> %s</div></div></div>",strNotice , correctTxt, strMsg ,form_cst_id , incorrectTxt, strMsg );
            sb.append(strTag);
        }else{
            // For other display settings, the score appears only once the matching rlist entry has
            // is_Confirm set to 1.
            if( is_Confirm.equals("1") ){
                strTag = String.format("<div class='score_info'><div class='score_cor'><div class='cor'><span class='txt_oks'>%s</span> <span class='txt_ok'>%s</span> %s</div></div><div class='score_no'><div class='no'><span class='txt_nos'>%s</span> <span class='txt_no'>%s</span> %s</div></div></div>",strNotice , correctTxt, "" ,form_cst_id , incorrectTxt, "" );
                sb.append(strTag);
            }else{
                // Unconfirmed ADMIN results show only the admin notice text, and no button.
                if( is_Result_Disp.equals("ADMIN") ){
                    if( form_cu_id != null && strMsg != null ){
                        strTag = String.format("<div class='txt_wr'>%s<span class='txt_al'>%s</span></div>",form_cu_id,strMsg);
                        sb.append(strTag);
                    }
                }else{
                    if( form_cu_id != null && strMsg != null ){
                        strTag = String.format("<div class='txt_wr'>%s<span class='txt_al'>%s</span></div>",form_cu_id,strMsg);
                        sb.append(strTag);
                    }
                    // When questions exist, a check button is rendered. Its data attributes carry
                    // the result type, narr_Text as the cst id, the content id, and the
                    // is_Result_Curr and is_Result_Page values from Cu_Option. With no questions,
                    // only the button text is shown.
                    if( size > 0 ) {
                        strTag = String.format("<div class='btn_check' data-cu_type='%s' data-cst_id='%s' data-cu_id='%s' data-cc_order='%s' data-pg_order='%s'><img src='touchclass/img/icon_qr_check.png'  width='44' height='44'> %s </div>", is_Result_Type, narr_Text, cu_id, is_Result_Curr, is_Result_Page, strShowTag);
                        sb.append(strTag);
                    }else{
                        strTag = String.format("<div> %s </div>", strShowTag);
                        sb.append(strTag);
                    }
                }
            }
        }
        sb.append("</div>");
        return sb.toString();
    }
    /**
     * True only for type 2 questions with more than one option whose ans is Y. For example,
     * answers Y, N, Y give a count of 2, and the form's data-qs_multi becomes Y. Any other type
     * returns false without reading the options.
     */
    private boolean isMultiSelected( Map item ){
        String qtype = (String) item.get("type");
        ArrayList quizq = (ArrayList) item.get("q");
        int count = 0;
        if(qtype != null && qtype.equals("2") ) {
            // Type 2 questions must have a q list and each option an ans, since both are
            // dereferenced.
            int size = quizq.size();
            for(int i = 0; i < size; i++) {
                Map ans = (Map) quizq.get(i);
                String yn = (String) ans.get("ans");
                if( yn.equals("Y") )
                    count++;
            }
        }
        if( count > 1 )
            return true;
        return false;
    }
    /**
     * Appends both result badges and hides one of them. A saved answer with is_ans Y reveals the
     * correct badge, and any other saved answer reveals the wrong badge. A null item leaves both
     * hidden.
     */
    void makeOX( Map item, StringBuffer sb ){
        String ok_hide = "hide";
        String no_hide = "hide";
        String strTag ="";

        if( item != null ){
            boolean is_ans = "Y".equals(item.get("is_ans"));
            if( is_ans ){
                ok_hide = "";
            }else{
                no_hide = "";
            }
        }
        strTag = String.format("<div class='quiz_ok %s'>",ok_hide);
        sb.append(strTag);
        sb.append("<img src='touchclass/img/quiz_ok.png' width='72' height='72'> ");
        sb.append("</div> ");
        strTag = String.format("<div class='quiz_no %s'>",no_hide);
        sb.append(strTag);
        sb.append("<img src='touchclass/img/quiz_x.png' width='72' height='72'>");
        sb.append("</div>");
    }
    /**
     * Appends the question title, then the body text only when jimun is non-empty.
     */
    void makeJimun( Map item, StringBuffer sb ){
        String strTag;
        strTag = String.format("<div class='quiz_question'>%s</div>", item.get("title") );
        sb.append(strTag);
        String jimun = (String) item.get("jimun");
        if( jimun != null && jimun.length() > 0 ) {
            strTag = String.format("<div class='text_info ck-content'>%s</div>",  jimun);
            sb.append(strTag);
        }
    }
    /**
     * Appends the hint and commentary area. Without a saved answer, a closed question shows the
     * commentary, and an open one gets a hidden hint, hidden commentary and a confirm button. With
     * a saved answer, a correct or closed question shows the commentary. A wrong answer with a
     * non-negative try count in non-EXAM content shows the hint, a retry message and a confirm
     * button; any other case shows the commentary directly.
     */
    void makeHintDesc( Map item, Map quizAnswer, StringBuffer sb, String Qs_Disp ){
        String desc = (String) item.get("desc");
        String hint = (String) item.get("hint");
        String strTag;
        String staticTxt = mContext.getResources().getString(R.string.tc_commentary);
        // Default try count, used when neither a saved cnt nor the question's max is available.
        int maxCount = 2;
        if( quizAnswer != null ){
            String is_ans = (String) quizAnswer.get("is_ans");
            Double cnt = (Double) quizAnswer.get("cnt");
            // The saved cnt wins over mMaxCount; a stored 1.0 becomes 1, and a negative value
            // skips the retry branch below.
            if( cnt != null ) {
                maxCount = cnt.intValue();     //Try Count
            }else{
                if( mMaxCount != null && !mMaxCount.equals("") )
                    maxCount = Integer.valueOf(mMaxCount);
            }

            if("Y".equals(is_ans)) {
                //정답.
                if( desc != null && !desc.equals("") ) {
                    strTag = String.format("<div class='explain_info ck-content'><div class='title'>%s <img src='touchclass/img/icon_explain.png' width='11' height='11'></div><div class='cont'>%s</div></div>", staticTxt, desc);
                    sb.append(strTag);
                }
            }else{
                //정답 X
                if(Qs_Disp.equals("1")){
                    //마감.
                    if( desc != null && !desc.equals("") ) {
                        strTag = String.format("<div class='explain_info ck-content'><div class='title'>%s <img src='touchclass/img/icon_explain.png' width='11' height='11'></div><div class='cont'>%s</div></div>", staticTxt, desc);
                        sb.append(strTag);
                    }
                }else if( maxCount >= 0 && !mType.equals("EXAM") ){
                    //힌트 + 해설.
                    int count = maxCount + 1;
                    sb.append("<div class='hint_info ck-content'>");
                    if( hint != null && !hint.equals("") ) {
                        strTag = String.format("<span class='bar'></span>%s",hint);
                        sb.append(strTag);
                    }
                    sb.append("</div>");
                    sb.append("<div class='quiz_confirm_re animated shake'>");
                    sb.append(mContext.getResources().getString(R.string.tc_quiz_result_incorrect));
                    sb.append("<span style=' color:#3991ec; font-weight:bold'>");
                    sb.append(count+mContext.getResources().getString(R.string.tc_remain_opportunity));
                    if( desc != null && !desc.equals("") ) {
                        strTag = String.format("<div class='explain_info ck-content' hidden><div class='title'>%s <img src='touchclass/img/icon_explain.png' width='11' height='11'></div><div class='cont'>%s</div></div>", staticTxt, desc);
                        sb.append(strTag);
                    }
                    strTag = String.format("<div class='btn_confirm'><img src='touchclass/img/quiz_confirm@2.png' width='22' height='20'>%s</div>",mContext.getResources().getString(R.string.tc_confirm_correct_answer
                    ) );
                    sb.append(strTag);
                }else{
                    if( desc != null && !desc.equals("") ) {
                        strTag = String.format("<div class='explain_info ck-content'><div class='title'>%s <img src='touchclass/img/icon_explain.png' width='11' height='11'></div><div class='cont'>%s</div></div>", staticTxt, desc);
                        sb.append(strTag);
                    }
                }
            }
        }else{
            // No saved answer yet: when Qs_Disp is 1 (closed), only the commentary is shown.
            if(Qs_Disp.equals("1")){
                if( desc != null && !desc.equals("") ) {
                    strTag = String.format("<div class='explain_info ck-content'><div class='title'>%s <img src='touchclass/img/icon_explain.png' width='11' height='11'></div><div class='cont'>%s</div></div>", staticTxt, desc);
                    sb.append(strTag);
                }
            }else{
                // The hint and commentary are emitted with the hidden attribute, next to the
                // confirm button.
                strTag = String.format("<div class='hint_info ck-content' hidden><span class='bar'></span>%s</div>",hint);
                sb.append(strTag);
                if( desc != null && !desc.equals("") ) {
                    strTag = String.format("<div class='explain_info ck-content' hidden><div class='title'>%s <img src='touchclass/img/icon_explain.png' width='11' height='11'></div><div class='cont'>%s</div></div>", staticTxt, desc);
                    sb.append(strTag);
                }
                strTag = String.format("<div class='btn_confirm'><img src='touchclass/img/quiz_confirm@2.png' width='22' height='20'>%s</div>",mContext.getResources().getString(R.string.tc_confirm_correct_answer) );
                sb.append(strTag);
            }
        }
    }
    /**
     * Appends the choices for type 1 (O/X), type 2 (choice, optionally with a text field) or type
     * 3 (written answer). It marks the user's picks and, when allowed, the correct ones. Nothing
     * is appended when q is missing or empty, or for any other type.
     */
    private void makeAnswer( Map item, Map userAnswer , StringBuffer sb, String Qs_Disp ){
        String qtype = (String) item.get("type");
        ArrayList quizq = (ArrayList) item.get("q");
        String is_ans = "";

        // is_ans stays empty when there is no saved answer and may become null if the saved answer
        // lacks it; both count as not correct below.
        if( userAnswer != null )
            is_ans = (String) userAnswer.get("is_ans");
        if (quizq != null && quizq.size() > 0) {
            String strTag;
            int size = quizq.size();
            Map indexAnswer = null;
            Object indexArray = null;
            Double cnt = null;
            // The try count is worked out as text and then parsed. It is the saved cnt if present,
            // else 2 when a saved answer exists without cnt, else mMaxCount when non-empty, else
            // 2. For example, a saved cnt of -1.0 gives "-1" and fMaxCount -1.0, which lets QUIZ
            // content reveal correct answers.
            String max_Count = "2";

            if( userAnswer != null ) {
                indexArray = userAnswer.get("q");
                cnt = (Double) userAnswer.get("cnt");
                if( cnt != null )
                    max_Count = Integer.toString(cnt.intValue());
            }else{
                if( mMaxCount != null && !mMaxCount.equals("") )
                    max_Count = mMaxCount;
            }
            float fMaxCount = Float.valueOf(max_Count);
            // qtype must be present, since equals is called on it.
            if( qtype.equals("1") ) {
                //OX
                for (int i = 0; i < size; i++) {
                    Map quiza = (Map) quizq.get(i);
                    String ans = (String) quiza.get("ans");
                    String strView = "";
                    String strSel = "";
                    String strO = "";
                    // The first option is drawn as the O button, and every later one as X.
                    if( i == 0)
                        strO = "o";
                    else
                        strO = "x";
                    // The saved per-option answers may be a map keyed by the index as text ("0",
                    // "1") or a list. A missing or too-short list gives no answer for that option.
                    if( indexArray != null && indexArray instanceof Map ) {
                        indexAnswer = (Map) ((Map) indexArray).get(i + "");
                    }else{
                        ArrayList array = (ArrayList) indexArray;
                        if( array != null && array.size() > i){
                            indexAnswer = (Map) array.get(i);
                        }else{
                            indexAnswer = null;
                        }
                    }
                    // A correct saved answer only highlights the user's pick; no correct-answer
                    // label is added.
                    if( is_ans != null && is_ans.equals("Y") ){
                        String strIndexAns = (String) indexAnswer.get("ans");
                        if( strIndexAns.equals("Y") ){
                            strSel = "sel-ok";
                        }
                        strView = "";
                    }else {
                        if (indexAnswer != null) {
                            String strIndexAns = (String) indexAnswer.get("ans");
                            if (strIndexAns.equals("Y")) {
                                strSel = "sel-ok";
                            }
                            // When the user's pick differs from the key and this option is the
                            // right one, it is marked selcor with the correct label. This happens
                            // either for QUIZ content with a negative try count, or for EXAM and
                            // QUIZ content once closed.
                            if (!strIndexAns.equals(ans)) {
                                if (ans.equals("Y")) {
                                    if (mType.equals("QUIZ") && fMaxCount < 0) {
                                        strView = mContext.getResources().getString(R.string.tc_correct);
                                        strSel = "selcor";
                                    } else if ((mType.equals("EXAM") || mType.equals("QUIZ")) && Qs_Disp.equals("1")) {
                                        strView = mContext.getResources().getString(R.string.tc_correct);
                                        strSel = "selcor";
                                    }

                                }
                            }
                        } else {
                            // For options with no saved answer, the right one is revealed only
                            // when the question is closed.
                            if ((mType.equals("EXAM") || mType.equals("QUIZ")) && Qs_Disp.equals("1")) {
                                if( ans.equals("Y") ) {
                                    strView = mContext.getResources().getString(R.string.tc_correct);
                                    strSel = "selcor";
                                }
                            }
                        }
                    }
                    // strSel adds sel-ok for the user's pick or selcor for a revealed answer, and
                    // strView puts the label text inside the button.
                    strTag = String.format("<div class='%s_select'><div class='btn_%s js_btn_ox %s %s'><span>%s</span></div></div>",  strO, strO, "", strSel, strView);
                    sb.append(strTag);
                }
            }else if( qtype.equals("2") ){
                // Each choice becomes a list item whose classes record its state. sel-ok in strSel
                // marks a pick, and sel-cor or sel-no in strAns marks a mismatched option once
                // answers may be revealed. sel-cor in strSel marks the right option of a closed
                // question with no saved answer.
                sb.append("<ul class='quiz_box'>");
                for (int i = 0; i < size; i++) {
                    Map quiza = (Map) quizq.get(i);
                    String ans = (String) quiza.get("ans");
                    String input = (String) quiza.get("input");
                    if( indexArray != null && indexArray instanceof Map ) {
                        indexAnswer = (Map) ((Map) indexArray).get(i + "");
                    }else{
                        ArrayList array = (ArrayList) indexArray;
                        if( array != null && array.size() > i){
                            indexAnswer = (Map) array.get(i);
                        }else{
                            indexAnswer = null;
                        }
                    }
                    String strSel = "";
                    String strWrite = "";
                    String strAns = "";
                    String strIndexAns = "";

                    // A correct saved answer needs a stored entry for every option, since
                    // indexAnswer is read here without a null check.
                    if( is_ans != null && is_ans.equals("Y") ) {
                        strWrite = (String) indexAnswer.get("text");
                        strIndexAns = (String) indexAnswer.get("ans");
                        if(strIndexAns == null )
                            strIndexAns = "";
                        if (strIndexAns.equals("Y")) {
                            strSel = "sel-ok";
                        }
                    }else if ( indexAnswer != null) {
                        strWrite = (String) indexAnswer.get("text");
                        strIndexAns = (String) indexAnswer.get("ans");
                        if(strIndexAns == null )
                            strIndexAns = "";
                        if (strIndexAns.equals("Y")) {
                            strSel = "sel-ok";
                        }
                        if (!strIndexAns.equals(ans)) {
                            // Same reveal rule as in the O/X branch: QUIZ with a negative try
                            // count, or EXAM or QUIZ once closed.
                            if( (mType.equals("QUIZ") && fMaxCount < 0) || ((mType.equals("EXAM") || mType.equals("QUIZ")) && Qs_Disp.equals("1")) ){
                                if (ans.equals("Y"))
                                    strAns = "sel-cor";
                                else
                                    strAns = "sel-no";
                            }
                        }
                    }else {
                        strWrite = "";
                        if ((mType.equals("EXAM") || mType.equals("QUIZ")) && Qs_Disp.equals("1") ) {
                            if (ans.equals("Y"))
                                strSel = "sel-cor";
                        }
                    }

                    // write_box marks an option that already holds written text; SURV content uses
                    // the exportTextarea class instead of essay for the field.
                    String essay_select = "";
                    if (strWrite != null && strWrite.length() > 0)
                        essay_select = "write_box";
                    String essay = "";
                    if( mType.equals("SURV") )
                        essay = "exportTextarea";
                    else
                        essay = "essay";
                    strTag = String.format("<li class='quiz_select js_btn_sel  %s %s'>", strSel , strAns );
                    sb.append(strTag);
                    // Option numbers starting at 1 are shown only when there is more than one
                    // option.
                    if (size > 1) {
                        strTag = String.format("<div class='select_num'>%d</div>", i + 1);
                        sb.append(strTag);
                    }
                    // Every option needs an input value, since equals is called on it; Y adds a
                    // text field after the option's desc.
                    if (input.equals("Y")) {
                        String input_class = "";
                        if( mType.equals("QUIZ") && is_ans != null && is_ans.equals("Y") ){     //정답 View Mode
                            input_class = "";
                        }else{
                            // The field stays editable through js_qs_input unless any of these
                            // hold: QUIZ content is showing a correct answer, a QUIZ answer exists
                            // with a negative try count, or the question is closed.
                            if( (indexAnswer != null && mType.equals("QUIZ") && fMaxCount < 0) || Qs_Disp.equals("1") ){
                                input_class = "";
                            }else{
                                input_class = "js_qs_input";
                            }
                        }
                        strTag = String.format("<div class='txt'>%s<div class='%s %s %s' placeholder='' >%s</div>", quiza.get("desc") , essay, input_class, essay_select, strWrite);
                    } else {
                        strTag = String.format("<div class='txt'>%s</div>", quiza.get("desc"));
                    }
                    sb.append(strTag);
                    sb.append("</li>");
                }
                sb.append("</ul>");
            }else if( qtype.equals("3") ){
               // Each written-answer option shows either an editable field or a read-only box that
               // lists juans as the correct answers, depending on whether the answer is correct,
               // revealed or closed.
               sb.append("<ul class='quiz_box'>");

                for (int i = 0; i < size; i++) {
                    Map quiza = (Map) quizq.get(i);
                    String juans = (String) quiza.get("juans");
                    sb.append("<li class='quiz_select js_btn_sel'>");
                    if (size > 1) {
                        strTag = String.format("<div class='select_num'>%d</div>", i + 1);
                        sb.append(strTag);
                    }
                    if( indexArray != null && indexArray instanceof Map ) {
                        indexAnswer = (Map) ((Map) indexArray).get(i + "");
                    }else{
                        ArrayList array = (ArrayList) indexArray;
                        if( array != null && array.size() > i){
                            indexAnswer = (Map) array.get(i);
                        }else{
                            indexAnswer = null;
                        }
                    }

                    String strText = "";
                    if( indexAnswer != null )
                        strText = (String) indexAnswer.get("text");
                    String essay = "";

                    String essay_select = "";
                    if( strText != null && strText.length() > 0)
                        essay_select = "write_box";
                    if( mType.equals("SURV") )
                        essay = "exportTextarea";
                    else
                        essay = "essay";
                    // "in-cor" when the written text matches one of the comma separated answers
                    String answerClass = "in-no";
                    if( juans != null ){
                        // For example, juans "cat,dog" splits into two answers, and a written
                        // "dog" equals the second after conversion, giving in-cor. With no match,
                        // or with no juans, the class stays in-no.
                        String[] sjuans = juans.split(",");
                        for(String txt : sjuans) {
                            if (strText != null && TCUtil.convertEntity(strText).equals(TCUtil.convertEntity(txt))) {
                                answerClass = "in-cor";
                                break;
                            }
                        }
                    }

                    // A correct QUIZ answer is shown read-only, with the match class and the
                    // accepted answers.
                    if( mType.equals("QUIZ") && is_ans != null && is_ans.equals("Y") ){
                        strTag = String.format("<div class='txt'><div class='essay %s'>%s&nbsp;<span class='cor_box'>%s: %s</span></div></div>", answerClass, strText, mContext.getResources().getString(R.string.tc_correct), juans);
                        sb.append(strTag);
                    }else{
                        if( indexAnswer != null ) {
                            strText = (String) indexAnswer.get("text");
                            // Unlike the other types, the closed case here applies to any content
                            // type. SURV content then shows only the text, with the essay variable
                            // reused to hold the in-cor class.
                            if ((mType.equals("QUIZ") && fMaxCount < 0) || Qs_Disp.equals("1")) {
                                if( mType.equals("SURV") ){
                                    essay = "in-cor";
                                    strTag = String.format("<div class='txt'><div class='essay %s'>%s&nbsp;</div></div>", essay, strText);
                                }else{
                                    strTag = String.format("<div class='txt'><div class='essay %s'>%s&nbsp;<span class='cor_box'>%s: %s</span></div></div>", answerClass, strText, mContext.getResources().getString(R.string.tc_correct), juans);
                                }
                                sb.append(strTag);
                            } else {
                                strTag = String.format("<div class='txt'><div class='%s %s js_qs_input' placeholder='' >%s</div>", essay, essay_select, strText);
                                sb.append(strTag);
                            }
                        }else{
                            // Without a saved answer the box is empty; a closed question still
                            // lists the accepted answers, except for SURV.
                            strText = "";
                            if( Qs_Disp.equals("1") ){
                                if( mType.equals("SURV") ){
                                    essay = "in-cor";
                                    strTag = String.format("<div class='txt'><div class='essay %s'>%s&nbsp;</div></div>", essay, strText);
                                }else{
                                    strTag = String.format("<div class='txt'><div class='essay %s'>%s&nbsp;<span class='cor_box'>%s: %s</span></div></div>", answerClass, strText, mContext.getResources().getString(R.string.tc_correct), juans);
                                }
                                sb.append(strTag);
                            }else{
                                strTag = String.format("<div class='txt'><div class='%s %s js_qs_input' placeholder='' >%s</div>", essay, essay_select, strText);
                                sb.append(strTag);
                            }
                        }
                    }
                    sb.append("</li>");
                }
                sb.append("</ul>");
            }
        }
    }

    /**
     * Builds the full markup for one content item. It looks up the saved answer, derives the try
     * count and the closed flag Qs_Disp, and sets mType and mMaxCount. It then writes a styled
     * wrapper and a form whose data attributes describe the question, and fills the form by
     * content type.
     */
    public String makeQuizString(Map item, String style) {
        Map option = (Map) item.get("Cu_Option");
        // Cu_Desc is passed as the question id, so a saved group is found only when its Qs_Id
        // equals Cu_Desc.
        Map mapQuiz = getQuizData((String)item.get("Cu_Id"), (String)item.get("Cu_Desc") );
        // Cu_Option must be present; a missing or empty qs_cnt defaults to 2.
        String qs_cnt = (String) option.get("qs_cnt");
        String Qs_Disp = "";
        if( qs_cnt == null || qs_cnt.equals("") ){
            qs_cnt = "2";
        }

        // Kept in a field because the make helpers read it instead of taking it as a parameter.
        mType = (String) item.get("Cu_Type");
        String Cu_Desc = (String)item.get("Cu_Desc");
        Map Qs_Order = (Map) item.get("Qs_Order");
        Map Qs_Item = (Map) item.get("Qs_Item");
        Map quizSDesc = null;
        if( Qs_Item != null ) {
            // Overwritten on every call that has a question, even with null, so a previous item's
            // max is not carried into this one.
            mMaxCount = (String) Qs_Item.get("max");
            if( mapQuiz != null ){
                quizSDesc = (Map) mapQuiz.get("QsS_Desc");
                if( quizSDesc != null ) {
                    int cnt = 0;
                    Object cntObject = quizSDesc.get("cnt");
                    // cnt may be a Double, as Gson parses numbers and as updateQuizItem stores it,
                    // or it may be text. Either way it becomes both qs_cnt and an int, so 2.0
                    // gives "2" and 2.
                    if( cntObject != null ){
                        if( cntObject instanceof Double ) {
                            cnt = ((Double) cntObject).intValue();
                            qs_cnt = String.valueOf(cnt);
                        }else if( cntObject instanceof String ) {
                            qs_cnt = (String) cntObject;
                            cnt = Integer.valueOf(qs_cnt);
                        }
                    }

                    String is_ans = (String) quizSDesc.get("is_ans");
                    // QUIZ content counts as closed when cnt is below 0 or the answer is correct;
                    // for example, cnt -1 sets Qs_Disp to 1. Otherwise a saved QsS_Disp value, if
                    // any, decides.
                    if( mType.equals("QUIZ") && ((cntObject != null && cnt < 0 ) || (is_ans != null && is_ans.equals("Y"))) ) {
                        Qs_Disp = "1";
                    }
                }
                if( !Qs_Disp.equals("1")) {
                    String qssDisp = (String)mapQuiz.get("QsS_Disp");
                    if( qssDisp != null )
                        Qs_Disp = qssDisp;
                }
            }
        }
        String strTag;
        StringBuffer sb = new StringBuffer();
        String qs_end;
        // qs_end mirrors Qs_Disp as Y or N for the form's data-qs_end attribute.
        if(Qs_Disp.equals("1") )
            qs_end = "Y";
        else
            qs_end = "N";

        String align = (String) option.get("txt_Align");
        String multi_yn = "Y";
        String height = (String) option.get("height");
        String spacing = (String) option.get("spacing");

        // The wrapper carries the alignment as an extra class, plus the caller's style, line
        // height and letter spacing in points.
        sb.append("<div class='quiz ");
        if( align != null )
            sb.append(String.format(" %s ", align));
        sb.append("' style= '");
        sb.append(String.format(" %s;", style));
        sb.append(String.format(" line-height:%spt;", height));
        sb.append(String.format(" letter-spacing:%spt;",spacing));
        sb.append("'>");

        // Without a question, only a form with empty question attributes and the order label is
        // written.
        if( Qs_Item == null ){
           strTag =  String.format("<form data-cu_type='%s' data-qs_id='%s' data-qs_type='' data-qs_multi='' data-qs_min='' data-qs_max='' data-qs_cnt='2' data-qs_end=''>",mType, Cu_Desc );
           sb.append(strTag);
            if (Qs_Order != null && Qs_Order.size() > 0) {
                sb.append("<div class='name_info'>");
                // N is cast to Double, the type Gson gives JSON numbers, and shown as an integer
                // between the P and S texts.
                Double n = (Double) Qs_Order.get("N");
                strTag = String.format("<span class='name'>%s </span> <span class='num'>%d</span> <span class='txt'> %s</span>", Qs_Order.get("P"), n.intValue(), Qs_Order.get("S"));
                sb.append(strTag);
                sb.append("</div>");
            }
            sb.append("</form>");
        }else{
            // data-qs_multi is Y only when isMultiSelected finds more than one correct option.
            strTag =  String.format("<form data-cu_type='%s' data-qs_id='%s' data-qs_type='%s' data-qs_multi='%s' data-qs_min='%s' data-qs_max='%s' data-qs_cnt='%s' data-qs_end='%s'>",
                mType,
                Cu_Desc ,
                (String) Qs_Item.get("type"),
                (isMultiSelected(Qs_Item) == true ? multi_yn : "N"), Qs_Item.get("min"),
                Qs_Item.get("max"),qs_cnt,
                qs_end );
            sb.append(strTag);

            if (Qs_Order != null && Qs_Order.size() > 0 ) {
                sb.append("<div class='name_info'>");
                Double n = (Double) Qs_Order.get("N");
                strTag = String.format("<span class='name'>%s </span> <span class='num'>%d</span> <span class='txt'> %s</span>",Qs_Order.get("P"), n.intValue(), Qs_Order.get("S"));
                sb.append(strTag);
                sb.append("</div>");
            }
            // QUIZ gets the badge, question, choices and commentary, while SURV gets only the
            // question and choices. EXAM adds the badge and commentary only once closed, and any
            // other type leaves the form with just its header.
            if( mType.equals("QUIZ") ) {                    //Type
                makeOX(quizSDesc, sb);                         //OX
                makeJimun(Qs_Item, sb);                        //문제
                makeAnswer(Qs_Item, quizSDesc, sb, Qs_Disp);    //문항
                makeHintDesc(Qs_Item, quizSDesc, sb, Qs_Disp); //해설
            }else if( mType.equals("SURV") ) {
                makeJimun(Qs_Item, sb);
                makeAnswer(Qs_Item, quizSDesc, sb, Qs_Disp);
            }else if( mType.equals("EXAM") ) {
                if( Qs_Disp.equals("1") ) {
                    makeOX(quizSDesc, sb);
                }
                makeJimun(Qs_Item, sb);
                makeAnswer(Qs_Item, quizSDesc, sb, Qs_Disp);
                if( Qs_Disp.equals("1") ) {
                    makeHintDesc(Qs_Item, quizSDesc, sb, Qs_Disp); //해설
                }
            }
            sb.append("</form>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Returns the first stored group whose Cu_Id and Qs_Id both match, or null when no list is set
     * or nothing matches. The group is returned as stored, so changes to it change the list's
     * entry. Cu_Id must be non-null whenever the list has entries.
     */
    public Map getQuizData(String Cu_Id, String Qs_Id){
        if( mQuizArray == null )
            return null;
        int size = mQuizArray.size();
        for(int i = 0; i < size; i++) {
            Map data = (Map) mQuizArray.get(i);
            String quiz_id = (String)data.get("Cu_Id");
            String question_id = (String)data.get("Qs_Id");
            if( Cu_Id.equals(quiz_id) && Qs_Id.equals(question_id) ){
                return data;
            }
        }
        return null;
    }
}
