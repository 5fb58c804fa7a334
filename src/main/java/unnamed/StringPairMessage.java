/*
 * Message class with two string fields that start empty, and a shared default instance registered
 * with oj4 when the class loads. C dispatches on its first argument minus one: 0 yields the byte
 * 1, 2 the result of oj4.t over the default instance, 3 a new message, 4 a new Builder and 5 the
 * default instance.
 */
package unnamed;

public final class StringPairMessage extends oj4 implements MessageLiteInterface {
    private static final StringPairMessage DEFAULT_INSTANCE;
    private int zzb;
    private String zzd;
    private String zze;

    static {
        StringPairMessage defaultInstance = new StringPairMessage();
        DEFAULT_INSTANCE = defaultInstance;
        oj4.s(StringPairMessage.class, defaultInstance);
    }

    public StringPairMessage() {
        this.zzd = "";
        this.zze = "";
    }

    public static StringPairMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object C(int what, Object arg1, Object arg2) {
        switch(what - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                Object[] objects = {"", "", ""};
                return oj4.t(
                         DEFAULT_INSTANCE, "", objects);
            }
            case 3: {
                return new StringPairMessage();
            }
            case 4: {
                return new Builder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
        }

        // Any other value falls through to throw null, which throws NullPointerException.
        throw null;
    }
}
