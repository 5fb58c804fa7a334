package unnamed;

/** How an order reaches its region: NOW cuts the media that plays, NEXT waits for it to end. */
public enum OrderMode {
    NOW,
    NEXT
}
