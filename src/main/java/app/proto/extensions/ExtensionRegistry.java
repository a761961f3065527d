/*
 * Declares twelve static descriptors and hands all of them, in declaration order, to the registry
 * passed to registerAllExtensions(). Each descriptor is built from a default instance of its first
 * type, a value type, a number and a z_2.b_2 kind. Ten are built with i_2.n and hold a List of
 * G9.b_2. The other two, built with i_2.o, are pageSizeExtension (INT32) and resultExtension (a
 * single G9.b_2.b_3.c_2 message).
 */
package app.proto.extensions;

import G9.g_2;
import G9.l_2;
import G9.n_2;
import G9.q_2;
import G9.s_2;
import G9.u_2;

import N9.i_2;
import N9.z_2;

import java.util.List;

public final class ExtensionRegistry {
    public static final i_2.f_2<l_2, Integer> pageSizeExtension = i_2.o(l_2.K(), 0, null, null, 151, z_2.b_2.INT32, Integer.class);
    public static final i_2.f_2<G9.c_2, List<G9.b_2>> sectionListExtension = i_2.n(G9.c_2.z0(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<G9.d_2, List<G9.b_2>> groupListExtension = i_2.n(G9.d_2.H(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<G9.i_2, List<G9.b_2>> itemListExtension = i_2.n(G9.i_2.b0(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);
    /**
     * The four descriptors on n_2 use 150, 152, 153 and, for resultExtension, 151; numbers repeat
     * only across different first types, never within one.
     */
    public static final i_2.f_2<n_2, List<G9.b_2>> lessonListExtension = i_2.n(n_2.Z(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<n_2, List<G9.b_2>> examListExtension = i_2.n(n_2.Z(), G9.b_2.z(), null, 152, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<n_2, List<G9.b_2>> reviewListExtension = i_2.n(n_2.Z(), G9.b_2.z(), null, 153, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<n_2, G9.b_2.b_3.c_2> resultExtension = i_2.o(n_2.Z(), G9.b_2.b_3.c_2.M(), G9.b_2.b_3.c_2.M(), null, 151, z_2.b_2.MESSAGE, G9.b_2.b_3.c_2.class);
    public static final i_2.f_2<g_2, List<G9.b_2>> wordListExtension = i_2.n(g_2.D(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<u_2, List<G9.b_2>> entryListExtension = i_2.n(u_2.I(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<q_2, List<G9.b_2>> tagListExtension = i_2.n(q_2.Y(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);
    public static final i_2.f_2<s_2, List<G9.b_2>> noteListExtension = i_2.n(s_2.K(), G9.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, G9.b_2.class);

    /**
     * Each of the twelve descriptors is passed once; a new descriptor needs its own call here as
     * well as its field to be registered.
     */
    public static void registerAllExtensions(N9.g_2 registry) {
        registry.a(pageSizeExtension);
        registry.a(sectionListExtension);
        registry.a(groupListExtension);
        registry.a(itemListExtension);
        registry.a(lessonListExtension);
        registry.a(examListExtension);
        registry.a(reviewListExtension);
        registry.a(resultExtension);
        registry.a(wordListExtension);
        registry.a(entryListExtension);
        registry.a(tagListExtension);
        registry.a(noteListExtension);
    }
}
