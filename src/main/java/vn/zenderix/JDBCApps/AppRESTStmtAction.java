/*
 * Forwards the name, the update flag and the error writer descriptor to the wrapped statement
 * action, and adds application-level handling only when an exec is created.
 */
package vn.zenderix.JDBCApps;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriterHelper;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtAction;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * RESTAction wrapping a RESTStmtAction. Its RESTExec is wrapped when the
 * application has a global permission or a pre-parsing block.
 */
public class AppRESTStmtAction implements RESTAction {
    private final RESTStmtAction action;

    AppRESTStmtAction(RESTStmtAction action) {
        super();
        this.action = action;
    }

    RESTStmtAction getAction() {
        return action;
    }

    public boolean isUpdate() {
        return action.isUpdate();
    }

    public ESIWriterDescriptor getErrorWriterDescriptor() {
        return action.getErrorWriterDescriptor();
    }

    public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
        RESTExec wrapExec = action.newRESTExec(instance, entity, helper);
        // The exec from the wrapped action is always built first. It is wrapped in
        // AppRESTStmtExec, with the instance's default descriptor, only for an AppMainInstance
        // that has a global permission block or a shared pre-parsing block. For any other
        // instance, or when both blocks are null, it is returned unchanged.
        if (instance instanceof AppMainInstance) {
            AppPermissionBlock globalPermission = ((AppMainInstance) instance).getGlobalPermission();
            AppBlockPreparse sharePreparsing = ((AppMainInstance) instance).getPreParsingBlock();
            if (globalPermission != null || sharePreparsing != null) {
                return new AppRESTStmtExec((AppMainInstance) instance, wrapExec, instance.getDefaultDescriptor());
            } else {
                return wrapExec;
            }
        } else {
            return wrapExec;
        }
    }

    public String getName() {
        return action.getName();
    }

}
