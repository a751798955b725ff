/*
 * Host callbacks: one for a chosen share id, parent id, file name and extra metadata string, the
 * other for opening a subfolder.
 */
package app.folderselector;

public interface ShareSelectionListener {
    void onSelectionConfirmed(String shareId, String parentId, String filename, String meta);

    void openSubFolder(String shareId, String parentId, String fileName);
}
