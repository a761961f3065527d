package app.typemap;

/**
 * Supplies the iterable for an item through {@link i_2#w}.
 */
class ItemIterableMapper implements na.b_2.c_2 {
    /**
     * Callers can share this single stateless instance.
     */
    public static final ItemIterableMapper INSTANCE = new ItemIterableMapper();

    public ItemIterableMapper() {}

    @Override
    public Iterable a(Object function) {
        // The argument must be an m9.b_2; anything else throws ClassCastException.
        return i_2.w((m9.b_2) function);
    }
}
