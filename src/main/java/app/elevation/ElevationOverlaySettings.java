/*
 * Reads elevation-overlay values from the Context's theme once, at construction: whether overlays
 * are enabled (false if unresolved), the overlay and surface colors (0 if unresolved) and the
 * display density. All fields are final, so a theme or configuration change needs a new instance.
 */
package app.elevation;

import android.content.Context;

import com.fenrilix.procloud.R;

import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlaySettings {

    public final float displayDensity;

    public final int surfaceColor;

    public final int elevationOverlayColor;

    public final boolean elevationOverlayEnabled;

    public ElevationOverlaySettings(Context context) {
        elevationOverlayEnabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        elevationOverlayColor = com.google.android.material.color.MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        surfaceColor = com.google.android.material.color.MaterialColors.getColor(context, R.attr.colorSurface, 0);
        displayDensity = context.getResources().getDisplayMetrics().density;
    }
}
