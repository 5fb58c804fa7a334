package unnamed;

import java.util.List;

public final class DefaultSupplier implements mv3 {
    public static final DefaultSupplier INSTANCE = new DefaultSupplier();

    @Override
    public final Object a() {
        // Reading the field triggers initialization of its class.
        List flags = FlagRegistry.flags;
        return DefaultValues.create();
    }
}
