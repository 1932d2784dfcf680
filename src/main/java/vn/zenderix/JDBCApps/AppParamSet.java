/*
 * Holds the ordered params of a block together with a map from source name to parser. It is built
 * by merging inherited sets with the block's own "param" elements. checkPhase1 runs every param's
 * database-free checks and checkPhase2 runs its database checks; each throws on the first failure.
 * The two flags read from the element are only stored and exposed here.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValueParse;

public class AppParamSet {
    private final List<AppParam> paramList;
    private final Map<String, ESIValueParse> parserMap;
    private final boolean checkOneFail;
    private final boolean checkStmtOneFail;

    /**
     * Shared instance returned for any block without params; both its flags are false, whatever
     * the element says.
     */
    public static final AppParamSet EMPTY_PARAM_SET = new AppParamSet(Collections.emptyList(), Collections.emptyMap(), false, false);

    private AppParamSet(List<AppParam> paramList, Map<String, ESIValueParse> parserMap, boolean checkOneFail, boolean checkStmtOneFail) {
        super();
        this.paramList = paramList;
        this.parserMap = parserMap;
        this.checkOneFail = checkOneFail;
        this.checkStmtOneFail = checkStmtOneFail;
    }

    /**
     * Create new param list based on the XML element, starting with the params
     * of the initial definitions.
     */
    public static AppParamSet newInstance(Element elm, ESIStmtDict dict, AppParamSet... initDefines) throws ESIException {
        List<AppParam> paramList = new LinkedList<AppParam>();
        Map<String, ESIValueParse> parserMap = new HashMap<String, ESIValueParse>(32);
        // Inherited params come first, in the order the sets are passed in initDefines.
        for (AppParamSet initSet : initDefines) {
            parserMap.putAll(initSet.parserMap);
            paramList.addAll(initSet.paramList);
        }
        for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("param")) {
                AppParam p;
                try {
                    // Source names of these params are read without lowercasing.
                    p = AppParam.newInstance((Element) child, dict, false);
                } catch (ESIException e) {
                    throw new ESIException("Param " + child.toString() + " load error: " + e.getMessage());
                }
                // The map is keyed by source name, so a later param with the same source name
                // replaces the earlier parser while both params stay in paramList.
                parserMap.put(p.getSourceName(), p);
                paramList.add(p);
            }
        }

        boolean checkOneFail;
        // checkOneFail is off unless the attribute is "yes" or "true" in any letter case;
        // checkStmtOneFail below is on unless its attribute is "no" or "false".
        if (elm.hasAttribute("checkOneFail") && (elm.getAttribute("checkOneFail").equalsIgnoreCase("yes") || elm.getAttribute("checkOneFail").equalsIgnoreCase("true"))) {
            checkOneFail = true;
        } else {
            checkOneFail = false;
        }

        boolean checkStmtOneFail;
        if (elm.hasAttribute("checkStmtOneFail") && (elm.getAttribute("checkStmtOneFail").equalsIgnoreCase("no") || elm.getAttribute("checkStmtOneFail").equalsIgnoreCase("false"))) {
            checkStmtOneFail = false;
        } else {
            checkStmtOneFail = true;
        }

        if (paramList.isEmpty())
            return EMPTY_PARAM_SET;
        else
            return new AppParamSet(Collections.unmodifiableList(paramList), Collections.unmodifiableMap(parserMap), checkOneFail, checkStmtOneFail);
    }


    /**
     * Check phase 1, no statements
     * If check fails, an {@link AppParamException} is thrown
     */
    public void checkPhase1(ESIVSet params, List<ESIVSet> dbgInfoList) throws AppParamException {
        // Params are checked in list order, and the first failure message is thrown with that
        // param's name.
        for (AppParam p : paramList) {
            String s = p.check(params, dbgInfoList);
            if (s != null) {
                throw new AppParamException(p.getName(), s);
            }
        }
    }

    /**
     * Execute phase 2, with statements
     * If check fails, an {@link AppParamException} is thrown
     */
    public void checkPhase2(Connection jdbc, ESIVSet params, List<ESIVSet> dbgInfoList) throws AppParamException {
        for (AppParam p : paramList) {
            String s = p.checkWithJDBC(jdbc, params, dbgInfoList);
            if (s != null) {
                throw new AppParamException(p.getName(), s);
            }
        }
    }

    public List<AppParam> getParamList() {
        return paramList;
    }

    public Map<String, ESIValueParse> getParsers() {
        return parserMap;
    }

    public boolean isCheckOneFail() {
        return checkOneFail;
    }

    public boolean isCheckStmtOneFail() {
        return checkStmtOneFail;
    }

    /**
     * Looks up by source name, not by param name.
     */
    public boolean hasSource(String param) {
        return parserMap.containsKey(param);
    }

}
