/*
 * Message builder started from the default ValueMessage instance.
 */
package unnamed;

public final class ProtoBytesValue extends MessageBuilder implements MessageOrBuilder {
    public ProtoBytesValue(byte[] value) {
        super(ValueMessage.getDefaultInstance());
    }
}
