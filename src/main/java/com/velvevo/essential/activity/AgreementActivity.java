/*
 * Shows the agreement text in one of two modes, chosen by the boolean "view" extra. When the extra
 * is true the screen is read-only: it has an up button and the accept container is hidden. When it
 * is false the accept button is shown and reports RESULT_OK to the caller before finishing.
 */
package com.velvevo.essential.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.assistant.BaseActivity;
import com.lge.assistant.R;

public class AgreementActivity extends BaseActivity {
    @Override
    public final void setActionBarTitle(int titleID) {
        super.setActionBarTitle(titleID);
        // This depends on setSupportActionBar having run in onCreate, or there is no action bar to
        // change; the up arrow appears only in read-only mode.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("view", false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        setActionBarTitle(R.string.agreement_title);

        TextView descriptionTx = (TextView) findViewById(R.id.txt_agreement);
        int descRes = R.string.agreement;
        descriptionTx.setText(descRes);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.agree_container);
        // A missing extra reads as false, so a caller that sends no extras gets the accept flow.
        if (getIntent().getBooleanExtra("view", false)) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an explicit accept sets RESULT_OK; leaving with back finishes with the
                // default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
