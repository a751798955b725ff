/*
 * Declares a single no-argument notification, onComplete, for implementers to receive.
 */
package app.preview;

public interface PreviewCallback {
    void onComplete();
}
