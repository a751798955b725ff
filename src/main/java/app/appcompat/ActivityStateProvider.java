/*
 * Saves the owning activity's delegate state: each saveState call gives the delegate a fresh
 * Bundle to fill and returns it to the saved-state registry.
 */
package app.appcompat;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

public class ActivityStateProvider implements SavedStateRegistry.SavedStateProvider {
    public final CompatActivity owner;

    public ActivityStateProvider(CompatActivity owner) {
        this.owner = owner;
    }

    @Override
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        this.owner.getDelegate().onSaveInstanceState(bundle);
        return bundle;
    }
}
