package unnamed;

/** One key and value attached to a breadcrumb. */
public final class BreadcrumbData {
    public final String key;
    public final Object value;

    public BreadcrumbData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
