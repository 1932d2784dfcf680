/*
 * Holds a loaded application. The REST state (entities, writers, default descriptor, roles, index
 * file, servlet-path flag) goes to RESTInstance. The app-specific name, description, request
 * import maps, pre-parsing block, global permission and swagger file sit in final fields read
 * through plain getters. AppMainLoader.build creates it only after every part of the file has been
 * parsed and checked.
 */
package vn.zenderix.JDBCApps;

import java.io.File;
import java.util.List;
import java.util.Map;

import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTServlet;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * A loaded application: the REST instance with the app's name, description, imports, shared
 * pre-parsing block, global permission and swagger file.
 */
public class AppMainInstance extends RESTInstance {
    /**
     * appName is null when the file has no name element; the loader then logs the file name
     * instead.
     */
    private final String appName;
    private final String appDescription;
    /**
     * Import maps come from the app's attribute, header and session elements; the shown loader
     * passes a map even when the element is absent, empty in that case.
     */
    private final Map<String, AppParam> attributeExtractMap;
    private final Map<String, AppParam> headerExtractMap;
    private final Map<String, AppParam> sessionExtractMap;
    /**
     * These three are null when the app file lacks the matching element.
     */
    private final AppBlockPreparse preParsingBlock;
    private final AppPermissionBlock globalPermission;
    private final AppSwagger2File swaggerFile;

    /**
     * Package-private: the loader in this package builds it from the parsed parts.
     */
    AppMainInstance(String appName, String appDescription, Map<String, RESTEntity> entityMap,
                    Map<String, List<ESIWriterDescriptor>> writerMap, ESIWriterDescriptor defaultDescriptor,
                    String[] roles, File indexFile, boolean resolveServletPath,
                    Map<String, AppParam> attributeExtractMap, Map<String, AppParam> headerExtractMap,
                    Map<String, AppParam> sessionExtractMap, AppBlockPreparse preParsingBlock,
                    AppPermissionBlock globalPermission, AppSwagger2File swaggerFile) {
        // The writer map, default descriptor, roles, index file and servlet-path flag are handed
        // to RESTInstance unchanged.
        super(entityMap, writerMap, defaultDescriptor, roles, indexFile, resolveServletPath);
        this.appName = appName;
        this.appDescription = appDescription;
        this.attributeExtractMap = attributeExtractMap;
        this.headerExtractMap = headerExtractMap;
        this.sessionExtractMap = sessionExtractMap;
        this.preParsingBlock = preParsingBlock;
        this.globalPermission = globalPermission;
        this.swaggerFile = swaggerFile;
    }

    /** @return the ServletContext attribute name of an app value; the same as RESTServlet.getRESTInstanceKey */
    public static String getAppKey(String name) {
        return RESTServlet.getRESTInstanceKey(name);
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public Map<String, AppParam> getAttributeExtractMap() {
        return attributeExtractMap;
    }

    /** keyed by lower-case header name */
    public Map<String, AppParam> getHeaderExtractMap() {
        return headerExtractMap;
    }

    public Map<String, AppParam> getSessionExtractMap() {
        return sessionExtractMap;
    }

    /** null when none */
    public AppBlockPreparse getPreParsingBlock() {
        return preParsingBlock;
    }

    /** null when none */
    public AppPermissionBlock getGlobalPermission() {
        return globalPermission;
    }

    /** null when none */
    public AppSwagger2File getSwaggerFile() {
        return swaggerFile;
    }
}
