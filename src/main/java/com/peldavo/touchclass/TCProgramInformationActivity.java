/*
 * Shows an information menu whose entries open the terms screen, the privacy screen or the
 * open-source license list, and whose back button closes it. Terms and privacy share
 * TCTermActivity and differ only by the "term" extra: 0 for terms and 1 for privacy.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.peldavo.touchclass.api.TCSession;

public class TCProgramInformationActivity extends TCBaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_information);

        findViewById(R.id.left_button).setOnClickListener(this);
        findViewById(R.id.terms_and_conditions).setOnClickListener(this);
        findViewById(R.id.privacy_terms).setOnClickListener(this);
        findViewById(R.id.opensource_license).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.terms_and_conditions:
                startTermsActivity(TCTermActivity.class, 0);
                break;
            case R.id.privacy_terms:
                startTermsActivity(TCTermActivity.class, 1);
                break;
            case R.id.opensource_license:
                Intent opensourceIntent = new Intent(getApplicationContext(), TCOpensourceLicenseActivity.class);
                startActivity(opensourceIntent);
                break;
        }
    }

    /**
     * Starts cls with FLAG_ACTIVITY_NEW_TASK and the term index. Cp_Id from the session is added
     * only when it is non-empty, so otherwise the target receives no Cp_Id extra at all.
     */
    private void startTermsActivity(Class<?> cls, int term) {
        Intent intent = new Intent(getApplicationContext(), cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("term", term);
        final String cp_id = TCSession.getInst().getCpId();
        if (!TextUtils.isEmpty(cp_id))
            intent.putExtra("Cp_Id", cp_id);
        startActivity(intent);
    }
}
