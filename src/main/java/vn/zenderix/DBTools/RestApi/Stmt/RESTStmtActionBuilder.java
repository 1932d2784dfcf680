/*
 * Reads the statement id from a method element at construction and rejects an empty one. The id is
 * then resolved against a statement dictionary. build only works after a successful setStmtDict,
 * and each build returns a new RESTStmtAction over the same statement, with the update flag
 * inherited from the base builder.
 */
package vn.zenderix.DBTools.RestApi.Stmt;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTActionBuilder;
import vn.zenderix.DBTools.RestApi.RESTEntity;

/**
 * Builds a RESTStmtAction from an entity method element that names a statement (attribute "stmt").
 */
public class RESTStmtActionBuilder extends RESTActionBuilder {
    private final String stmtId;
    private ESIStmt stmt;

    public RESTStmtActionBuilder(Element elm) throws ESIException {
        super(elm);
        stmtId = elm.getAttribute("stmt");
        // DOM getAttribute returns an empty string rather than null for an absent attribute, so
        // isEmpty catches both missing and blank values.
        if (stmtId.isEmpty())
            throw new ESIException(elm.getNodeName(), "The attribute stmt is required");
    }

    /** resolves the named statement */
    public void setStmtDict(ESIStmtDict dict) throws ESIException {
        stmt = dict.getStmt(stmtId);
        // A failed lookup leaves stmt null, so a later build still throws instead of using an
        // earlier statement.
        if (stmt == null)
            throw new ESIException(stmtId, "No statement with id \"" + stmtId + "\"");
    }

    @Override
    public RESTAction build(RESTEntity ownerEntity) {
        if (stmt == null)
            throw new IllegalStateException("setStmtDict must be called before build");
        return new RESTStmtAction(stmt, update);
    }

    /**
     * The builder keeps no per-build state, so there is nothing to reset.
     */
    @Override
    public void reset() {
    }
}
