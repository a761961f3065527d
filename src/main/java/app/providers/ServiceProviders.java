/*
 * Builds five static i_2 values when the class loads: four by passing a supplier to a G8.a_2
 * factory, and providerLegacy from l_2.f(). Each supplier returns the provider held by its
 * matching holder class. getProvider() passes defaultProvider through G8.a_2.r.
 */
package app.providers;

import B8.k_2;
import B8.l_2;

import s8.i_2;

public final class ServiceProviders {
    /**
     * PrimarySupplier goes with g, SecondarySupplier with d, DefaultSupplier with e and
     * AuxiliarySupplier with f; their holders create B8 k_2, b_2, c_2 and d_2 respectively.
     */
    static final i_2 primaryProvider = G8.a_2.g(new PrimarySupplier());
    static final i_2 secondaryProvider = G8.a_2.d(new SecondarySupplier());
    static final i_2 defaultProvider = G8.a_2.e(new DefaultSupplier());
    static final i_2 providerLegacy = l_2.f();
    static final i_2 auxiliaryProvider = G8.a_2.f(new AuxiliarySupplier());

    public static i_2 getProvider() {
        return G8.a_2.r(defaultProvider);
    }

    // Each holder creates its instance only when the holder class is first accessed.
    static final class AuxiliaryHolder {
        static final i_2 provider = new B8.d_2();
    }

    static final class DefaultHolder {
        static final i_2 provider = new B8.c_2();
    }

    static final class SecondaryHolder {
        static final i_2 provider = new B8.b_2();
    }

    static final class SecondarySupplier implements w8.g_2<i_2> {
        @Override
        public i_2 get() {
            return SecondaryHolder.provider;
        }
    }

    static final class DefaultSupplier implements w8.g_2<i_2> {
        @Override
        public i_2 get() {
            return DefaultHolder.provider;
        }
    }

    static final class AuxiliarySupplier implements w8.g_2<i_2> {
        @Override
        public i_2 get() {
            return AuxiliaryHolder.provider;
        }
    }

    static final class PrimarySupplier implements w8.g_2<i_2> {
        @Override
        public i_2 get() {
            return PrimaryHolder.provider;
        }
    }

    static final class PrimaryHolder {
        static final i_2 provider = new k_2();
    }
}
