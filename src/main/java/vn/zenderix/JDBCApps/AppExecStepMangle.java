/*
 * Rewrites variables in the step's state set in place. It can remove names (unset), assign
 * constant values (set), copy values under new names (clone), or parse each value's text into a
 * target type (cast), either one-to-one or collected into a single array. The constructor checks
 * the attribute combination for each operation and, for cast only, builds the parser once. The
 * class serves as both a non-writing and a writing step: execWrite just calls exec without headers
 * or sessions and ignores the writer, limit and offset.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Writers.ESIWriter;

@SuppressWarnings("UnusedReturnValue")
public class AppExecStepMangle extends AppExecStepBaseImpl implements AppExecWoWritingStep, AppExecWritingStep {

    protected final String[] valueName;
    protected final String[] toName;
    /**
     * Constant values for set, paired by index with valueName.
     */
    protected final ESIValue[] inVals;
    /**
     * Base type name from ESIBaseType.getType. castToArray separately records whether the
     * requested type was an array type.
     */
    private final String asType;
    private final String parseFormat;
    private final boolean castToArray;

    /**
     * Null for every operation except cast; with no parser, castTo returns NULL values.
     */
    private final ESIValueParse parse;

    AppExecStepMangle(ExecutionType execType,
                      String conditionVar, ESIRule condition,
                      ExecutionResultType returnAs,
                      String ifFlag, String notFlag,
                      String[] valueName, String[] toName,
                      ESIValue[] inVals, String asType, String parseFormat) throws ESIException {

        super(execType,
                conditionVar, condition,
                returnAs,
                ifFlag, notFlag);

        this.valueName = valueName;
        this.toName = toName;
        this.inVals = inVals;

        this.asType = ESIBaseType.getType(asType);
        this.castToArray = ESIBaseType.isArray(asType);
        this.parseFormat = parseFormat;

        ESIValueParse parser = null;

        // Failures here stop construction, so exec can rely on these array lengths.
        switch (execType) {
            case EXEC_UNSET:
                if (valueName == null)
                    throw new ESIException("the 'unset' node must define 'valueName' to remove!");
                break;
            case EXEC_SET:
                if (valueName == null || inVals == null)
                    throw new ESIException("the 'set' node must define 'valueName' attribute and child 'value' elements!");
                // For example, set with names {"a","b"} and only one value element fails here.
                if (valueName.length != inVals.length)
                    throw new ESIException("the 'set' node must define same length of 'valueName' and 'value' elements!");
                break;
            case EXEC_CLONE:
            case EXEC_CAST:
                if (valueName == null || toName == null)
                    throw new ESIException("the 'clone'/'cast' node must define 'valueName' and 'toName'!");

                if (execType == ExecutionType.EXEC_CAST) {

                    if (this.asType == null)
                        throw new ESIException("the 'cast' node must define an valid 'asType' or 'as-type', not \"" + asType + "\"!");

                    if (castToArray && ESIBaseType.isLOB(asType))
                        throw new ESIException("the 'cast' node cannot cast to LOB array type!");

                    // An array cast collects every source into one array and so needs one toName.
                    // With the equal-length check below, it therefore also accepts only one
                    // valueName.
                    if (castToArray && toName.length != 1)
                        throw new ESIException("the 'cast' node must define only one 'toName' for array result!");

                    if (valueName.length != toName.length)
                        throw new ESIException("the 'cast' require same items count of 'valueName' and 'toName'!");

                    // The parser is built from the asType argument as given, not from the
                    // normalized this.asType.
                    parser = new ESIValueParse(asType);
                    if (parseFormat != null)
                        parser.setParseFormat(parseFormat);

                } else if (valueName.length != toName.length)
                    throw new ESIException("the 'clone' require same items count of 'valueName' and 'toName'!");

                break;
            default:
                throw new IllegalArgumentException(execType.name());
        }

        this.parse = parser;
    }

    @Override
    public String toString() {
        return super.toString() + " to " + Arrays.toString(valueName) + " as " + Arrays.toString(toName) +
                (execType.equals(ExecutionType.EXEC_CAST) ? " with " + Arrays.toString(inVals) + " as " + this.asType + " format " + this.parseFormat : "");
    }

    @Override
    public AppExecReturn execWrite(int stepIndex,
                                   Connection jdbc,
                                   ESIVSet stateData,
                                   Set<String> flags,
                                   boolean rootWrite, ESIWriter rsWriter, int limit, int offset, List<ESIVSet> dbgList) throws AppExecException, ESIException {

        // Passing null headers and sessions works because exec does not use them.
        return exec(stepIndex, jdbc, stateData, flags, null, null, dbgList);
    }

    @Override
    public void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags) throws ESIException {

    }

    @Override
    public AppExecEarlyReturn exec(int stepIndex,
                                   Connection jdbc,
                                   ESIVSet stateData,
                                   Set<String> flags,
                                   Map<String, ESIValue> headers,
                                   Map<String, ESIValue> sessions,
                                   List<ESIVSet> dbgList) throws ESIException {

        ESIVSet dbgInfo = null;
        if (dbgList != null) {
            // Sized for one entry per value name plus the two label entries.
            dbgInfo = new ESIVSet(valueName.length + 2);
            dbgInfo.putValue("stepAction", "mangle");
            dbgList.add(dbgInfo);
        }
        switch (execType) {
            case EXEC_UNSET:
                if (dbgInfo != null)
                    dbgInfo.putValue("unsetValueName", Arrays.toString(valueName));
                for (String n : valueName) {
                    // Names not present are skipped. A removed value is freed, so nothing else
                    // should keep using it.
                    if (stateData.contains(n)) {
                        ESIValue old = stateData.removeValue(n);
                        if (dbgInfo != null && old != null)
                            dbgInfo.putValue(n, old);
                        if (old != null)
                            old.free();
                    }
                }
                break;
            case EXEC_SET: {
                if (dbgInfo != null)
                    dbgInfo.putValue("setValueName", Arrays.toString(valueName));
                int i = 0;
                for (String n : valueName) {
                    if (dbgInfo != null)
                        dbgInfo.putValue(n, inVals[i]);
                    // i advances with each name, relying on the constructor's equal-length check
                    // between valueName and inVals.
                    stateData.putValue(n, inVals[i++]);
                }
                break;
            }
            case EXEC_CLONE:
                if (dbgInfo != null)
                    dbgInfo.putValue("cloneValueName", Arrays.toString(valueName));
                for (int i = 0; i < valueName.length; i++) {
                    // A missing or null source leaves the target untouched. Otherwise the target
                    // name is overwritten.
                    if (stateData.contains(valueName[i])) {
                        ESIValue v = stateData.get(valueName[i]);
                        if (v != null)
                            stateData.putValue(toName[i], v);
                    }
                }
                break;
            case EXEC_CAST:
                if (dbgInfo != null)
                    dbgInfo.putValue("castValueName", Arrays.toString(valueName));
                if (castToArray) {

                    // all values cast to one only
                    ESIValueArray array = new ESIValueArray(this.asType);


                    for (int i = 0; i < valueName.length; i++) {
                        // Missing source names add no element, while null values add a typed NULL
                        // element. With source a holding "5" and source b absent, the array has
                        // one element.
                        if (stateData.contains(valueName[i])) {
                            ESIValue v = stateData.get(valueName[i]);
                            if (v != null) {
                                ESIValue casted = castTo(asType, v, dbgInfo);
                                array.addArrayValue(casted);
                            } else {
                                array.addArrayValue(ESIValue.buildNULLValue(asType));
                            }
                        }
                    }

                    // The array is stored under the single toName even when it is empty.
                    stateData.putValue(toName[0], array);
                } else {
                    for (int i = 0; i < valueName.length; i++) {
                        if (stateData.contains(valueName[i])) {
                            ESIValue v = stateData.get(valueName[i]);
                            if (v != null) {
                                // A value that fails to parse is stored as a typed NULL rather
                                // than aborting the step.
                                stateData.putValue(toName[i], castTo(asType, v, dbgInfo));
                            }
                        }
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException(execType.name());
        }

        return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 0, new AppExecReturn[0]);
    }

    /**
     * Parses the value's string form with the prebuilt parser. A parse ESIException is recorded as
     * parseException in the debug info and replaced by a NULL value of asType.
     */
    private ESIValue castTo(String asType, ESIValue v, ESIVSet dbgInfo) {
        try {
            if (parse != null && v != null) {
                return parse.parseValue(v.toString());
            }
        } catch (ESIException e) {
            if (dbgInfo != null)
                dbgInfo.putValue("parseException", e.getMessage());
        }

        return ESIValue.buildNULLValue(asType);
    }

    @Override
    public void onBlockFinish(AppExecEarlyReturn result,
                              boolean hasException,
                              ESIVSet stateData,
                              Set<String> flags,
                              List<ESIVSet> dbgList) throws ESIException {

    }

    /**
     * A mangle step writes no named value set.
     */
    @Override
    public String getSetName() {
        return null;
    }
}
