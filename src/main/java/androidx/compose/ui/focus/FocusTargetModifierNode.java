/*
 * Focus target node that keeps its focus state in F and reacts to lifecycle and invalidation
 * calls. e0 and j0 scan the node chains of this layout node and its ancestors. e0 lets matching
 * property nodes fill one h_2, and j0 registers event nodes with the focus owner. i0 runs e0
 * through d1_2.a using the callback class, and B compares the state before and after i0.
 */
package androidx.compose.ui.focus;

import p1.c1_2;
import p1.d1_2;
import p1.f0_2;
import p1.r0_2;
import p1.z0_2;

import ud.g0_2;

public final class FocusTargetModifierNode extends v0.h_2.c_2 implements c1_2, o1.i_2 {

    /**
     * Holds the current focus state; g0 and h0 both return it, and k0 replaces it.
     */
    private y0.n_2 F = y0.n_2.Inactive;

    /**
     * Singleton element: equality is identity and the hash is fixed. a creates a fresh node, and d
     * returns the given node unchanged.
     */
    public static final class FocusTargetModifierElement extends r0_2<FocusTargetModifierNode> {

        public static final FocusTargetModifierElement v =
                new FocusTargetModifierElement();

        private FocusTargetModifierElement() {}

        @Override
        public int hashCode() {
            return 1739042953;
        }

        @Override
        public boolean equals(Object o) {
            return o == this;
        }

        ;

        @Override
        public FocusTargetModifierNode a() {
            return new FocusTargetModifierNode();
        }

        @Override
        public FocusTargetModifierNode d(FocusTargetModifierNode node) {
            return node;
        }
    }

    // Walks up the ancestors, applying their focus properties until the next focus target is reached.
    public final g_2 e0() {
        h_2 focusProperties = new h_2();
        // Matches nodes whose kind flags carry the z0_2.a bit for either 1024 or 2048.
        int mask = z0_2.a(1024) | z0_2.a(2048);
        if (!a().Q()) {
            throw new IllegalStateException("Check failed.".toString());
        }
        v0.h_2.c_2 node = a().O();
        f0_2 layoutNode = p1.i_2.h(this);
        while (layoutNode != null) {
            // The aggregate flags of a chain let a whole layout node with no matching node be
            // skipped.
            if ((layoutNode.p0().l().I() & mask) != 0) {
                while (node != null) {
                    if ((node.M() & mask) != 0) {
                        // Returns what has been collected so far, so properties above the nearest
                        // ancestor target are never applied.
                        if ((z0_2.a(1024) & node.M()) != 0) {
                            return focusProperties;
                        }

                        // Any other match must be a y0.j_2, whose F changes the shared
                        // focusProperties in place; nearer nodes apply first.
                        if (!(node instanceof y0.j_2)) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        ((y0.j_2) node).F(focusProperties);
                    }
                    node = node.O();
                }
            }
            layoutNode = layoutNode.s0();
            // After climbing to the parent layout node, the scan restarts at the head p() of its
            // chain; a null parent ends the loop.
            node = layoutNode != null ? (layoutNode.p0() != null ? layoutNode.p0().p() : null) : null;
        }
        return focusProperties;
    }

    public final n1.c_2 f0() {
        return (n1.c_2) s(n1.d_2.a());
    }

    public final y0.m_2 g0() {
        return F;
    }

    public final y0.n_2 h0() {
        return F;
    }

    public final void i0() {
        y0.n_2 unusedState;
        y0.m_2 state = g0();
        // Properties are recomputed only when the state is Active or Captured. If f() on the
        // result is false, the focus owner gets l(true).
        if (state == y0.n_2.Active || state == y0.n_2.Captured) {
            g0_2<g_2> ref = new g0_2<>();
            d1_2.a(
                    this,
                    new FocusTargetModifierNode$a(ref, this));
            if (!ref.v.f()) {
                p1.i_2.i(this).getFocusOwner().l(true);
            }
        } else if (state != y0.n_2.ActiveParent) {
            unusedState = y0.n_2.Active;
        }
    }

    // Passes every ancestor focus event node to the focus owner, skipping focus targets.
    public final void j0() {
        int mask = z0_2.a(1024) | z0_2.a(4096);
        if (!a().Q()) {
            throw new IllegalStateException("Check failed.".toString());
        }
        v0.h_2.c_2 node = a().O();
        f0_2 layoutNode = p1.i_2.h(this);
        while (layoutNode != null) {
            if ((layoutNode.p0().l().I() & mask) != 0) {
                while (node != null) {
                    // Unlike e0, a node with the 1024 bit is skipped rather than ending the walk,
                    // so event nodes up to the root are all passed on.
                    if ((node.M() & mask) != 0 && (z0_2.a(1024) & node.M()) == 0) {
                        if (!(node instanceof y0.b_2)) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        p1.i_2.i(this).getFocusOwner().c((y0.b_2) node);
                    }
                    node = node.O();
                }
            }
            layoutNode = layoutNode.s0();
            node = layoutNode != null ? (layoutNode.p0() != null ? layoutNode.p0().p() : null) : null;
        }
    }

    @Override
    public void T() {
        y0.m_2 prevState = g0();
        // Active and Captured both count as focused and go to the owner's l(true), without running
        // j0 or changing F.
        boolean isFocused = (prevState == y0.n_2.Active || prevState == y0.n_2.Captured);
        if (isFocused) {
            p1.i_2.i(this).getFocusOwner().l(true);
            return;
        }
        if (prevState == y0.n_2.ActiveParent) {
            j0();
            F = y0.n_2.Inactive;
        } else if (prevState == y0.n_2.Inactive) {
            j0();
        }
    }

    @Override
    public void B() {
        y0.m_2 prevState = g0();
        i0();
        // The state is saved before i0, so y0.c_2.b runs only when ud.n_2.b finds it changed.
        if (!ud.n_2.b(prevState, g0())) {
            y0.c_2.b(this);
        }
    }

    public final void k0(y0.n_2 state) {
        ud.n_2.g(state, "<set-?>");
        F = state;
    }

    @Override
    public o1.g_2 m() {
        return o1.h_2.b(this);
    }

    @Override
    public Object s(o1.c_2 local) {
        return o1.h_2.a(this, local);
    }
}
