package app.elevation;

import android.content.Context;

import com.fenrilix.procloud.R;

import m4.b_2;

public class ElevationOverlaySettings {

    public final float displayDensity;

    public final int surfaceColor;

    public final int elevationOverlayColor;

    public final boolean elevationOverlayEnabled;

    /**
     * Values are read once from this context's theme and display metrics; the fields are final, so
     * later theme changes are not picked up.
     */
    public ElevationOverlaySettings(Context context) {
        elevationOverlayEnabled = b_2.b(context, R.attr.elevationOverlayEnabled, false);
        elevationOverlayColor = d.b_2.j(context, R.attr.elevationOverlayColor, 0);
        surfaceColor = d.b_2.j(context, R.attr.colorSurface, 0);
        displayDensity = context.getResources().getDisplayMetrics().density;
    }
}
