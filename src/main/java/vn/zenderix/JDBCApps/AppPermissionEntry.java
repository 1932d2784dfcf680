/*
 * Wraps one rule, applied to a named run variable, as either an allow or a deny permission entry.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;

public class AppPermissionEntry {
    private final ESIRule check;
    private final String paramName;
    private final boolean denyrule;

    public AppPermissionEntry(ESIRule check, String paramName, boolean denyrule) {
        this.check = check;
        this.paramName = paramName;
        this.denyrule = denyrule;
    }

    public boolean isDenyRule() {
        return denyrule;
    }

    /**
     * XOR with denyrule inverts a deny entry, so a matching deny rule returns false. A rule that
     * is not applicable returns denyrule, so in AppPermissionBlock it neither grants access as an
     * allow entry nor refuses it as a deny entry.
     */
    public boolean checkPermission(Connection jdbc, ESIVSet runVar) throws ESIException {
        if (check.isApplicable()) {
            if (check.isDBRequired())
                return denyrule ^ check.checkValue(jdbc, paramName, runVar.get(paramName), null);
            else
                return denyrule ^ check.checkValue(runVar.get(paramName));
        } else {
            return denyrule;
        }
    }
}
