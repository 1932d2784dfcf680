package vn.zenderix.JDBCApps.extensions;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class EnvRead implements AppCustomMethod {
    private final List<vn.zenderix.DBTools.ESIValue> envList;
    private final String[] toNames;

    public EnvRead(String[] toNames, Function<String,String> configuredKeys) {
        this.toNames = toNames;
        String names = configuredKeys.apply("env-names");
        if (names == null) throw new IllegalArgumentException("env-names is required");
        envList = Arrays.stream(names.split("\\s*,\\s*"))
                .map(n -> System.getenv(n))
                .map( v -> {
                    try {
                        return v ==  null ? vn.zenderix.DBTools.ESIValue.buildNULLValue("string") :
                                vn.zenderix.DBTools.ESIValue.buildValue("string",v);
                    } catch (ESIException e) {
                        throw new AssertionError(e);
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public vn.zenderix.DBTools.ESIValue exec(Connection databaseConnection, vn.zenderix.DBTools.ESIVSet stateData, Set<String> flags,
                                        BiConsumer<String, vn.zenderix.DBTools.ESIValue> emitFrom2ndReturn, List<vn.zenderix.DBTools.ESIVSet> dbgList)
            throws AppCustomException, ESIException {
        for (int i = 1; i < toNames.length && i < envList.size(); i++) emitFrom2ndReturn.accept(toNames[i],envList.get(i));
        if (envList.isEmpty()) return vn.zenderix.DBTools.ESIValue.buildNULLValue("string");
        return envList.get(0);
    }
}
