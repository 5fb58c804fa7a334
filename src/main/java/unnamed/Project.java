/*
 * Mutable bean for a terminal's project, filled through setters. Only id, name and key have
 * getters. The tag list starts as an immutable empty list until setTags replaces it, so adding to
 * it before then throws.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/** The project a terminal belongs to. */
public class Project {

    private int id;
    private String name;
    private String key;
    private String igToken;
    private String fbToken;
    private List<String> tags = Collections.emptyList();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setIgToken(String igToken) {
        this.igToken = igToken;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
