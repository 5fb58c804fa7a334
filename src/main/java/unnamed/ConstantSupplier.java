/*
 * Each call to get returns the clock's current milliseconds, narrowed to an int and boxed.
 */
package unnamed;

import java.util.List;

public final class ConstantSupplier implements ValueProvider {
    public static final ConstantSupplier INSTANCE = new ConstantSupplier();

    @Override
    public final Object get() {
        List items = ListRegistry.entries;
        return (int) AppClock.nowMillis();
    }
}
