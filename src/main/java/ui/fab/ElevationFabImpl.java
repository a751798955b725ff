/*
 * Sets shadow depth through the elevation and translationZ properties of s. On API 21 exactly, j
 * only refreshes drawable state, and i sets elevation and translationZ by hand from the enabled,
 * pressed and focused state. On other levels, j installs a StateListAnimator that makes these
 * changes. d and o share the same two conditions.
 */
package ui.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;
import com.google.android.material.shadow.ShadowViewDelegate;

import java.util.ArrayList;
import java.util.List;

public class ElevationFabImpl extends FloatingActionButtonImpl {

    public ElevationFabImpl(FloatingActionButton view, ShadowViewDelegate shadowViewDelegate) {
        super(view, shadowViewDelegate);

    }

    @Override
    public float c() {
        return s.getElevation();
    }

    @Override
    public void d(Rect rect) {
        // Three cases. It defers to the superclass when the m flag on t's outer instance is set.
        // Otherwise, when q() is false, it sets a negative inset of half the size of s on every
        // side, and in the remaining case no inset. For a size of 56, (0 - 56) / 2 = -28, giving
        // (-28, -28, -28, -28); integer division truncates, so 57 also gives -28.
        if (((FloatingActionButton.ShadowDelegateImpl) t).this$0.m) {
            super.d(rect);
        } else if (!q()) {
            int minPadding = (0 - s.getSizeDimension()) / 2;
            rect.set(minPadding, minPadding, minPadding, minPadding);

        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void h() {
        s();
        throw null;
    }

    @Override
    public void r() {

        // no-op
    }

    @Override
    public void g() {


    }

    @Override
    public void i(int[] from) {

            // Only API 21 is handled here because that is the level where j installs no animator.
            if (Build.VERSION.SDK_INT == 21) {
                if (s.isEnabled()) {
                    s.setElevation(d_4);
                    // Pressed is checked before focused or hovered, so a view that is both pressed
                    // and focused takes f.
                    if (s.isPressed()) {
                        s.setTranslationZ(f);
                    } else if (s.isFocused() || s.isHovered()) {
                        s.setTranslationZ(e);
                    } else {
                        s.setTranslationZ(0);
                    }
                } else {
                    // A disabled view is flattened to zero elevation and zero translationZ.
                    s.setElevation(0);
                    s.setTranslationZ(0);
                }
            }

    }



        @Override
        public void n(ColorStateList tint) {

            // no-op
        }



        @Override
        public void j(float elevation, float focusedTranslationZ, float pressedTranslationZ) {
            // No animator is installed on this level; i sets the values directly instead.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                s.refreshDrawableState();
            } else {
                StateListAnimator stateListAnimator = new StateListAnimator();
                // Animate elevation and translationZ to our values when pressed
                stateListAnimator.addState(
                        FloatingActionButtonImpl.y,
                        createElevationAnimator(elevation, pressedTranslationZ));
                // The next three states use the focused translation
                stateListAnimator.addState(
                        FloatingActionButtonImpl.z,
                        createElevationAnimator(elevation, focusedTranslationZ));
                stateListAnimator.addState(
                        FloatingActionButtonImpl.A,
                        createElevationAnimator(elevation, focusedTranslationZ));
                stateListAnimator.addState(
                        FloatingActionButtonImpl.B,
                        createElevationAnimator(elevation, focusedTranslationZ));

                // Set the elevation, then animate translationZ back to 0
                AnimatorSet set = new AnimatorSet();
                List<Animator> animators = new ArrayList<>();
                animators.add(ObjectAnimator.ofFloat(s,
                        "elevation",
                        elevation).setDuration(0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    // On API 22 to 24 translationZ is first animated from its current value
                    animators.add(ObjectAnimator.ofFloat(
                            s,
                            View.TRANSLATION_Z,
                            s.getTranslationZ()).setDuration(100));
                }
                animators.add(ObjectAnimator.ofFloat(
                        s,
                        View.TRANSLATION_Z,
                        0).setDuration(100));
                // Played in order: elevation jumps at once, then translationZ moves over 100 ms,
                // or over 200 ms in two steps on API 22 to 24.
                set.playSequentially(animators.toArray(new Animator[0]));
                set.setInterpolator(FloatingActionButtonImpl.x);
                stateListAnimator.addState(FloatingActionButtonImpl.C, set);
                // Animate everything to 0
                stateListAnimator.addState(
                        FloatingActionButtonImpl.D,
                        createElevationAnimator(0, 0));
                // Replaces any animator previously set on s, so a later call with new values takes
                // effect.
                s.setStateListAnimator(stateListAnimator);
            }
            if (o()) {

                    s();
                    throw null;

            }

        }

        @Override
        public boolean o() {
            return ((FloatingActionButton.ShadowDelegateImpl) t).this$0.m || !q();
        }

        /**
         * Elevation is set with zero duration while translationZ is animated over 100 ms alongside
         * it, both under the interpolator x.
         */
        public final Animator createElevationAnimator(float elevation, float translationZ) {
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(s, "elevation", elevation).setDuration(0))
                    .with(
                            ObjectAnimator.ofFloat(
                                    s, View.TRANSLATION_Z, translationZ).setDuration(100));
            set.setInterpolator(FloatingActionButtonImpl.x);
            return set;
        }

    }
