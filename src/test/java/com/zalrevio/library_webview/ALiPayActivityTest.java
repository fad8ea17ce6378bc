/*
 * Tests ALiPayActivity, which loads a given URL in a hidden WebView and reports through WebEvent
 * on the EventBus. The first redirect finishes the page and posts code 5 with the URL as its one
 * argument; a load error finishes the page with an event that has no arguments. The test class
 * subscribes itself to collect the events.
 */
package com.zalrevio.library_webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.bean.WebEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALiPayActivityTest {

    private final List<WebEvent> events = new ArrayList<>();

    @Subscribe
    public void onWebEvent(WebEvent event) {
        events.add(event);
    }

    /** Opens the page as start() asks, and returns its hidden WebView. */
    private WebView open(ALiPayActivity[] page) {
        // A plain caller activity lets start() build its intent, which is then used to create the
        // page.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ALiPayActivity.start(caller, "https://pay.example/order");
        page[0] = Robolectric.buildActivity(ALiPayActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the content view.
        return (WebView) ((android.view.ViewGroup) page[0].findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theFirstRedirectIsHandedOnAndAnErrorEndsThePage() {
        EventBus.getDefault().register(this);
        try {
            ALiPayActivity[] page = new ALiPayActivity[1];
            WebView webView = open(page);
            assertEquals("https://pay.example/order", shadowOf(webView).getLastLoadedUrl());
            // The page shows nothing; the WebView stays hidden.
            assertEquals(View.GONE, webView.getVisibility());
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?x=1");
            assertTrue(page[0].isFinishing());
            assertEquals(5, events.get(0).code);
            assertArrayEquals(new Object[]{"alipays://platformapi/startApp?x=1"}, events.get(0).args);

            webView = open(page);
            // Null request and error arguments are enough to reach the error path.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, null, null);
            assertTrue(page[0].isFinishing());
            assertEquals(0, events.get(1).args.length);
        } finally {
            // Unregister so this test object stays off the default bus after the test.
            EventBus.getDefault().unregister(this);
        }
    }
}
