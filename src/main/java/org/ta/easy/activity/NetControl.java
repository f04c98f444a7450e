package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.ta.easy.R;

/**
 * Shown by Loader when the device has no network. It always finishes with RESULT_OK and an Intent,
 * because Loader reads the Intent without a null check: "InternetControlActivityCancel" false asks
 * Loader to try again, true (cancel or back) makes it close the app.
 */
public class NetControl extends BaseActivity {

    @Override
    public int setResourceLayout() {
        return R.layout.activity_net_control;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.net_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCancel(false);
                finish();
            }
        });
        findViewById(R.id.net_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCancel(true);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResultCancel(true);
        // The result is set before super.onBackPressed() finishes the activity. A result set after
        // finish() would not reach Loader.
        super.onBackPressed();
    }

    private void setResultCancel(boolean cancel) {
        Intent data = new Intent();
        data.putExtra("InternetControlActivityCancel", cancel);
        // RESULT_OK even for cancel: Loader tells retry from cancel only by the extra.
        setResult(RESULT_OK, data);
    }
}
