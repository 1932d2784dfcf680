/*
 * Turns step state into HTTP-level effects: an unauthorized response with a WWW-Authenticate
 * challenge, a fixed status code, response headers or session entries copied from state variables,
 * or a redirect. The constructor pairs each source value name with an output name. exec chooses
 * the branch from status and execType, writes into the caller's headers and sessions maps, and
 * returns an early-return result. onBlockFinish does nothing.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;

@SuppressWarnings("UnusedReturnValue")
public class AppExecStepHttp extends AppExecStepBaseImpl implements AppExecWoWritingStep {

    /**
     * Template for the redirect target, expanded against stateData by buildByTemplate when the
     * redirect runs.
     */
    private final String location;
    protected final String[] valueName;
    /**
     * Output names, one per valueName entry. Missing entries fall back to the source name:
     * valueName {"a","b"} with toName {"x"} gives {"x","b"}.
     */
    protected final String[] toNameMap;
    private final int status;

    public final static String HTTP_SESSION_INVALIDATE = "set-session-invalidate";

    protected final String wwwAuthenticateScheme;
    protected final String wwwAuthenticateRealm;
    /**
     * Extra auth-param strings placed after the realm in the challenge, separated by commas.
     */
    protected final String[] wwwAuthenticateParams;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // A status of zero or below is left out of the description.
        if (status > 0) {
            sb.append(", Http[").append(status).append("]");
        }
        if (location != null) {
            sb.append(", redirect location=").append(location);
        }
        if (wwwAuthenticateScheme != null) {
            sb.append(", scheme=").append(wwwAuthenticateScheme);
        }
        return sb.toString();
    }

    public AppExecStepHttp(ExecutionType execType,
                           String conditionVar, ESIRule condition,
                           ExecutionResultType returnAs,
                           String ifFlag, String notFlag, int status, String location,
                           String[] valueName, String[] toName,
                           String wwwAuthenticateScheme, String wwwAuthenticateRealm, String[] wwwAuthenticateParams) {

        super(execType,
                conditionVar, condition,
                returnAs,
                ifFlag, notFlag);

        this.location = location;
        this.status = status;

        this.valueName = valueName;
        // Both valueName and toName must be non-null. The length comes from valueName, so extra
        // toName entries are ignored.
        this.toNameMap = new String[valueName.length];
        for (int i = 0; i < valueName.length; i++) {
            if (toName.length > i)
                this.toNameMap[i] = toName[i];
            else
                this.toNameMap[i] = valueName[i];
        }

        this.wwwAuthenticateScheme = wwwAuthenticateScheme;
        this.wwwAuthenticateRealm = wwwAuthenticateRealm;
        this.wwwAuthenticateParams = wwwAuthenticateParams;
    }

    /**
     * Returns the output name for a position. It throws when the position lies beyond the map.
     */
    protected String keyMap(int pos) {
        if (toNameMap != null && toNameMap.length > pos)
            return toNameMap[pos];

        throw new IllegalArgumentException("toNameMap is null or not enough length");
    }

    @Override
    public AppExecEarlyReturn exec(int stepIndex,
                                   Connection jdbc,
                                   ESIVSet stateData,
                                   Set<String> flags,
                                   Map<String, ESIValue> headers,
                                   Map<String, ESIValue> sessions,
                                   List<ESIVSet> dbgList) throws AppExecException, ESIException {


        // Status 401 takes this branch whatever the execType, so such a step never reaches the
        // switch below.
        if (status == 401 || execType.equals(ExecutionType.EXEC_HTTP_UNAUTHORIZED)) {
            // A realm found in stateData wins. A missing or empty state realm falls back to the
            // configured realm.
            String realm = stateData.containsKey("realm")
                    ? stateData.get("realm").toString()
                    : "";

            if (realm == null || realm.isEmpty())
                realm = wwwAuthenticateRealm;

            // With scheme "Basic", realm "api" and no params, the header is `Basic realm="api"`.
            // With params {"charset=\"UTF-8\""} it is `Basic realm="api", charset="UTF-8"`. With
            // no realm, the unquoted `realm=authenticate` is used.
            if (wwwAuthenticateParams == null || wwwAuthenticateParams.length == 0) {

                if (!realm.isEmpty()) {
                    headers.put("WWW-Authenticate", ESIValue.buildValue("string", wwwAuthenticateScheme + " realm=\"" + realm + "\""));
                } else {
                    headers.put("WWW-Authenticate", ESIValue.buildValue("string", wwwAuthenticateScheme + " realm=authenticate"));
                }
            } else {

                if (!realm.isEmpty()) {
                    String[] params = new String[wwwAuthenticateParams.length + 1];

                    params[0] = "realm=\"" + realm + "\"";
                    System.arraycopy(wwwAuthenticateParams, 0, params, 1, wwwAuthenticateParams.length);

                    headers.put("WWW-Authenticate", ESIValue.buildValue("string",
                            wwwAuthenticateScheme + " " + String.join(", ", params)
                    ));
                } else {
                    headers.put("WWW-Authenticate", ESIValue.buildValue("string",
                            wwwAuthenticateScheme + " realm=authenticate, " + String.join(", ", wwwAuthenticateParams)));
                }
            }

            // Code 401 with no sub-returns tells the caller to answer unauthorized.
            return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 401, new AppExecReturn[0]);
        } else {

            switch (execType) {
                case EXEC_HTTP_STATUS:
                    // The assert is only checked when JVM assertions are enabled.
                    assert status > 0 : "status can not be zero";
                    return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, status, new AppExecReturn[0]);
                case EXEC_HTTP_HEADER:
                    for (int i = 0; i < valueName.length; i++) {
                        if (stateData.containsKey(valueName[i])) {

                            // When a header of that name already exists, the values merge into a
                            // new array typed by the existing value. Old values come first, and an
                            // existing array is flattened into it. Existing "a" plus new "b" gives
                            // ["a","b"].
                            if (headers.containsKey(keyMap(i))) {

                                // a new value (an array)
                                ESIValue value = headers.get(keyMap(i));
                                ESIValueArray array = new ESIValueArray(value.getType());

                                // the value already there (into the array)
                                if (value.isArray()) {
                                    for (int j = 0; j < value.arraySize(); j++)
                                        array.addArrayValue(value.getArrayItem(j));
                                } else {
                                    array.addArrayValue(value);
                                }

                                // the new value
                                array.addArrayValue(stateData.get(valueName[i]));
                                headers.put(keyMap(i), array);
                            } else {
                                headers.put(keyMap(i), stateData.get(valueName[i]));
                            }
                        }
                    }
                    break;
                case EXEC_HTTP_SESSION:
                    for (int i = 0; i < valueName.length; i++) {
                        if (stateData.containsKey(valueName[i])) {
                            // A session entry overwrites any earlier value under the same key.
                            // Names absent from stateData leave the session unchanged.
                            sessions.put(keyMap(i), stateData.get(valueName[i]));

                        }
                    }
                    break;
                case EXEC_HTTP_REDIRECT:
                    //redirect
                    String loc = buildByTemplate(this.location, stateData);

                    // 303 maps to SEE_OTHER and 302 to TEMPORARILY. Any other status, including 0,
                    // becomes PERMANENTLY.
                    if (status == 303) {
                        return AppExecEarlyReturn.buildRedirect(AppExecEarlyReturn.REDIRECT_MODE.SEE_OTHER, loc);
                    } else if (status == 302) {
                        return AppExecEarlyReturn.buildRedirect(AppExecEarlyReturn.REDIRECT_MODE.TEMPORARILY, loc);
                    } else {
                        return AppExecEarlyReturn.buildRedirect(AppExecEarlyReturn.REDIRECT_MODE.PERMANENTLY, loc);
                    }
                default:
                    throw new UnsupportedOperationException(execType.name());
            }

            // The header and session cases end here with code 0 and no sub-returns.
            return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 0, new AppExecReturn[0]);
        }

    }

    @Override
    public void onBlockFinish(AppExecEarlyReturn result,
                              boolean hasException,
                              ESIVSet stateData,
                              Set<String> flags,
                              List<ESIVSet> dbgList) throws ESIException {

    }

}
