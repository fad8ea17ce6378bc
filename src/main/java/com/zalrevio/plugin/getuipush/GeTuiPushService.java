/*
 * Subclass of the SDK's PushService with no added behaviour.
 */
package com.zalrevio.plugin.getuipush;

import com.igexin.sdk.PushService;

public class GeTuiPushService extends PushService {

}
