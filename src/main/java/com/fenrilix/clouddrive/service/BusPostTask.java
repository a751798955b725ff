/*
 * Runnable whose single shared instance posts a TimerEvent with value 3 on
 * MaintenanceService.mainBus.
 */
package com.fenrilix.clouddrive.service;

import events.TimerEvent;

public final class BusPostTask implements Runnable {
    public final static BusPostTask instance = new BusPostTask();

    @Override
    public final void run() {
        MaintenanceService.mainBus.post(new TimerEvent(3));
    }
}
