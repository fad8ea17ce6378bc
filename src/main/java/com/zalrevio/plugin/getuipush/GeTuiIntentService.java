/*
 * Handles callbacks from the Getui push SDK. Only pass-through data messages get real handling:
 * the payload is read as a JSON string and announced with NotifyEvent, then NotificationController
 * either plays a vibration and sound or posts a system notification. The client id, process id,
 * online state, command results and notification callbacks only log one value through Timber.
 */
package com.zalrevio.plugin.getuipush;

import android.content.Context;
import android.net.Uri;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.zalrevio.core.utils.NotificationController;

import java.util.Locale;

import org.json.JSONObject;

import timber.log.Timber;

public class GeTuiIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Timber.d("pid: %s", pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Timber.d("clientId: %s", clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
        // A message without a payload is dropped silently, and no NotifyEvent is posted for it.
        byte[] payload = message.getPayload();
        if (payload == null) {
            return;
        }

        // The bytes are decoded with the platform default charset, so the sender's encoding must
        // match it.
        String json = new String(payload);
        try {
            // RECEIVED is posted before any parsing, so subscribers get the raw text even when it
            // later fails as JSON.
            NotifyEvent.post(NotifyEvent.Type.RECEIVED, json);

            // Malformed JSON or a missing "title" or "content" key throws here or below, and the
            // catch turns that into an ERROR event carrying the exception message.
            JSONObject jsonObject = new JSONObject(json);

            // 前台且不要求展示时只震动和响铃，否则发送系统通知
            if (NotificationController.isForeground(context) && !jsonObject.getBoolean("isShow")) {
                NotificationController.playVibrator(context);
                NotificationController.playSystemVoice(context);
            } else {
                // The JSON is escaped into the URI body; getQueryParameter("body") gives it back.
                String extra = String.format(Locale.getDefault(),
                        "mic_scheme://%s/push?body=%s#Intent;launchFlags=0x24000000;end",
                        context.getPackageName(), Uri.encode(json));

                String title = jsonObject.getString("title");
                String content = jsonObject.getString("content");
                // The notification id is the content's hash, so two pushes with identical content
                // get the same id.
                NotificationController.send(context, extra, content.hashCode(), content, title, content);
            }
        } catch (Exception e) {
            NotifyEvent.post(NotifyEvent.Type.ERROR, e.getMessage());
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean isOnline) {
        Timber.d("online: %s", isOnline);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Timber.d("cmdMessage: %s", cmdMessage.getAction());
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
       Timber.d("message: %s", message.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {
        Timber.d("message: %s", message.getContent());
    }

}
