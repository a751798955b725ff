package com.fenrilix.clouddrive.service;

import m7.EventBus;
import m7.ThreadMode;

public final class ServiceGlobals {
    /**
     * Always null. The buses are static and reached through the class.
     */
    public final static ServiceGlobals instance = null;
    public final static MainThreadBus mainBus = new MainThreadBus();
    public final static EventBus syncBus = new EventBus(ThreadMode.DEFAULT, "default");
}
