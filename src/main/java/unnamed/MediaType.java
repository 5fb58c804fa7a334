package unnamed;

/** The kinds of media a descriptor names; a TEMPLATE media plays through its layout, an unknown kind reads as MESSAGE. */
public enum MediaType {
    IMAGE,
    VIDEO,
    AUDIO,
    VIDEO_STREAM,
    TEMPLATE,
    MESSAGE
}
