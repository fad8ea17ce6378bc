package com.zalrevio.plugin.x5engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zalrevio.Host;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitImplTest {

    @Test
    public void appStartRunsTheHookWhichSkipsX5WithoutItsPermissions() {
        // APPContext ran the hook listed in app_init_items when Robolectric created it.
        assertFalse(AppInitImpl.allPermissionsGranted);
    }

    @Test
    public void withItsPermissionsTheHookInitialisesX5AndRecordsTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        prefs.setX5Install(true);
        shadowOf(app).grantPermissions(AppInitImpl.permissions);
        new AppInitImpl().onCreate(app);
        assertTrue(AppInitImpl.allPermissionsGranted);
        // No X5 core can be had here, so X5 reports the system WebView.
        Host.until(() -> !prefs.isX5Install());
    }
}
