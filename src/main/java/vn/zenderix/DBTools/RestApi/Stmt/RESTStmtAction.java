package vn.zenderix.DBTools.RestApi.Stmt;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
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

    public ESIStmt getStmt() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isUpdate() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ESIWriterDescriptor getErrorWriterDescriptor() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
