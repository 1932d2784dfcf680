/*
 * Evaluates an ordered list of permission entries as a first-match decision. An allow entry that
 * passes grants access at once, and a deny entry that fails refuses access at once. When no entry
 * decides, access is granted.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;

public class AppPermissionBlock {
    private final AppPermissionEntry[] perms;

    AppPermissionBlock(List<AppPermissionEntry> checkPermList) {
        perms = checkPermList.toArray(new AppPermissionEntry[checkPermList.size()]);
    }

    public boolean checkPermission(Connection jdbc, ESIVSet runVar, List<ESIVSet> dbgList) throws ESIException {
        int ri = 0;
        ESIVSet dbgInfo = null;
        try {
            // Each step's debug info is added when the next step starts, or in the finally block
            // for the last step, so it is recorded even when a check throws; steps are numbered
            // from 1.
            for (AppPermissionEntry e : perms) {
                ri++;
                if (dbgList != null) {
                    if (dbgInfo != null)
                        dbgList.add(dbgInfo);
                    dbgInfo = new ESIVSet();
                    dbgInfo.putValue("permissionCheckStep", ri);
                    if (e.isDenyRule())
                        dbgInfo.putValue("permissionType", "deny");
                    else
                        dbgInfo.putValue("permissionType", "allow");
                }
                boolean checkResult = e.checkPermission(jdbc, runVar);
                if (dbgInfo != null)
                    dbgInfo.putValue("checkResult", checkResult);
                if (checkResult) {
                    if (!e.isDenyRule())
                        return true;
                } else {
                    if (e.isDenyRule())
                        return false;
                }
            }
            return true;
        } finally {
            if (dbgInfo != null) {
                dbgList.add(dbgInfo);
            }
        }
    }
}
