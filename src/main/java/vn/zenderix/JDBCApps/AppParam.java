/*
 * Describes one request parameter read from a "param" XML element: its type, array flag and
 * parsing options, the name it is stored under and the source name it is read from. It also holds
 * an ordered list of check rules with one failure message for each. newInstance builds it and
 * prepares the database-backed rules with the statement dictionary. check runs the rules that need
 * no database and checkWithJDBC runs the others; each returns the first failure message, or null
 * when no rule fails.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

public class AppParam extends ESIValueParse  {
    private final String name; // Param name
    /**
     * Equals name when the element gives no source-name or an empty one.
     */
    private final String sourceName; // Name in the source
    private final String description;
    /**
     * checkRules and checkErrorMsg are parallel lists: the message for a rule sits at the same
     * index, and the check methods rely on that.
     */
    private final List<ESIRule> checkRules;
    private final List<String> checkErrorMsg; // Fail message

    AppParam(String type, boolean isArray, String name, String srcName, String description
            , List<ESIRule> checkRules, List<String> checkErrorMsg) {
        super(type, isArray);
        this.name = name;
        if (srcName != null && !srcName.isEmpty())
            this.sourceName = srcName;
        else
            this.sourceName = name;
        this.description = description;
        this.checkRules = checkRules;
        this.checkErrorMsg = checkErrorMsg;
    }

    public static AppParam newInstance(Element elm, ESIStmtDict dict, boolean sourceIsCaseInsensitive) throws ESIException {
        String type = "string";
        boolean isArray = false;
        if (elm.hasAttribute("type")) {
            // ESIBaseType splits the attribute into the base type and whether it names an array;
            // without the attribute the param is a scalar string.
            type = ESIBaseType.getType(elm.getAttribute("type"));
            isArray = ESIBaseType.isArray(elm.getAttribute("type"));
        }
        if (!elm.hasAttribute("name")
                || elm.getAttribute("name").isEmpty())
            throw new ESIException("param must contain name attribute");
        String name = elm.getAttribute("name");
        // DOM getAttribute returns an empty string for a missing attribute, which the constructor
        // treats as no source name. Only an explicit source-name is lowercased; the fallback to
        // name keeps its letter case.
        String srcName = elm.getAttribute("source-name");
        if (sourceIsCaseInsensitive && srcName != null) {
            srcName = srcName.toLowerCase();
        }
        String description = null;
        if (elm.hasAttribute("description") && !elm.getAttribute("description").isEmpty())
            description = elm.getAttribute("description");

        // Reading optional check element
        List<ESIRule> checkRules = new LinkedList<ESIRule>();
        List<String> checkErrorMsg = new LinkedList<String>();
        for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("check")) {
                // Each check child becomes one rule. A null from the builder aborts the load
                // rather than leaving the rule and message lists out of step.
                ESIRule rule = ESIRule.buildRuleFromXML((Element) child);
                if (rule == null) {
                    throw new ESIException(name, "can not create check rule " + child.toString());
                }
                checkRules.add(rule);
                if (((Element) child).hasAttribute("thenError")) {
                    checkErrorMsg.add(((Element) child).getAttribute("thenError"));
                } else {
                    // Without thenError, the message is built from the ESIRuleCondition annotation
                    // on the rule's class and from the param name.
                    checkErrorMsg.add("Failed on checking condition " + rule.getClass().getAnnotation(ESIRuleCondition.class).toString()
                            + " of param " + name);
                }
            }
        }

        // Init the statement rules
        for (ESIRule r : checkRules) {
            try {
                // Only rules that query the database receive the statement dictionary; their
                // errors are rethrown tagged with the param name.
                if (r != null && r.isDBRequired()) {
                    r.initStmtDict(dict);
                }
            } catch (ESIException e) {
                throw new ESIException(name, e.getMessage());
            }
        }

        // A plain ESIValueParse reads the element's parsing options, which are then copied onto
        // the new param, because the constructor takes only the type and the array flag.
        ESIValueParse dp = new ESIValueParse(elm);
        AppParam p = new AppParam(type, isArray, name, srcName, description, checkRules, checkErrorMsg);
        p.setEmptyIsNull(dp.isEmptyIsNull());
        p.setIgnoreEmpty(dp.isIgnoreEmpty());
        p.setToLower(dp.isToLower());
        p.setToUpper(dp.isToUpper());
        p.setTrimSpace(dp.isTrimSpace());
        p.setParseFormat(dp.getParseFormat());
        return p;
    }

    /**
     * Runs the check rules that need no database on the value of this param.
     *
     * @param params
     * @param dbgInfoList collects debug info, may be null
     * @return null if all check, otherwise the error message
     * @throws AppParamException if a rule can not be evaluated
     */
    public String check(ESIVSet params, List<ESIVSet> dbgInfoList) throws AppParamException {
        ESIValue v = null;
        // A missing param is checked as a null value, so the rules decide whether its absence is
        // an error.
        if (params.contains(name)) {
            v = params.get(name);
        }
        return check(v, dbgInfoList);
    }

    /**
     * Runs the check rules that need no database on the given value.
     *
     * @param data
     * @param dbgInfoList collects debug info, may be null
     * @return null if all check, otherwise the error message
     * @throws AppParamException if a rule can not be evaluated
     */
    public String check(ESIValue data, List<ESIVSet> dbgInfoList) throws AppParamException {
        // checkIndex advances for every rule, skipped or not, to stay aligned with checkErrorMsg;
        // e.g. with rules [database, plain], the plain rule uses message 1.
        int checkIndex = 0;
        if (checkRules != null) {
            for (ESIRule r : checkRules) {
                ESIVSet dbgInfo = null;
                if (dbgInfoList != null) {
                    dbgInfo = new ESIVSet();
                    dbgInfo.putValue("paramName", getName());
                    dbgInfo.putValue("checkStep", checkIndex);
                }
                try {
                    if (r.isApplicable() && !r.isDBRequired()) {
                        // A true result from a rule means the check failed, so its message is
                        // returned and later rules are not run.
                        boolean check = r.checkValue(data, dbgInfo);
                        if (dbgInfoList != null) {
                            // Debug info is kept only for rules that were actually evaluated.
                            dbgInfoList.add(dbgInfo);
                        }
                        if (check) {
                            return checkErrorMsg.get(checkIndex);
                        }
                    }
                } catch (ESIException e) {
                    throw new AppParamException(name, e.getMessage());
                }
                checkIndex++;
            }
        }
        return null;
    }

    /**
     * Runs the check rules that need the database on the value of this param.
     *
     * @param jdbc
     * @param params
     * @param dbgInfoList collects debug info, may be null
     * @return null if all check, otherwise the error message
     * @throws AppParamException if a rule can not be evaluated
     */
    public String checkWithJDBC(Connection jdbc, ESIVSet params, List<ESIVSet> dbgInfoList) throws AppParamException {
        ESIValue v = null;
        if (params.contains(name)) {
            v = params.get(name);
        }
        // Mirrors check(ESIValue, ...) but runs only the applicable rules that need the database,
        // passing the connection and the param name; the debug step is recorded as JDBCCheckStep.
        int checkIndex = 0;
        if (checkRules != null) {
            for (ESIRule r : checkRules) {
                ESIVSet dbgInfo = null;
                if (dbgInfoList != null) {
                    dbgInfo = new ESIVSet();
                    dbgInfo.putValue("paramName", getName());
                    dbgInfo.putValue("JDBCCheckStep", checkIndex);
                }
                try {
                    if (r.isApplicable() && r.isDBRequired()) {
                        boolean check = r.checkValue(jdbc, name, v, dbgInfo);
                        if (dbgInfoList != null) {
                            dbgInfoList.add(dbgInfo);
                        }
                        if (check) {
                            return checkErrorMsg.get(checkIndex);
                        }
                    }
                } catch (ESIException e) {
                    throw new AppParamException(name, e.getMessage());
                }
                checkIndex++;
            }
        }
        return null;
    }


    public String getName() {
        return name;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("param=");
        sb.append(name).append(" from \"").append(sourceName).append("\" as ").append(super.toString());
        return sb.toString();
    }

    /**
     * Uses the same two fields as equals. When sourceName equals name only name is hashed; e.g.
     * name "id" with source "user_id" gives 7*hash("user_id")+hash("id").
     */
    @Override
    public int hashCode() {
        if (sourceName.equals(name))
            return name.hashCode();
        else
            return sourceName.hashCode() * 7 + name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a subclass instance never equals an AppParam.
        if (o == null || getClass() != o.getClass()) return false;
        AppParam appParam = (AppParam) o;
        return name.equals(appParam.name) &&
                sourceName.equals(appParam.sourceName);
    }

}
