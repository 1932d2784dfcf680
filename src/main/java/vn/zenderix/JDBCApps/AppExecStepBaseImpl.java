/*
 * Holds the flag and condition settings shared by execution steps and decides whether a step runs.
 * conditionCheck applies ifFlag and notFlag first, then the optional rule on one run variable,
 * writing each decision to a debug set when one is given. It also offers returnAsAre, used by
 * subclasses to test the configured result type, and buildByTemplate, which fills {name}
 * placeholders from state values.
 */
package vn.zenderix.JDBCApps;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/** 
 * Base for execution steps, holding the flag and condition checks
 */
@SuppressWarnings("javadoc")
public abstract class AppExecStepBaseImpl implements AppExecStepBase {
    /**
     * Matches a brace pair around one or more word characters or hyphens, such as {user-id};
     * braces holding spaces or other characters stay as literal text.
     */
    private static final Pattern PAT_STR_VAR = Pattern
            .compile("\\{[\\w_\\-]+\\}");
    
    protected final ExecutionType execType;

    //Configuration Conditions for Executions
    protected final String conditionVar;
    /**
     * Rule tested against the value of conditionVar; when null or not applicable there is no
     * condition.
     */
    protected final ESIRule condition;
    /**
     * Decides which results a step keeps, tested through returnAsAre.
     */
    protected final ExecutionResultType returnAs;
    /**
     * Flag that must be set for the step to run; null means no requirement.
     */
    protected final String ifFlag;
    /**
     * Flag that must be absent for the step to run; null means no requirement.
     */
    protected final String notFlag;
    
    
    
    
    /**
     * True when returnAs equals any listed type; with no types given it is false.
     */
    protected static final boolean returnAsAre(ExecutionResultType returnAs, ExecutionResultType ... set) {
        for(ExecutionResultType c: set) {
            if(returnAs.equals(c)) return true;
        }
        return false;
    }
    
    
    
    AppExecStepBaseImpl(ExecutionType execType, 
            String conditionVar, ESIRule condition, ExecutionResultType returnAs, 
            String ifFlag, String notFlag) {
        this.execType = execType;
        
        this.conditionVar = conditionVar;
        this.condition = condition;
        this.returnAs = returnAs;
        this.ifFlag = ifFlag;
        this.notFlag = notFlag;
    }

    @Override
    public String toString() {
        // Ends with ": " so subclasses can append their own detail.
        return execType + "[" + returnAs +"]: ";
    }
    
    /**
     * @return the ifFlag
     */
    @Override
    public final String getIfFlag() {
        return ifFlag;
    }

    /**
     * @return the notFlag
     */
    @Override
    public final String getNotFlag() {
        return notFlag;
    }

    /**
     * Check flags and condition for skip this step (return false), or run it
     * (return true)
     * 
     * @return true is for running this step
     */
    @Override
    public final boolean conditionCheck(ESIVSet runVar, Set<String> flags,  ESIVSet dbgInfo) 
            throws ESIException {
        // Both flag checks run even when the first fails, so the debug set records each flag's
        // outcome. Example: ifFlag "a", notFlag "b" and flags {a, b} record passed-flag a,
        // prevented-not-flag b and prevented-by-flags, and return false.
        boolean flagPass = true;
        if (ifFlag != null) {
            boolean flag = flags.contains(ifFlag);
            flagPass &= flag;
            if(dbgInfo != null) {
                if(flag) 
                    dbgInfo.putValue("passed-flag", ifFlag);
                else 
                    dbgInfo.putValue("prevented-flag", ifFlag);
            }
        }
        if (notFlag != null) {
            boolean flag = flags.contains(notFlag);
            flagPass &= !flag;
            if(dbgInfo != null) {
                if( ! flag) 
                    dbgInfo.putValue("passed-not-flag", notFlag);
                else 
                    dbgInfo.putValue("prevented-not-flag", notFlag);
            }      
        }
        if (!flagPass) {
            if(dbgInfo != null) {
                dbgInfo.putValue("prevented-by-flags", true);
            }
            return false;
        }

        // The condition is skipped when absent or not applicable, and is evaluated only after the
        // flags have passed.
        if (condition != null && condition.isApplicable()) {
            ESIValue val = null;
            // A missing run variable is handed to the rule as null, leaving the rule to decide how
            // to treat it.
            if (runVar.contains(conditionVar))
                val = runVar.get(conditionVar);
            if (!condition.checkValue(val, dbgInfo)) {
                if(dbgInfo != null) {
                    dbgInfo.putValue("prevented-by-condition", true);
                }
                return false;
            }

            if(dbgInfo != null) {
                dbgInfo.putValue("passed-by-condition", true);
            }
        }

        return true;
    }

    
    @Override
    public Enum<ExecutionType> getType() {
        return execType;
    }

    /*--------------------------------------------
     * Utilities for building command, sql
     *--------------------------------------------*/
    /**
     * Replaces {name} placeholders in the template with values from stateData;
     * placeholders without a value are dropped.
     * 
     * @param tmpl
     * @param stateData
     * @return the filled-in text
     */
    public static String buildByTemplate(String tmpl, ESIVSet stateData) {
        // Walks the matches in order, copying the text between them and replacing each
        // placeholder. Example: "id={id} and {x}" with only id=5 in stateData gives "id=5 and ".
        Matcher m = PAT_STR_VAR.matcher(tmpl);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int start = 0, end = 0;
        while (m.find()) {
            start = m.start();
            end = m.end();
            if (pos < start)
                sb.append(tmpl.substring(pos, start));
            // Strips the braces to get the key.
            String k = tmpl.substring(start + 1, end - 1);
            if (stateData.contains(k)) {
                sb.append(stateData.get(k).toString());
            }
            pos = end;
        }
        // Copies the text after the last placeholder, or the whole template when nothing matched.
        if (pos < tmpl.length())
            sb.append(tmpl.substring(pos, tmpl.length()));

        return sb.toString();
    }

}
