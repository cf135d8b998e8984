/*
 * Shows the bundled LEGAL.txt asset as scrollable text, and the left header button closes the
 * screen.
 */
package com.peldavo.touchclass;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.peldavo.touchclass.util.TCUtil;

import java.io.IOException;
import java.io.InputStream;

public class TCOpensourceLicenseActivity extends TCBaseActivity {
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opensource_license);
        initActionBar();
        initUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initUi() {
        mTextView = findViewById(R.id.legal_text);
        // ScrollingMovementMethod lets the TextView scroll its own long text without an enclosing
        // ScrollView.
        mTextView.setMovementMethod(new ScrollingMovementMethod());
        mTextView.setText(readFromFile());
    }

    private void initActionBar() {
        TextView title = findViewById(R.id.left_button);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the whole asset in one read, into a buffer sized by available(), and decodes the bytes
     * with the platform default charset. An IOException is logged and any other Throwable is
     * dropped; in both cases an empty string is returned.
     */
    private String readFromFile() {
        String ret = "";

        try {
            InputStream inputStream = getAssets().open("LEGAL.txt");

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            ret = new String(buffer);
        } catch (IOException e) {
            TCUtil.printStatckTrack(e);
        } catch (Throwable e) {
        }

        return ret;
    }
}
