// Stand-in for Google's GCM client registrar and GCM's answer (gcm.jar and Google's service are not here).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /**
     * Answers as Google's service would: a REGISTRATION broadcast to this package carrying a new
     * registration id, which GCMBroadcastReceiver hands to the GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("registration_id", "APA91b" + UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(intent);
    }
}
