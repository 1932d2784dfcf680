package vn.zenderix.DBTools.RestApi.Stmt;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriterHelper;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * An entity method bound to one statement: its parameters are taken from the query or the body,
 * it is run, and its result written.
 */
public class RESTStmtAction implements RESTAction {
    private final ESIStmt stmt;
    private final boolean update;
    private final Map<String, ESIValueParse> parsers = new LinkedHashMap<>();

    RESTStmtAction(ESIStmt stmt, boolean update) {
        this.stmt = stmt;
        this.update = update;
        for (String n : stmt.getParamNames())
            parsers.put(n, stmt.getParam(n).getParser());
    }

    public ESIStmt getStmt() {
        return stmt;
    }

    /** the parsers of the statement parameters, by name */
    Map<String, ESIValueParse> getParsers() {
        return parsers;
    }

    /** @return the statement id */
    @Override
    public String getName() {
        return stmt.getStmtID();
    }

    /** @return true when the method is not get and its statement is not a query */
    @Override
    public boolean isUpdate() {
        return update && !stmt.isQuery();
    }

    @Override
    public ESIWriterDescriptor getErrorWriterDescriptor() {
        return null;
    }

    @Override
    public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
        Set<String> varyHeader = new LinkedHashSet<>(2);
        ESIWriterDescriptor desc = helper.findWriterDescriptor(varyHeader,
                new String[]{entity.getEntityDN(), stmt.getStmtID(), entity.getName(), "rest-data-writer"});
        return new RESTStmtExec(instance, entity, this, desc, varyHeader);
    }
}
