/*
 * Keeps the path of opened folders as one static stack shared across the app. Callers such as the
 * file browser's back button push and pop it. Iterating INSTANCE walks that same stack from bottom
 * to top.
 */
package app.base.ui;

import kotlin.jvm.internal.Intrinsics;

import app.model.sync.FileEntry;

import java.util.Iterator;
import java.util.Stack;

public final class FolderStack implements Iterable<FolderStack.FolderEntry> {
    public static final FolderStack INSTANCE = new FolderStack();

    /**
     * Static and mutable, so every screen reads and changes the same path.
     */
    public static Stack<FolderEntry> folderStack = new Stack<>();

    @Override  // java.lang.Iterable
    public Iterator<FolderEntry> iterator() {
        Iterator<FolderEntry> it2 = folderStack.iterator();
        Intrinsics.checkNotNullExpressionValue(it2, "folderStack.iterator()");
        return it2;
    }

    public static final class FolderEntry {
        public final String internalName;
        public final String publicName;
        public final String shareId;
        public String fileHash;

        public FolderEntry(FileEntry fileEntry) {
            this.internalName = fileEntry.getInternalName();
            this.shareId = fileEntry.getShareId();
            this.publicName = fileEntry.getPublicName();
            // fileHash is copied only when the internal name equals the share id. Otherwise it
            // stays null.
            if (Intrinsics.areEqual(fileEntry.getInternalName(), fileEntry.getShareId())) {
                this.fileHash = fileEntry.getFileHash();
            }
        }
    }
}
