/*
 * Adds a barrier's equations to a LinearSystem. It first creates solver variables for its four
 * anchors, then uses g0 to pick one anchor slot. A first pass over the e0 widgets chooses a
 * strength of 4 or 5, and a second pass ties each widget's matching anchor to the barrier's chosen
 * anchor with a row plus a weighted d call. A final step links the barrier's own anchor pair on
 * that axis with K's anchors. toString lists the Y values of the widgets.
 */
package app.layout;

import r.ArrayRow;
import r.LinearSystem;
import r.SolverVariable;

public class Barrier extends k_2 {

    public int g0 = 0;
    /**
     * When false, widgets whose c() returns false are skipped in both passes.
     */
    public boolean h0 = true;
    /**
     * Offset combined with each widget's margin: slots 0 and 2 pass i0 minus the margin to row.f,
     * slots 1 and 3 pass i0 plus the margin to row.e.
     */
    public int i0 = 0;

    @Override
    public boolean c() {
        return true;
    }

    @Override
    public void b(final LinearSystem linearSystem) {

        // g0 selects one of these anchor slots: 0 -> y, 1 -> A, 2 -> z, 3 -> B
        G[0] = y;
        G[2] = z;
        G[1] = A;
        G[3] = B;

        for (int i = 0; i < G.length; i++) {
            // The variables are created before the range check, so an out-of-range g0 still gives
            // all four anchors a variable before b() returns.
            G[i].g = linearSystem.l (G[i]);
        }
        if (g0 < 0 || g0 >= 4) {
            return;
        }
        final ConstraintAnchor targetAnchor = G[g0];
        boolean hasMatchConstraintWidgets = false;
        // Stops at the first widget whose pair on the chosen axis has both targets set and whose
        // j() (slots 0, 1) or n() (slots 2, 3) returns 3. Example: g0 is 1 and a widget has j() ==
        // 3 with y.d and A.d non-null, so the strength becomes 4.
        for (int i = 0; i < f0; i++) {
            final ConstraintWidget widget = e0[i];
            if (!h0 && !widget.c()) {
                continue;
            }
            boolean lotsOfThings = ((g0 == 0) || (g0 == 1))
                    && (widget.j() == 3)
                    && widget.y.d != null
                    && widget.A.d != null;
            lotsOfThings = lotsOfThings || (((g0 == 2) || (g0 == 3))
                    && widget.n() == 3
                    && widget.z.d != null
                    && widget.B.d != null);
            if (lotsOfThings) {
                hasMatchConstraintWidgets = true;
                break;
            }
        }
        boolean hasNonsetConstraints = y.c() || A.c();
        final boolean hasOppositeNonsetConstraints = z.c() || B.c();
        final boolean useAnchorSelfCreation;
        // Strength is 5 only when no widget matched and one of the barrier's own anchors on that
        // axis reports c() as true. Example: g0 is 2, nothing matched and B.c() is true, so the
        // strength is 5.
        if (hasMatchConstraintWidgets) {
            useAnchorSelfCreation = false;
        } else if (g0 == 0 || g0 == 1) {
            useAnchorSelfCreation = hasNonsetConstraints;
        } else if (g0 == 2 || g0 == 3) {
            useAnchorSelfCreation = hasOppositeNonsetConstraints;
        } else {
            useAnchorSelfCreation = false;
        }
        final int strength = useAnchorSelfCreation ? 5 : 4;

        for (int i = 0; i < f0; i++) {
            final ConstraintWidget widget = e0[i];
            if (!h0 && !widget.c()) {
                continue;
            }
            final SolverVariable widgetSolverVariable = linearSystem.l (widget.G[g0]);
            widget.G[g0].g = widgetSolverVariable;

            final int goneMargin;
            // A margin counts only when the widget's chosen anchor targets an anchor whose b is
            // this barrier; otherwise the margin is 0.
            if (widget.G[g0].d != null && (widget.G[g0].d.b == this)) {
                goneMargin = widget.G[g0].e + 0;
            } else {
                goneMargin = 0;
            }
            final ArrayRow row = linearSystem.m ();
            final SolverVariable slack = linearSystem.n ();
            slack.d = 0;
            // Example with i0 = 8 and a margin of 4: g0 = 0 gives row.f the value 4, g0 = 1 gives
            // row.e the value 12, and the d call below always receives 12.
            if (g0 != 0 && g0 != 2) {
                row.e (targetAnchor.g, widgetSolverVariable, slack, i0 + goneMargin);
            } else {
                row.f (targetAnchor.g, widgetSolverVariable, slack, i0 - goneMargin);
            }
            linearSystem.c (row);
            linearSystem.d (targetAnchor.g, widgetSolverVariable,
                    i0 + goneMargin, strength);
        }

        // Each axis makes three d calls with strengths 8, 4 and 0. The two slots of one axis swap
        // the argument order of the barrier's pair and of K's anchors.
        if (g0 == 0) {
            linearSystem.d (A.g, y.g, 0, 8);
            linearSystem.d (y.g, K.A.g, 0, 4);
            linearSystem.d (y.g, K.y.g, 0, 0);
        } else if (g0 == 1) {
            linearSystem.d (y.g, A.g, 0, 8);
            linearSystem.d (y.g, K.y.g, 0, 4);
            linearSystem.d (y.g, K.A.g, 0, 0);
        } else if (g0 == 2) {
            linearSystem.d (B.g, z.g, 0, 8);
            linearSystem.d (z.g, K.B.g, 0, 4);
            linearSystem.d (z.g, K.z.g, 0, 0);
        } else if (g0 == 3) {
            linearSystem.d (z.g, B.g, 0, 8);
            linearSystem.d (z.g, K.z.g, 0, 4);
            linearSystem.d (z.g, K.B.g, 0, 0);
        }
    }

    @Override
    public String toString() {
        // Builds text shaped like "[Barrier] id {a, b}", with commas only between widgets.
        String out = "[Barrier] " + Y + " {";
        for (int i = 0; i < f0; i++) {
            final ConstraintWidget widget = e0[i];
            if (i > 0) {
                out += ", ";
            }
            out += widget.Y;
        }
        out += "}";
        return out;
    }
}
