package unnamed;

import ch.qos.logback.core.PropertyDefinerBase;

/** Gives the logging configuration the storage root, under which the logs are written ({@code oblalix/log}). */
public class StorageRootProperty extends PropertyDefinerBase {
    @Override
    public String getPropertyValue() {
        return Globals.getStorageRoot();
    }
}
