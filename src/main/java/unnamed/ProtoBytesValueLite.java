/*
 * Message builder started from the default LiteValueMessage instance.
 */
package unnamed;

public final class ProtoBytesValueLite extends MessageBuilder implements MessageOrBuilder {
    public ProtoBytesValueLite(byte[] value) {
        super(LiteValueMessage.getDefaultInstance());
    }
}
