package vn.zenderix.DBTools.RestApi;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * A loaded REST application: its entities, named writers, default writer, roles and index file.
 */
public class RESTInstance {
    private final Map<String, RESTEntity> entityMap;
    private final Map<String, List<ESIWriterDescriptor>> writerMap;
    private final ESIWriterDescriptor defaultDescriptor;
    private final String[] roles;
    private final File indexFile;
    private final boolean resolveServletPath;

    public RESTInstance(Map<String, RESTEntity> entityMap, Map<String, List<ESIWriterDescriptor>> writerMap,
                        ESIWriterDescriptor defaultDescriptor, String[] roles, File indexFile, boolean resolveServletPath) {
        this.entityMap = entityMap;
        this.writerMap = writerMap;
        this.defaultDescriptor = defaultDescriptor;
        this.roles = roles;
        this.indexFile = indexFile;
        this.resolveServletPath = resolveServletPath;
    }

    public Map<String, RESTEntity> getEntityMap() {
        return entityMap;
    }

    public int getEntityCount() {
        return entityMap.size();
    }

    /** @return the writers defined under the name, empty when none */
    public List<ESIWriterDescriptor> getWriterDescriptors(String name) {
        return writerMap.getOrDefault(name, Collections.emptyList());
    }

    public ESIWriterDescriptor getDefaultDescriptor() {
        return defaultDescriptor;
    }

    /** may be null */
    public String[] getRoles() {
        return roles;
    }

    /** may be null */
    public File getIndexFile() {
        return indexFile;
    }

    /** true: entity paths are read from servletPath + pathInfo, else from pathInfo alone */
    public boolean isResolveServletPath() {
        return resolveServletPath;
    }
}
