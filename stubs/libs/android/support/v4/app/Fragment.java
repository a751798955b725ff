/*
 * Stand-in for the old support library's Fragment, which Glide 3 names next to the framework
 * classes: its request manager has a path for support-library activities and fragments. The app
 * uses AndroidX, whose classes Glide does not know, so that path is never taken; the class only
 * lets Glide's classes load. No members: nothing calls it.
 */
package android.support.v4.app;

public class Fragment {
}
