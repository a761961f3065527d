/*
 * Serves as a traversal Successors hook: each value is treated as a ClassDescriptor and
 * DescriptorIterables supplies its iterable.
 */
package app.iterables;

import model.ClassDescriptor;
import graph.Traversal.Successors;

/**
 * 将类描述符映射到一个{@link Iterable}<p/>
 */
class IterableMapper implements Successors
{
    public static final IterableMapper INSTANCE = new IterableMapper();

    public IterableMapper() {

    }

    @Override
    public Iterable toIterable(Object value) {
        // A value that is not a ClassDescriptor throws ClassCastException here.
        final ClassDescriptor cd = (ClassDescriptor)value;
        return DescriptorIterables.fromDescriptor(cd);
    }
}
