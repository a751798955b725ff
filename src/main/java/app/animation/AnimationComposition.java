/*
 * Holds the data of one parsed animation: its frame range and rate, bounds, layers, precomps,
 * image assets, fonts and glyphs, plus the warnings gathered while loading. Duration is derived
 * from the frame range and frame rate. Fonts are looked up by a case-insensitive name scan over
 * the fonts list, and layers by id through layerMap.
 */
package app.animation;

import android.graphics.Rect;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AnimationComposition {
    public final PerformanceTracker performanceTracker = new PerformanceTracker();
    /**
     * A set, so a warning added more than once is kept only once, although addWarning still
     * forwards every call to t1.c_2.a.
     */
    public final HashSet<String> warnings = new HashSet<>();

    public int layerCountLimit = 0;

    public Rect bounds;
    public float startFrame;
    public float endFrame;
    public float frameRate;

    public boolean hasDashPattern;

    public Map<String, List<p1.e_2>> precomps;
    public Map<String, ImageAsset> imageAssets;

    public Map<String, m1.c_2> characters;

    public List<m1.h_2> fonts;
    public p.i_2<m1.d_2> fontGlyphs;
    public p.e_2<p1.e_2> layerMap;
    public List<p1.e_2> layers;

    public void addWarning(String warning) {
        t1.c_2.a(warning);
        warnings.add(warning);
    }

    public float getDurationMs() {
        // Frames divided by frames per second gives seconds, times 1000 gives ms, and the long
        // cast drops the fraction. For example, 45 frames at 30 fps gives 1500 ms, and 10 frames
        // at 30 fps gives 333.33, stored as 333.
        return (long) ((getDurationFrames() / frameRate) * 1000);
    }

    public float getDurationFrames() {
        return endFrame - startFrame;
    }

    public m1.h_2 getFont(String name) {
        // A linear scan that returns the first matching font and null when none matches. The fonts
        // list must be set before this is called.
        int size = fonts.size();
        for (int i = 0; i < size; i++) {
            m1.h_2 font = this.fonts.get(i);
            // Names may carry a trailing carriage return, which is ignored when matching.
            if (font.a.equalsIgnoreCase(name)
                    || (font.a.endsWith("\r")
                    && font.a.substring(0, font.a.length() - 1).equalsIgnoreCase(name))) {
                return font;
            }
        }
        return null;
    }

    public p1.e_2 getLayer(long id) {
        return layerMap.g(id, null);
    }

    @Override
    public String toString() {
        // A fixed header is followed by each layer's own text, built with a tab passed as its
        // prefix.
        StringBuilder sb = new StringBuilder("LottieComposition:\n");
        for (p1.e_2 layer : layers) {
            sb.append(layer.a("\t"));
        }
        return sb.toString();
    }
}
