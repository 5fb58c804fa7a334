package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for a telemetry service: events go to the "oblalix.telemetry" log, which the log upload sends. */
public final class Telemetry {

    public static final Logger LOG = LoggerFactory.getLogger("oblalix.telemetry");

    private Telemetry() {
    }

    public static void sendEvent(String event, NodePair... fields) {
        StringBuilder line = new StringBuilder(event);
        for (NodePair field : fields) {
            line.append(' ').append(field.getFirst()).append('=').append(field.getSecond());
        }
        LOG.info(line.toString());
    }
}
