/*
 * Process-wide event buses: mainBus, and syncBus, an Otto bus that accepts posts from any thread.
 */
package com.fenrilix.clouddrive.service;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class ServiceGlobals {
    public final static MainThreadBus mainBus = new MainThreadBus();
    public final static Bus syncBus = new Bus(ThreadEnforcer.ANY, "default");
}
