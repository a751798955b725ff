package com.fenrilix.clouddrive.service;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class ServiceGlobals {
    /**
     * Always null. The buses are static and reached through the class.
     */
    public final static ServiceGlobals instance = null;
    public final static MainThreadBus mainBus = new MainThreadBus();
    public final static Bus syncBus = new Bus(ThreadEnforcer.ANY, "default");
}
