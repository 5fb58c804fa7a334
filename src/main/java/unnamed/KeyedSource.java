/*
 * Abstract source of parameter values looked up by ParamName; subclasses supply resolve and the
 * raw params map, and the two query methods hand that map, through Maps.copyOf, to a new
 * MapKeyedSource.
 */
package unnamed;

import java.util.Map;

public abstract class KeyedSource {
    public abstract Object resolve(ParamName key);
    public abstract Map getParams();

    public final MapKeyedSource toQuery() {
        // Same as toNullableQuery except that MapKeyedSource gets false as its second argument.
        return new MapKeyedSource(Maps.copyOf(getParams()), false);
    }


    public final KeyedSource toNullableQuery() {
        return new MapKeyedSource(Maps.copyOf(getParams()), true);
    }

   public static abstract class Binding {
    }

    /**
     * Parameter key, compared by its name.
     */
    public static final class ParamName {

        public final String name;

        public ParamName(String name) {
            Checks.checkParameterNotNull(name, "name");
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode both use only name, so two keys built from equal strings are
            // interchangeable as map keys.
            if (!(obj instanceof ParamName)) return false;
            return Checks.areEqual(name, ((ParamName) obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
