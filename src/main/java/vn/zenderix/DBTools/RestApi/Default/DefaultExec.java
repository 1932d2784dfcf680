package vn.zenderix.DBTools.RestApi.Default;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTInstance;

/**
 * Helpers shared by the RESTExec implementations.
 */
public class DefaultExec {

    /** @return the items joined by sep, null when there is none */
    public static String stringJoin(Collection<String> items, String sep) {
        throw new UnsupportedOperationException("TODO");
    }

    /** puts the request variables into the state data: request-content-type, rest-action-name, rest-query-string */
    public static void setupVariables(ESIVSet stateData, RESTInstance instance, RESTEntity entity, RESTAction action,
                                      HttpServletRequest request) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** puts the authentication variables into the state data */
    public static void setupAuthVariables(ESIVSet stateData, String authScheme, String username, String... userRoles) {
        throw new UnsupportedOperationException("TODO");
    }
}
