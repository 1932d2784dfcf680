package vn.zenderix.DBTools;

import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * The rule that runs a query statement of the ESIStmtDict on the value (&lt;check stmt="id"/&gt;): the
 * value is bound under the param's name, and under the statement's only param name if it has one.
 * It holds when the query gives a row whose first column is true (true, non-zero, "true"/"1"/...).
 */
@ESIRuleCondition("stmt")
public class ESIRuleStmt extends ESIRule {
    private final String stmtID;
    private ESIStmt stmt;

    public ESIRuleStmt(Element elm) throws ESIException {
        stmtID = elm.getAttribute("stmt");
        if (stmtID.isEmpty())
            throw new ESIException("check stmt needs a statement id");
    }

    @Override
    public boolean isDBRequired() {
        return true;
    }

    @Override
    public void initStmtDict(ESIStmtDict dict) throws ESIException {
        stmt = dict == null ? null : dict.getStmt(stmtID);
        if (stmt == null)
            throw new ESIException(stmtID, "check stmt: unknown statement " + stmtID);
        if (!stmt.isQuery())
            throw new ESIException(stmtID, "check stmt: statement " + stmtID + " is not a query");
    }

    @Override
    public boolean checkValue(ESIValue value, ESIVSet dbgInfo) throws ESIException {
        throw new ESIException("rule stmt needs a database connection");
    }

    @Override
    public boolean checkValue(Connection conn, String paramName, ESIValue value, ESIVSet dbgInfo) throws ESIException {
        if (stmt == null)
            throw new ESIException(stmtID, "check stmt: statement dictionary not set");
        ESIVSet params = new ESIVSet();
        params.putValue(paramName, value);
        String[] names = stmt.getParamNames();
        if (names.length == 1)
            params.putValue(names[0], value);
        try (ESIStmtQueryExecutor q = ESIStmtExecutorFactory.createQueryExecutor(stmt, conn)) {
            ESIVSet row = q.doQueryFetchOne(params, dbgInfo);
            return row != null && row.get(1) != null && row.get(1).isTrue();
        }
    }
}
