/*
 * Feeds pass-through messages to GeTuiIntentService as the push SDK would, then checks what
 * follows: events on the default EventBus, notifications, vibration and tones. receive() first
 * sets whether the app's process looks foreground, then runs the service synchronously on a
 * message-data intent. The test class subscribes to the bus itself and records each event as its
 * type and content joined by a space.
 */
package com.zalrevio.plugin.getuipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.igexin.sdk.GTIntentService;
import com.zalrevio.core.activity.DaemonActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class GeTuiIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onNotifyEvent in the order events are posted.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onNotifyEvent(NotifyEvent event) {
        events.add(event.type + " " + event.content);
    }

    @Before
    public void setUp() {
        // EventBus.getDefault is one instance for the whole run, so each test registers here and
        // unregisters after; otherwise old test objects would keep collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** The push SDK delivering a pass-through message, with the app in front or not. */
    private void receive(String payload, boolean foreground) {
        // The app's own process is the only one listed, and its importance decides whether the
        // service treats the app as in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Intent intent = new Intent(app, GeTuiIntentService.class)
                .putExtra(GTIntentService.EXTRA_TYPE, GTIntentService.TYPE_MESSAGE_DATA)
                .putExtra(GTIntentService.EXTRA_VALUE, payload.getBytes(StandardCharsets.UTF_8));
        // handleIntent runs the service's work on the calling thread, so results can be checked
        // right after it returns.
        Robolectric.buildIntentService(GeTuiIntentService.class, intent).handleIntent();
    }

    @Test
    public void aMessageToShowBecomesANotificationThatOpensTheApp() {
        // The url carries &, % and #, which must survive being placed in a URI query.
        String payload = "{\"isShow\":true,\"title\":\"标题\",\"content\":\"内容\",\"url\":\"a?b=1&c=50%#top\"}";
        receive(payload, true);
        assertEquals(Collections.singletonList("RECEIVED " + payload), events);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of the content string.
        Notification notification = shadowOf(manager).getNotification("内容".hashCode());
        assertEquals("标题", shadowOf(notification).getContentTitle().toString());
        assertEquals("内容", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DaemonActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        assertEquals("mic_scheme://com.zalrevio.app/push", tap.getDataString().split("\\?")[0]);
        // getQueryParameter decodes back to the exact payload, so the whole payload was encoded
        // into body.
        assertEquals(payload, tap.getData().getQueryParameter("body"));
        // The tap intent must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    @Test
    public void inFrontAMessageNotToShowVibratesAndSounds() {
        // With the app in front and isShow false, the message vibrates and plays one tone but
        // posts no notification.
        receive("{\"isShow\":false,\"title\":\"t\",\"content\":\"c\"}", true);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // The same message with the app in the background does post a notification.
        receive("{\"isShow\":false,\"title\":\"t\",\"content\":\"c\"}", false);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aPayloadThatIsNotJsonPostsAnError() {
        receive("not json", false);
        // Two events are posted, and the second one is an ERROR.
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("ERROR "));
        assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
    }
}
