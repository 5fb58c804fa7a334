/*
 * Supplier whose a() returns ChallengeFlag.isEnabled(), boxed and read afresh on each call.
 */
package unnamed;

public final class EnabledFlagSupplier implements mv3 {
    public static final EnabledFlagSupplier INSTANCE = new EnabledFlagSupplier();

    @Override
    public final Object a() {
        boolean enabled = ChallengeFlag.isEnabled();
        return new Boolean(enabled);
    }
}
