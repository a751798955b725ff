/*
 * IntentService that posts a LogoutEvent on the shared main bus for each intent it receives, from
 * the service's worker thread.
 */
package com.fenrilix.clouddrive.service;

import android.app.IntentService;
import android.content.Intent;

import deviceevents.LogoutEvent;

public final class TimedWipeIntentService extends IntentService {
    public TimedWipeIntentService() {
        super("TimedWipe");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        ServiceGlobals.mainBus.post(new LogoutEvent());
    }
}
