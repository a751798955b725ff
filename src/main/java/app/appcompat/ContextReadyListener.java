/*
 * Once the activity's context is available, initializes its delegate and then creates it with the
 * state stored under the "androidx:appcompat" key, which is null when nothing was restored.
 */
package app.appcompat;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;

public class ContextReadyListener implements OnContextAvailableListener {
    public final CompatActivity owner;

    public ContextReadyListener(CompatActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onContextAvailable(Context context) {
        CompatDelegate delegate = this.owner.getDelegate();
        delegate.initialize();
        Bundle savedState = this.owner.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat");
        delegate.onCreate(savedState);
    }
}
