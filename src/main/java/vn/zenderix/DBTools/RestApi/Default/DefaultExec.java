package vn.zenderix.DBTools.RestApi.Default;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * Helpers shared by the RESTExec implementations.
 */
public class DefaultExec {
    /** @return the items joined by sep, null when there is none */
    public static String stringJoin(Collection<String> items, String sep) {
        // An empty or null collection gives null, not "".
        return items == null || items.isEmpty() ? null : String.join(sep, items);
    }

    /** puts the request variables into the state data: request-content-type, rest-action-name, rest-query-string */
    public static void setupVariables(ESIVSet stateData, RESTInstance instance, RESTEntity entity, RESTAction action,
                                      HttpServletRequest request) throws ESIException {
        String ct = request.getContentType();
        String qs = request.getQueryString();
        // A missing content type or query string is stored as "", so both variables always exist;
        // the action name is set only when known.
        stateData.putValue("request-content-type", ct == null ? "" : ct);
        if (action != null && action.getName() != null)
            stateData.putValue("rest-action-name", action.getName());
        stateData.putValue("rest-query-string", qs == null ? "" : qs);
    }

    /**
     * puts the authentication variables into the state data: auth-scheme and auth-user (each set only when
     * known), auth-roles (string[] of the user's roles among the action's or instance's roles, set only when any)
     */
    public static void setupAuthVariables(ESIVSet stateData, String authScheme, String username, String... userRoles) {
        if (authScheme != null)
            stateData.putValue("auth-scheme", authScheme);
        if (username != null)
            stateData.putValue("auth-user", username);
        // With no roles, auth-roles is left unset rather than set to an empty array.
        if (userRoles != null && userRoles.length > 0) {
            ESIValueArray roles = new ESIValueArray("string");
            try {
                for (String r : userRoles)
                    roles.addArrayValue(r);
            } catch (ESIException e) {
                throw new IllegalStateException(e); // a string never fails to parse
            }
            stateData.putValue("auth-roles", roles);
        }
    }

    /** @return the Content-Type of a writer's output, with its charset for JSON, XML and CSV */
    public static String contentType(ESIWriterDescriptor desc) {
        String t = desc.getDescriptorType();
        boolean text = "JSON".equals(t) || "XML".equals(t) || "CSV".equals(t);
        // With both text type and encoding set, JSON with UTF-8 gives "application/json;
        // charset=UTF-8"; otherwise the content type is unchanged.
        return text && desc.getEncoding() != null ? desc.getContentType() + "; charset=" + desc.getEncoding().name() : desc.getContentType();
    }
}
