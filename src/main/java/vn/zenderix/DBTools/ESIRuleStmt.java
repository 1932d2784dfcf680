package vn.zenderix.DBTools;

import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * The rule that runs a statement of the ESIStmtDict on the value: it holds when the query gives a row.
 */
@ESIRuleCondition("stmt")
public class ESIRuleStmt extends ESIRule {

    public ESIRuleStmt(Element elm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isDBRequired() {
        return true;
    }

    @Override
    public void initStmtDict(ESIStmtDict dict) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean checkValue(ESIValue value, ESIVSet dbgInfo) throws ESIException {
        throw new ESIException("rule stmt needs a database connection");
    }

    @Override
    public boolean checkValue(Connection conn, String paramName, ESIValue value, ESIVSet dbgInfo) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
