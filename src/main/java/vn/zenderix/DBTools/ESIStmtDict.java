package vn.zenderix.DBTools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The statements of an application definition, by id.
 */
public class ESIStmtDict {
    private final Map<String, ESIStmt> stmts = new LinkedHashMap<>();

    public void addStmt(ESIStmt stmt) throws ESIException {
        if (stmts.putIfAbsent(stmt.getStmtID(), stmt) != null)
            throw new ESIException(stmt.getStmtID(), "statement id is duplicated");
    }

    /** @return the statement, null when unknown */
    public ESIStmt getStmt(String id) {
        return stmts.get(id);
    }

    public Map<String, ESIStmt> getStmtMap() {
        return stmts;
    }
}
