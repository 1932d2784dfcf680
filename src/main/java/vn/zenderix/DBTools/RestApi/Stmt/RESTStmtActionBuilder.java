package vn.zenderix.DBTools.RestApi.Stmt;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTActionBuilder;
import vn.zenderix.DBTools.RestApi.RESTEntity;

/**
 * Builds a RESTStmtAction from an entity method element that names a statement (attribute "stmt").
 */
public class RESTStmtActionBuilder extends RESTActionBuilder {

    public RESTStmtActionBuilder(Element elm) throws ESIException {
        super(elm);
        throw new UnsupportedOperationException("TODO");
    }

    /** resolves the named statement */
    public void setStmtDict(ESIStmtDict dict) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public RESTAction build(RESTEntity ownerEntity) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void reset() {
    }
}
