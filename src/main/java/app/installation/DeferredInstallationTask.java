/*
 * A Runnable that runs one of two deferred jobs, chosen by the constructor used: refreshing a
 * persisted installation entry, or refreshing a file browser screen. For an installation, it reads
 * the stored entry under a lock and decides whether to route it through g or b or to stop. It then
 * writes the new entry back under the same lock, notifies listeners if the ID changed and reports
 * the outcome to the owner. The owner field holds whichever object the constructor received and is
 * cast back according to kind.
 */
package app.installation;

import android.text.TextUtils;

import androidx.appcompat.widget.m_2;

import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;

import java.io.IOException;
import java.util.Objects;

import app.fileimport.UploadManager;

import v5.IdChangeListener;

import w5.InstallationEntry;
import w5.InstallationState;
import w5.PersistedInstallation;

public final class DeferredInstallationTask implements Runnable {
    // 0: installation refresh, 1: file browser refresh
    public final int kind;
    public final Object owner;
    public final boolean force;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // This cast matches kind 0, which only the constructor taking the installations
                // object sets.
                com.google.firebase.installations.a_2 owner = (com.google.firebase.installations.a_2) this.owner;
                boolean force = this.force;
                Objects.requireNonNull(owner);
                Object lock = com.google.firebase.installations.a_2.m;
                InstallationEntry installationEntry;
                InstallationEntry installationEntry2;
                // The entry is read while holding the static lock and the object returned for the
                // generatefid.lock name. That object gets h() in finally, even if reading throws.
                synchronized (lock) {
                    com.google.firebase.a_2 app = owner.a;
                    app.a();
                    m_2 cVar = m_2.a(app.a, "generatefid.lock");
                    try {
                        installationEntry = owner.c.readEntry();
                    } finally {
                        if (cVar != null) {
                            cVar.h();
                        }
                    }
                }
                try {
                    // An errored or unregistered entry goes through g. Any other entry goes
                    // through b, unless the early return below applies.
                    if (installationEntry.isErrored() || ((PersistedInstallation) installationEntry).registrationStatus == InstallationState.RegistrationStatus.UNREGISTERED) {
                        installationEntry2 = owner.g(installationEntry);
                    } else {
                        if (!force) {
                            InstallationClock clock = owner.d_4;
                            Objects.requireNonNull(clock);
                            // Keep the current token while it is valid for at least another hour
                            if ((TextUtils.isEmpty(((PersistedInstallation) installationEntry).authToken) || (((PersistedInstallation) installationEntry).tokenCreationEpochInSecs + ((PersistedInstallation) installationEntry).expiresInSecs < clock.getCurrentTimeSeconds() + InstallationClock.ONE_HOUR_SECONDS)) ? false : true) {
                                // Returning here skips the write-back, the listener calls and the
                                // result reporting. For example, a token created at time t with
                                // expiresInSecs 7200 is kept while the clock reads at most t +
                                // 3600.
                                return;
                            }
                        }
                        installationEntry2 = owner.b(installationEntry);
                    }
                    // The new entry is written back under the same pair of locks used for reading;
                    // the calls to g or b run outside them.
                    synchronized (lock) {
                        com.google.firebase.a_2 app2 = owner.a;
                        app2.a();
                        m_2 cVar2 = m_2.a(app2.a, "generatefid.lock");
                        try {
                            owner.c.writeEntry(installationEntry2);
                        } finally {
                            if (cVar2 != null) {
                                cVar2.h();
                            }
                        }
                    }
                    synchronized (owner) {
                        // Listeners are called only when the FID differs between the old and new
                        // entries, and the listener set is iterated while holding the owner's
                        // monitor.
                        if (owner.k.size() != 0 && !((PersistedInstallation) installationEntry).fid.equals(((PersistedInstallation) installationEntry2).fid)) {
                            for (IdChangeListener listener : owner.k) {
                                listener.onIdChanged(((PersistedInstallation) installationEntry2).fid);
                            }
                        }
                    }
                    // Only the FID of a registered entry is cached in the owner's j field.
                    if (((PersistedInstallation) installationEntry2).registrationStatus == InstallationState.RegistrationStatus.REGISTERED) {
                        String str = ((PersistedInstallation) installationEntry2).fid;
                        synchronized (owner) {
                            owner.j = str;
                        }
                    }
                    // Errored and not-generated entries are passed to h, and anything else to i.
                    // An InstallationException thrown by g or b is also caught and passed to h, so
                    // run never throws it.
                    if (installationEntry2.isErrored()) {
                        owner.h(new InstallationException(1));
                    } else if (installationEntry2.isNotGenerated()) {
                        owner.h(new IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
                    } else {
                        owner.i(installationEntry2);
                    }
                } catch (InstallationException e) {
                    owner.h(e);
                }
                break;
            default:
                // Kind 1 refreshes the activity with the stored flag, then resets progress to 0 of
                // 100 unless UploadManager reports an upload in progress.
                FileBrowserActivity activity = (FileBrowserActivity) this.owner;
                boolean force2 = this.force;
                activity.refresh(force2);
                if (!UploadManager.uploading.get()) {
                    activity.updateProgress(0, 100, false);
                }
                break;
        }
    }

    public DeferredInstallationTask(com.google.firebase.installations.a_2 installations, boolean force) {
        this.kind = 0;
        this.owner = installations;
        this.force = force;
    }

    public DeferredInstallationTask(FileBrowserActivity fileBrowserActivity, boolean force) {
        this.kind = 1;
        this.owner = fileBrowserActivity;
        this.force = force;
    }
}
