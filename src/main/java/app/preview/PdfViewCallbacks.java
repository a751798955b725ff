/*
 * Lets a preview view tell its host that rendering started or that it was tapped.
 */
package app.preview;

public interface PdfViewCallbacks {

  public void onRenderStarted();

  public void onTap();
}
