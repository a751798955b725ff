/*
 * Tracks which file entries are selected, keyed by internal name, with files and folders held in
 * separate sorted sets. Changes take effect only while selectionMode is on, and leaving selection
 * mode empties both sets, so callers must turn the mode on before toggling.
 */
package app.base.ui;

import app.model.sync.FileEntry;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Contains a current file selection state.
 */
public final class FileSelection implements Serializable {
    /**
     * Keys are internal names, and isFile decides which set an entry goes into, so a file and a
     * folder that share a name are counted twice.
     */
    public final Set<String> selectedFiles = new TreeSet<>();
    public final Set<String> selectedFolders = new TreeSet<>();
    public boolean selectionMode;

    public final int getSelectedCount() {
        return selectedFiles.size() + selectedFolders.size();
    }

    public final boolean isSelected(FileEntry virtualFile) {
        return virtualFile.isFile() ? selectedFiles.contains(virtualFile.getInternalName())
                : selectedFolders.contains(virtualFile.getInternalName());
    }

    /**
     * Toggles selection of all folders and files.
     */
    public final void toggleAll(List<FileEntry> allFiles) {
        // Each entry is flipped on its own, so entries that are already selected end up
        // deselected: with A selected and B not, the call leaves only B selected.
        if (selectionMode) {
            for (FileEntry virtualFile : allFiles) {
                toggleSelection(virtualFile);
            }
        }
    }

    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            selectedFiles.clear();
            selectedFolders.clear();
        }
    }

    /**
     * Toggles the selection of the item while in selection mode.
     * Returns true if the item became selected.
     */
    public final boolean toggleSelection(FileEntry virtualFile) {
        if (selectionMode) {
            if (!isSelected(virtualFile)) {
                if (virtualFile.isFile()) {
                    selectedFiles.add(virtualFile.getInternalName());
                } else {
                    selectedFolders.add(virtualFile.getInternalName());
                }
                return true;
            }
            if (virtualFile.isFile()) {
                selectedFiles.remove(virtualFile.getInternalName());
            } else {
                selectedFolders.remove(virtualFile.getInternalName());
            }
        }
        // Reached both after a deselection and when selection mode is off, and both cases return
        // false.
        return false;
    }
}
