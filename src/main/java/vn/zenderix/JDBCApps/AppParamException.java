/*
 * Checked exception for a failed parameter check or rule evaluation, built on ESIException and
 * optionally tagged with the param name.
 */
package vn.zenderix.JDBCApps;

import vn.zenderix.DBTools.ESIException;

public class AppParamException extends ESIException {
    private static final long serialVersionUID = 4670743970557067862L;

    public AppParamException(String name, String message) {
        super(name, message);
    }

    public AppParamException(String message) {
        super(message);
    }

    public AppParamException(String name, ESIException e) {
        super(name, e);
    }

}
