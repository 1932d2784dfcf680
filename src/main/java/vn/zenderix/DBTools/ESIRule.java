package vn.zenderix.DBTools;

import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * A condition on a value, built from a check element. checkValue gives true when the condition holds.
 * Each concrete rule carries @ESIRuleCondition.
 */
public abstract class ESIRule {

    /** @return the rule of a check element, null when it names no known condition */
    public static ESIRule buildRuleFromXML(Element elm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isDBRequired() {
        return false;
    }

    public boolean isApplicable() {
        return true;
    }

    public void initStmtDict(ESIStmtDict dict) throws ESIException {
    }

    public abstract boolean checkValue(ESIValue value, ESIVSet dbgInfo) throws ESIException;

    public boolean checkValue(ESIValue value) throws ESIException {
        return checkValue(value, null);
    }

    public boolean checkValue(Connection conn, String paramName, ESIValue value, ESIVSet dbgInfo) throws ESIException {
        return checkValue(value, dbgInfo);
    }
}
