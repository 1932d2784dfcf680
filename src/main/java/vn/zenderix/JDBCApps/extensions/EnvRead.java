/*
 * Reads a fixed list of environment variables once, when the method is built, and hands them out
 * on each exec: the first as the return value and the others under the result names.
 */
package vn.zenderix.JDBCApps.extensions;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class EnvRead implements AppCustomMethod {
    private final List<ESIValue> envList;
    private final String[] toNames;

    /**
     * env-names is a comma-separated list with whitespace around commas dropped, so "HOME , PATH"
     * reads HOME and PATH. Variables that are not set become NULL string values, and later changes
     * to the environment are not seen.
     */
    public EnvRead(String[] toNames, Function<String,String> configuredKeys) {
        this.toNames = toNames;
        String names = configuredKeys.apply("env-names");
        if (names == null) throw new IllegalArgumentException("env-names is required");
        envList = Arrays.stream(names.split("\\s*,\\s*"))
                .map(n -> System.getenv(n))
                .map( v -> {
                    try {
                        return v ==  null ? ESIValue.buildNULLValue("string") :
                                ESIValue.buildValue("string",v);
                    } catch (ESIException e) {
                        // buildValue declares ESIException, which a stream lambda cannot throw, so
                        // it is rethrown unchecked.
                        throw new AssertionError(e);
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
                                        BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
            throws AppCustomException, ESIException {
        // Starts at index 1 because the first value is the return value; names or variables beyond
        // the shorter list are ignored. For example, toNames {r,a} with env-names X,Y,Z emits Y
        // under a and returns X.
        for (int i = 1; i < toNames.length && i < envList.size(); i++) emitFrom2ndReturn.accept(toNames[i],envList.get(i));
        if (envList.isEmpty()) return ESIValue.buildNULLValue("string");
        return envList.get(0);
    }
}
