package unnamed;

import java.util.HashMap;

import org.json.JSONObject;

/** Serializa mapas simples de string→string (valores podem ser null). */
abstract public class JsonMapEncoder {

    /**
     * Keys and values are written as escaped JSON strings; a null value becomes null, and an empty
     * map gives "{}".
     */
    public static void appendJsonObject(StringBuilder sb, HashMap<String, String> map) {
        sb.append("{");
        boolean first = true;
        for (String key : map.keySet()) {
            if (!first) sb.append(",");
            first = false;
            String value = map.get(key);
            sb.append(JSONObject.quote(key)).append(":");
            if (value == null) {
                sb.append("null");
            } else {
                sb.append(JSONObject.quote(value));
            }
        }
        sb.append("}");
    }
}
