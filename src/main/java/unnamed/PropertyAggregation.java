/*
 * Plain holder pairing a property name with the logback PropertySetter and AggregationType found
 * for it; all three fields are set once in the constructor.
 */
package unnamed;

import ch.qos.logback.core.joran.util.PropertySetter;
import ch.qos.logback.core.util.AggregationType;

public class PropertyAggregation {
    public final String propertyName;
    public final PropertySetter propertySetter;
    public final AggregationType aggregationType;

    public PropertyAggregation(PropertySetter propertySetter, AggregationType aggregationType, String propertyName) {
        this.propertySetter = propertySetter;
        this.aggregationType = aggregationType;
        this.propertyName = propertyName;
    }
}
