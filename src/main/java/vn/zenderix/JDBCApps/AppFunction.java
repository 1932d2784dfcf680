/*
 * Describes one REST function of the application and builds its executor. The constructor stores
 * the preparse, main, write and error blocks together with the writer descriptor and parameter
 * set. It also turns the attribute, header and session parameter sets into lookup maps keyed by
 * source name. newRESTExec chooses a writer descriptor, looking one up through the helper when
 * none is configured, and hands this function to a new AppFunctionExec.
 */
package vn.zenderix.JDBCApps;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriterHelper;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class AppFunction implements RESTAction {
    /**
     * Splits lists on runs of semicolons or commas with any surrounding whitespace; for example "a
     * ; b,,c" gives a, b and c.
     */
    public final static Pattern LIST_SPLITTER = Pattern.compile("\\s*[;,]+\\s*");
    /**
     * Shared zero-length array constant.
     */
    public final static String[] EMPTY_ARRAY = new String[0];

    private final String name;
    private final String description;
    private final AppBlockPreparse preParsingExec;
    private final AppBlockMain mainExec;
    private final AppBlockWrite postExec;
    private final AppBlockError errorBlock;
    private final ESIWriterDescriptor myWriterConfig;
    private final AppParamSet funcParamSet;
    private final Map<String, AppParam> attributeExtractMap;
    private final Map<String, AppParam> headerExtractMap;
    private final Map<String, AppParam> sessionExtractMap;

    private final String inputWrap;
    /**
     * Read only through isUpdate, which also requires a main block.
     */
    private final boolean update;
    private final boolean completedParsing;

    public AppFunction(String name, String description, ESIWriterDescriptor writerConfig,
                       AppBlockPreparse preParsingExec, AppBlockMain mainExec, AppBlockWrite postExec, AppBlockError errorBlock,
                       AppParamSet funcParamSet, String inputWrap, boolean update, boolean completedParsing,
                       Set<AppParam> attributeExtract, Set<AppParam> headerExtract, Set<AppParam> sessionExtract) {
        this.name = name;
        this.description = description;
        this.preParsingExec = preParsingExec;
        this.mainExec = mainExec;
        this.postExec = postExec;
        this.errorBlock = errorBlock;
        myWriterConfig = writerConfig;
        // Attribute and header maps are keyed by lower-cased source name, so lookups must
        // lower-case the name first; a null or empty set gives an immutable empty map.
        if (attributeExtract == null || attributeExtract.isEmpty()) {
            this.attributeExtractMap = Collections.emptyMap();
        } else {
            this.attributeExtractMap = new HashMap<>(attributeExtract.size());
            for (AppParam p : attributeExtract) {
                this.attributeExtractMap.put(p.getSourceName().toLowerCase(), p);
            }
        }
        if (headerExtract == null || headerExtract.isEmpty()) {
            this.headerExtractMap = Collections.emptyMap();
        } else {
            this.headerExtractMap = new HashMap<>(headerExtract.size());
            for (AppParam p : headerExtract) {
                this.headerExtractMap.put(p.getSourceName().toLowerCase(), p);
            }
        }
        if (sessionExtract == null || sessionExtract.isEmpty()) {
            this.sessionExtractMap = Collections.emptyMap();
        } else {
            // Session keys keep the source name's case, unlike the attribute and header maps.
            this.sessionExtractMap = new HashMap<>(sessionExtract.size());
            for (AppParam p : sessionExtract) {
                this.sessionExtractMap.put(p.getSourceName(), p);
            }
        }
        this.inputWrap = inputWrap;
        this.update = update;
        this.completedParsing = completedParsing;
        this.funcParamSet = funcParamSet;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returns null, so no role list is attached to this function.
     */
    @Override
    public String[] getRoles() {
        return null;
    }

    public AppBlockPreparse getPreParsingExec() {
        return preParsingExec;
    }

    public AppBlockMain getMainExec() {
        return mainExec;
    }

    public AppBlockWrite getPostExec() {
        return postExec;
    }

    public AppParamSet getFuncParamSet() {
        return funcParamSet;
    }

    public String getInputWrap() {
        return inputWrap;
    }

    /**
     * Reports true only when the update option is set and a main block exists.
     */
    public boolean isUpdate() {
        return update && mainExec != null;
    }

    public Map<String, AppParam> getAttributeExtractMap() {
        return attributeExtractMap;
    }

    public Map<String, AppParam> getHeaderExtractMap() {
        return headerExtractMap;
    }

    public Map<String, AppParam> getSessionExtractMap() {
        return sessionExtractMap;
    }

    /**
     * Returns only the configured descriptor, which may be null; the fallback lookup happens in
     * newRESTExec.
     */
    public ESIWriterDescriptor getErrorWriterDescriptor() {
        return myWriterConfig;
    }

    @Override
    public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
        // When no descriptor is configured, the helper is given the candidates entity DN, function
        // name, entity name and "rest-data-writer", in that order. varyHeader starts empty, and
        // only this lookup receives it before it is passed to the executor.
        ESIWriterDescriptor desc = myWriterConfig;
        Set<String> varyHeader = new HashSet<>(2);
        if (desc == null) {
            desc = helper.findWriterDescriptor(varyHeader, new String[]{entity.getEntityDN(), name, entity.getName(), "rest-data-writer"});
        }
        // The assert runs only with assertions enabled; instance must be an AppMainInstance, or
        // the cast below throws ClassCastException.
        assert desc != null : "ESIWriterDescriptor must have";
        return new AppFunctionExec((AppMainInstance) instance, entity, this, varyHeader, desc);
    }

    public AppBlockError getErrorBlock() {
        return errorBlock;
    }
}
