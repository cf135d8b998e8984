/*
 * Turns the contents of a token text field into a tagged description and back. Each Contact token
 * is drawn as a name chip, and any other token is drawn as plain text. When text is replaced, its
 * start moves to the last "@". getTextWidthHashTag walks the Contact spans and writes each one as
 * a hash_tag span holding the HTML-encoded name and email, along with an escaped copy and the list
 * of distinct emails. setTextWidthHashTag reads such a description, rebuilding a Contact token for
 * each span and appending the plain text around it.
 */
package com.peldavo.touchclass.lib.tag;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TCAutoCompletionView extends TokenCompleteTextView {

    // String check symbol : @
    private final String AT = "@";

    // Contructor
    public TCAutoCompletionView(Context context) {
        super( context );
    }

    public TCAutoCompletionView(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    public TCAutoCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
    }

    // Method override for cursor in textview
    @Override
    protected int beforeReplacingText(Editable text , int start , int lengthBefore) {
        String regex = text.toString() ;
        // The search covers the whole text, not just the word at the cursor, so with "a@b c@d" the
        // start becomes 5; without any "@" the given start is returned unchanged.
        if ( regex.contains ( AT ) )
            start = regex.lastIndexOf(AT);
        return start ;
    }

    // Method override for get view for object in textview
    @Override
    protected View getViewForObject(Object object) {

        // Layout inflate for token
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Add object to token
        if ( !(object instanceof Contact) ) {
            // Textview value
            TextView view = (TextView) l.inflate( R.layout.default_textview, (ViewGroup) getParent(), false );
            // Reached for the String tokens made by defaultObject, and for any other non-Contact
            // object, which show their toString text.
            view.setText( object.toString() );

            return  view ;
        }

        // Linear layout for token
        Contact p = (Contact) object;
        // Inflating against the parent with attachToRoot false resolves the layout params without
        // adding the view to the parent; only the name is shown, and the email stays on the
        // Contact.
        LinearLayout view = (LinearLayout) l.inflate( R.layout.contact_token, (ViewGroup) getParent(), false );
        ( (TextView) view.findViewById(R.id.name_token) ).setText( p.getName() );

        return view ;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Text that matches no contact becomes a plain String token, which getViewForObject draws
        // as a text view and getTextWidthHashTag skips.
        return completionText ;
    }

    // Return text hash tag object
    public Map getTextWidthHashTag () {

        // Declare Map
        Map<String , Object> mapDescription = new HashMap<String , Object>();

        // Declare variables
        ArrayList<String> arrayHashTag = new ArrayList<String>();
        String desc_entity = "";
        String desc = "";
        // The map holds Cm_Desc, the text with one span tag per Contact token; Cm_Desc_entity, the
        // same with '<' and '>' outside the tags escaped; and Hash_Tag, the emails without
        // duplicates in order of first tag.
        String text = this.getText().toString();
        int lenText = text.length();

        // Find token by edittext
        TokenCompleteTextView.TokenImageSpan spans[] = this.getText().getSpans(0 , length() , TokenCompleteTextView.TokenImageSpan.class) ;
        // With no spans, Cm_Desc keeps the raw text and only the escaped copy is built.
        if (spans != null && spans.length > 0) {
            int i_Start = 0;
            for (TokenCompleteTextView.TokenImageSpan span : spans) {
                // A String token made by defaultObject is not a tag; its text stays in the plain
                // text copied before the next tag or after the last one.
                if (!(span.getToken() instanceof Contact))
                    continue;
                Contact token = (Contact) span.getToken();

                // i_Start is the end of the previous tag, so each step copies the text between two
                // tags, which needs the spans in order of position; for a token at 3..8 in "Hi
                // [Ann] ok", textLeft is "Hi " and i_Start becomes 8, so " ok" is added after the
                // loop.
                int i_End = this.getText().getSpanStart(span);
                int i_Start_1 = this.getText().getSpanEnd(span);

                String textLeft = text.substring (i_Start , i_End);
                // htmlEncode also escapes quotes and '&', so a name or email cannot end its
                // attribute early; setTextWidthHashTag reverses this with decodeEntities.
                String encodedName = TextUtils.htmlEncode(token.getName());
                String encodedEmail = TextUtils.htmlEncode(token.getEmail());
                String spanTag = String.format("<span class=\"hash_tag\" data-name=\"%s\" data-mb_mail=\"%s\">%s</span>", encodedName, encodedEmail, encodedName);
                desc_entity = desc_entity + textLeft.replace("<", "&lt;").replace(">", "&gt;") + spanTag;
                desc = desc + textLeft + spanTag;

                // add email
                Boolean i_Exist = true;
                for (int i = 0; i < arrayHashTag.size(); i++) {
                    String strHashTag = arrayHashTag.get(i);
                    if (token.getEmail().equals(strHashTag)) {
                        i_Exist = false;
                        break;
                    }
                }

                if (i_Exist)
                    arrayHashTag.add(token.getEmail());
                i_Start = i_Start_1;
            }
            // If no Contact span was found, i_Start is still 0 and the whole text is copied here.
            if (i_Start < lenText) {
                String textLeft = text.substring(i_Start, lenText);
                desc_entity = desc_entity + textLeft.replace("<", "&lt;").replace(">", "&gt;");
                text = desc + textLeft;
            } else {
                text = desc;
            }
        } else {
            desc_entity = text.replace("<", "&lt;").replace(">", "&gt;");
        }

        mapDescription.put("Cm_Desc" , text);
        mapDescription.put("Cm_Desc_entity" , desc_entity);
        mapDescription.put("Hash_Tag" , arrayHashTag);

        return mapDescription ;
    }

    // Convert description to object and put into token
    public void setTextWidthHashTag (String description) {

        // Declare variables
        String arrStringHash[] = description.split("<span class=\"hash_tag\"");

        // forEach in text hash tag
        for (int i = 0; i < arrStringHash.length; i++) {
            Map<String, Object> mapHashTag = new HashMap<String, Object>();
            // Splitting on the span opening leaves the text before the first tag as the first
            // piece, and each later piece starts with one tag's attributes followed by its
            // trailing text.
            String str_Hash_tag = arrStringHash[i].toString();

            // Find token by description
            int iName_Pos = str_Hash_tag.indexOf("data-name=\"");
            if (iName_Pos >= 0) {
                int iEmail_Position = str_Hash_tag.indexOf("data-mb_mail=\"");
                int iSpan = str_Hash_tag.indexOf("\">");
                int iEndSpan = str_Hash_tag.indexOf("</span>");

                // 11 and 14 are the lengths of the openings data-name=" and data-mb_mail="; the
                // name ends two characters before the email attribute, skipping the closing quote
                // and space, and the email ends at the first "> sequence.
                String strName = decodeEntities(str_Hash_tag.substring(iName_Pos + 11, iEmail_Position - 2).trim());
                String strEmail = decodeEntities(str_Hash_tag.substring(iEmail_Position + 14, iSpan));
                String strDescription = str_Hash_tag.substring(iEndSpan + 8, str_Hash_tag.length());

                Contact contact = new Contact(strName, strEmail, "");
                // The contact is built from the decoded name and email with an empty third field,
                // and is passed on with the text that follows its closing tag.
                addObjectWidthString(contact , strName , strDescription);
            } else {
                // Pieces without a name attribute, such as the leading text or a description with
                // no tags, are appended as they are.
                append(str_Hash_tag);
            }
        }
    }

    // Convert HTML entities of a tag attribute back to text
    private static String decodeEntities(String value) {
        // &amp; is replaced last, so "&amp;lt;" yields the text "&lt;" rather than "<".
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
