package vn.zenderix.DBTools.RestApi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource of the REST instance: its path name, key parameters taken from the path, the action of
 * each HTTP method (keyed "get", "post", "put", "delete") and its sub-entities.
 */
public class RESTEntity {
    private final String name;
    private final String entityDN;
    private final String documentName;
    /**
     * Key params take the next path segments in order; a path may give fewer of them.
     */
    private final String[] keyParams;
    /**
     * Both maps keep insertion order and are returned as is, so whoever holds the entity fills
     * them through the getters.
     */
    private final Map<String, RESTAction> methodActionMap = new LinkedHashMap<>();
    /**
     * Sub-entities are found by the exact path segment, so case matters.
     */
    private final Map<String, RESTEntity> subEntity = new LinkedHashMap<>();

    public RESTEntity(String name, String entityDN, String documentName, String[] keyParams) {
        this.name = name;
        this.entityDN = entityDN;
        this.documentName = documentName;
        this.keyParams = keyParams;
    }

    public String getName() {
        return name;
    }

    /** the full path of the entity, such as "/orders/lines" */
    public String getEntityDN() {
        return entityDN;
    }

    /** the name of the output document, may be null */
    public String getDocumentName() {
        return documentName;
    }

    /** may be null */
    public String[] getKeyParams() {
        return keyParams;
    }

    public Map<String, RESTAction> getMethodActionMap() {
        return methodActionMap;
    }

    public Map<String, RESTEntity> getSubEntity() {
        return subEntity;
    }
}
