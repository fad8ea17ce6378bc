/*
 * Starts DaemonActivity with no transition animation and finishes at once, so this activity does
 * not stay on the back stack.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, DaemonActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }
}
