/*
 * Shows an update prompt filled from the "updateMsg" extra and reports the user's choice to the
 * caller through the result code, closing afterwards.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talretix.redpacket.R;

public class UpdateVersionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        setupViews();
    }

    private void setupViews() {
        Intent intent = getIntent();
        String updateMsg = intent.getStringExtra("updateMsg");
        TextView tvUpdateMsg = (TextView) findViewById(R.id.umeng_update_content);
        tvUpdateMsg.setText(updateMsg);
        Button btnUpdate = (Button) findViewById(R.id.umeng_update_id_ok);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result 1 means update and result 2 means cancel. A back press sets no result, so
                // the caller receives the default RESULT_CANCELED instead.
                setResult(1);
                finish();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.umeng_update_id_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(2);
                finish();
            }
        });
    }
}
