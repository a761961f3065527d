package app.typemap;

/**
 * Supplies the iterable for an item through {@link i_2#s}, bound to an owner instance.
 */
class BoundIterableMapper implements na.b_2.c_2 {
    private final i_2 owner;

    public BoundIterableMapper(i_2 owner) {
        this.owner = owner;
    }

    @Override
    public Iterable a(Object descriptor) {
        // The stored owner goes first, and a non-m9.e_2 argument throws ClassCastException.
        return i_2.s(owner, (m9.e_2) descriptor);
    }
}
