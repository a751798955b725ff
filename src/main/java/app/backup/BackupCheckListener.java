/*
 * Handles the backup screen's switches. Kind 0 toggles bit 1 of the import file-type mask and the
 * images flag, kind 1 toggles bit 2 and the videos flag, and any other kind turns crash reporting
 * on or off and announces the change on the main bus. The mask is read fresh from settings on each
 * change, so neither switch overwrites the other's bit.
 */
package app.backup;

import android.widget.CompoundButton;

import app.events.ui.CrashReportingEvent;
import app.settings.AppSettings;

import kotlin.jvm.internal.Intrinsics;

import com.fenrilix.clouddrive.service.ServiceGlobals;

public final class BackupCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the branch in onCheckedChanged; BackupFragment passes 0 for the images switch and 1
     * for the videos switch.
     */
    public final int kind;
    public final AppSettings settings;

    public BackupCheckListener(AppSettings settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int fileTypes;
        switch (kind) {
            case 0:
                final AppSettings settings = this.settings;
                final int index = BackupFragment.FLAG_NONE;
                Intrinsics.checkNotNullParameter(settings, "$settings");
                fileTypes = settings.getImportFileTypes();
                // Sets or clears only bit 1: with a mask of 3 (both types on), unchecking gives 3
                // & ~1 = 2, which leaves videos on.
                fileTypes = isChecked ? fileTypes | 1 : fileTypes & (~1);
                // The mask and the flag are saved with two separate apply calls, so each is
                // written on its own.
                settings.getUserSettings().edit().putInt("IMPORT_FILE_TYPES", fileTypes).apply();
                settings.getUserSettings().edit().putBoolean("IMAGES_IMPORT_ACTIVE", isChecked).apply();
                break;
            case 1:
                final AppSettings settings_ = this.settings;
                final int index_ = BackupFragment.FLAG_NONE;
                Intrinsics.checkNotNullParameter(settings_, "$settings");
                fileTypes = settings_.getImportFileTypes();
                fileTypes = isChecked ? fileTypes | 2 : fileTypes & (~2);
                settings_.getUserSettings().edit().putInt("IMPORT_FILE_TYPES", fileTypes).apply();
                settings_.getUserSettings().edit().putBoolean("VIDEOS_IMPORT_ACTIVE", isChecked).apply();
                break;
            default:
                final AppSettings appSettings = this.settings;
                final int index__ = ProfileFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(appSettings, "$settings");
                appSettings.setCrashReportingEnabled(isChecked);
                ServiceGlobals.mainBus.post(new CrashReportingEvent(isChecked));
                break;
        }


    }
}
