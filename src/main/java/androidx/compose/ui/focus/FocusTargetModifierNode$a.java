/*
 * Callback with no arguments: calling D runs a, which calls the node's e0, stores the resulting
 * focus properties in the shared reference's field v, and then returns c0_2.a.
 */
package androidx.compose.ui.focus;

import hd.c0_2;

import ud.g0_2;

// Stores the node's collected focus properties in the shared reference.
final class FocusTargetModifierNode$a extends ud.o_2 implements td.a_2 {
    final g0_2<g_2> val$v;
    final FocusTargetModifierNode val$w;

    FocusTargetModifierNode$a(g0_2<g_2> ref, FocusTargetModifierNode node) {
        super(0);
        val$v = ref;
        val$w = node;
    }

    @Override
    public Object D() {
        a();
        return c0_2.a;
    }

    public final void a() {
        val$v.v = val$w.e0();
    }
}
