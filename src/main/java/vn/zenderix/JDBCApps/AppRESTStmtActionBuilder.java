/*
 * Builds actions with the statement action builder and wraps each RESTStmtAction result in
 * AppRESTStmtAction; any other action type is returned as it is.
 */
package vn.zenderix.JDBCApps;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtAction;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtActionBuilder;

public class AppRESTStmtActionBuilder extends RESTStmtActionBuilder {
    public AppRESTStmtActionBuilder(Element elm) throws ESIException {
        super(elm);
    }

    @Override
    public RESTAction build(RESTEntity ownerEntity) {
        RESTAction action = super.build(ownerEntity);
        if (action instanceof RESTStmtAction) {
            return new AppRESTStmtAction((RESTStmtAction) action);
        } else {
            return action;
        }
    }

}
