package unnamed;

import java.util.HashMap;

/** Serializa mapas simples de string→string (valores podem ser null). */
abstract public class JsonMapEncoder {

    /**
     * Keys and values are written verbatim between quotes; a null value becomes null, and an empty
     * map gives "{}".
     */
    public static void appendJsonObject(StringBuilder sb, HashMap<String, String> map) {
        sb.append("{");
        boolean first = true;
        for (String key : map.keySet()) {
            if (!first) sb.append(",");
            first = false;
            String value = map.get(key);
            sb.append("\"").append(key).append("\":");
            if (value == null) {
                sb.append("null");
            } else {
                sb.append("\"").append(value).append("\"");
            }
        }
        sb.append("}");
    }
}
