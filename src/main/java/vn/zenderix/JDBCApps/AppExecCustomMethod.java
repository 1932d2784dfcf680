/*
 * Runs one configured custom method as an execution step and routes what it returns. The primary
 * return value and any secondary values the method emits through an Emit2ndResult are either
 * stored into stateData for later steps or, on the writing path with writing set, sent to an
 * ESIWriter. exec serves the non-writing run and execWrite the writing run. Both call method.exec
 * the same way and append a timing and emptiness record to dbgList when it is given. Both wrap
 * RuntimeException and AppCustomException in an AppExecException carrying the step index, and the
 * two block-finish hooks do nothing.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;

@SuppressWarnings("javadoc")
public class AppExecCustomMethod extends AppExecStepBaseImpl implements AppExecWoWritingStep, AppExecWritingStep {
    /**
     * The method invoked by both exec and execWrite; its toString also appears in wrapped
     * exception messages and in this step's toString.
     */
    private final AppCustomMethod method;
    private final String methodName;
    /**
     * Only read for debugging: after the call, the names among these that hold a non-empty value
     * in stateData are reported as "nonEmptyValueNames".
     */
    protected final String[] valueNames;
    /**
     * Output names by position: index 0 names the primary return value, and index 1 onward name
     * the emitted secondary values in emission order.
     */
    protected final String[] toNames;
    /**
     * Name of the value set that wraps written results when execWrite writes below the root; null
     * means no wrapping.
     */
    protected final String toSetName;
    /**
     * When true, execWrite sends results to the writer instead of stateData; exec never reads it.
     */
    protected final boolean writing;

    AppExecCustomMethod(AppCustomMethod method, String methodName,
            String conditionVar, ESIRule condition, ExecutionResultType returnAs,
            boolean writing, String ifFlag, String notFlag, String toSetName, 
            String[] valueNames, String[] toNames) {
        super(ExecutionType.EXEC_CUSTOM, conditionVar, condition, returnAs, ifFlag, notFlag);
        this.writing = writing;
        this.method = method;
        this.methodName = methodName;
        this.toSetName = toSetName;
        this.valueNames = valueNames;
        this.toNames = toNames;
    }

    
    /**
     * Collects the secondary values the custom method emits during one call; a fresh instance is
     * made per call, so the counter and the collected set never carry over between runs.
     */
    static class Emit2ndResult implements BiConsumer<String, ESIValue> {
        private final String[] toNames;
        private ESIVSet returnData = null;
        /**
         * Starts at 1 because position 0 of toNames is reserved for the primary return value.
         */
        private int i= 1;
        
        
        Emit2ndResult(String[] toNames) {
            this.toNames = toNames;
        }

        /**
         * Picks the configured name at index, falling back to the emitted varName and then to
         * "return" plus the index. Example with toNames {"total","rows"}: index 0 gives "total",
         * the first emission gives "rows", a second emission named "x" gives "x", and one with a
         * null name gives "return2".
         */
        String getReturnName(int index, String varName) {
            
            return toNames != null && index < toNames.length ? toNames[index] : 
                    varName != null ? varName : "return" + index; 
        }
        
        @Override
        public void accept(String varName, ESIValue value) {
            // The set is created on the first emission only, so getReturnData stays null when
            // nothing is emitted and callers test for null before merging.
            if(returnData == null) 
                returnData = new ESIVSet(toNames != null ? toNames.length : 5);
            // The counter advances on every emission, named or not, which keeps positions aligned
            // with toNames.
            returnData.putValue( getReturnName( i++, varName) , value);
        }

        public ESIVSet getReturnData() {
            return returnData;
        }
        
        
    }
    @Override
    public AppExecEarlyReturn exec(int stepIndex,  
            Connection jdbc, ESIVSet stateData, Set<String> flags,
            Map<String, ESIValue> headers, Map<String, ESIValue> sessions,
            List<ESIVSet> dbgList)
            throws AppExecException, ESIException {

        
        try {
            // The recorded elapsed time spans the call and the storing of results, up to the
            // moment the debug record is built.
            long start = System.currentTimeMillis();
            Emit2ndResult emit = new Emit2ndResult(toNames);
            ESIValue ret = method.exec(jdbc, stateData, flags, emit, dbgList);
            // Results are kept only for a non-null return and the two value-returning types;
            // secondary values emitted alongside a null return are dropped.
            if (ret != null && returnAsAre(returnAs, ExecutionResultType.RETURN_VALUE, ExecutionResultType.RETURN_VALUESET)) {
                //non-writing execution: results are only stored into stateData
                stateData.putValue(emit.getReturnName(0, null), ret);
                // The primary value above is stored under toNames[0], or "return0" when toNames is
                // null or empty; the secondary values follow under their own names.
                if(emit.getReturnData() != null) stateData.putAll(emit.getReturnData());
            }
            if(dbgList != null) {
                // Each run adds one record holding the method name, elapsed time, which valueNames
                // are filled, and whether the return and each secondary value are non-empty; a
                // null return is marked "noReturn" instead.
                ESIVSet dbg = new ESIVSet(2);
                dbg.putValue("method", methodName);
                dbg.putValue("execTimeMs", System.currentTimeMillis() - start);
                if(valueNames.length > 0) 
                    dbg.putValue("nonEmptyValueNames",
                            Arrays.stream(valueNames)
                            .filter( k -> stateData.containsKey(k) && !stateData.get(k).isEmpty())
                            .collect(Collectors.joining(",")));
                
                if(ret != null) {
                    dbg.putValue("returnNonEmpty", ! ret.isEmpty());
                    if(emit.getReturnData() != null) 
                        dbg.putValue("returnNonEmtpy2ndData",
                                emit.getReturnData().entrySet().stream()
                                .filter( e -> ! e.getValue().isEmpty())
                                .map( e -> e.getKey())
                                .collect(Collectors.joining(",")));
                } else {
                    dbg.putValue("noReturn", "true");
                }
                dbgList.add(dbg);
            }
        } catch (RuntimeException e) {
            // Failures from the method are wrapped with the step index, so callers only see
            // AppExecException or ESIException.
            throw new AppExecException(stepIndex, "RuntimeException on method="+method, e);
        } catch (AppCustomException e) {
            throw new AppExecException(stepIndex, "Exception on method=" +method, e);
        }

        // A STEP_EXEC result with no HTTP status, built fresh each call; none of the break, return
        // or stop checks match it.
        return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 0);
    }
    
    /**
     * Nothing is held across steps, so there is nothing to settle when the block ends.
     */
    @Override
    public void onBlockFinish(AppExecEarlyReturn result, boolean hasException, 
            ESIVSet stateData, Set<String> flags, List<ESIVSet> dbgList) 
            throws ESIException {
            }

    @Override
    public String getSetName() {
        // Exposes toSetName, the wrapping set name used by execWrite.
        return toSetName;
    }

    @Override
    public AppExecReturn execWrite(int stepIndex, 
            Connection jdbc, ESIVSet stateData, Set<String> flags,
            boolean rootWrite, ESIWriter rsWriter, int limit,int offset, 
            List<ESIVSet> dbgList)
                    throws AppExecException, ESIException {
        try {
            long start = System.currentTimeMillis();
            Emit2ndResult emit = new Emit2ndResult(toNames);
            ESIValue ret = method.exec(jdbc, stateData, flags, emit, dbgList);
            // Unlike exec, RETURN_RESULTSET also qualifies here.
            if (ret != null && returnAsAre(returnAs, ExecutionResultType.RETURN_VALUE,
                    ExecutionResultType.RETURN_VALUESET, ExecutionResultType.RETURN_RESULTSET)) {
                //when writing below the root, wrap the results in a named value set
                if(writing && ! rootWrite && toSetName != null) {
                    // The begin here and the end below share the same condition, so a wrapping set
                    // is opened only when it will also be closed; at the root the results are
                    // written without a wrapper.
                    rsWriter.beginValueSet(toSetName);
                }
                // With writing off, results go to stateData exactly as in exec.
                if(writing) {
                    rsWriter.writeValueSet(emit.getReturnName(0, null), ret);
                } else {
                    stateData.putValue(emit.getReturnName(0, null), ret);
                }
                ESIVSet returnData = emit.getReturnData();
                if(returnData != null) {
                    if(writing) {
                        // The secondary values are written as one value set after the primary one.
                        rsWriter.writeValueSet(returnData);
                    } else {
                        stateData.putAll(returnData);
                    }
                } 
                //close the named value set
                if(writing && ! rootWrite && toSetName != null) {
                    rsWriter.endValueSet();
                }
            }
            if(dbgList != null) {
                ESIVSet dbg = new ESIVSet(2);
                dbg.putValue("method", methodName);
                dbg.putValue("execTimeMs", System.currentTimeMillis() - start);
                if(valueNames.length > 0) 
                    dbg.putValue("nonEmptyValueNames",
                            Arrays.stream(valueNames)
                            .filter( k -> stateData.containsKey(k) && !stateData.get(k).isEmpty())
                            .collect(Collectors.joining(",")));
                
                if(ret != null) {
                    // Compared with exec, the writing path also records the return's type and
                    // whether it is null.
                    dbg.putValue("returnType", ret.getType());
                    dbg.putValue("returnNonEmpty", ! ret.isEmpty());
                    dbg.putValue("returnNonNull", ! ret.isNull());
                    if(emit.getReturnData() != null) 
                        dbg.putValue("returnNonEmtpy2ndData",
                                emit.getReturnData().entrySet().stream()
                                .filter( e -> ! e.getValue().isEmpty())
                                .map( e -> e.getKey())
                                .collect(Collectors.joining(",")));
                } else {
                    dbg.putValue("noReturn", "true");
                }
                dbgList.add(dbg);
            }
            
        } catch (RuntimeException e) {
            throw new AppExecException(stepIndex, "RuntimeException on method="+method, e);
        } catch (AppCustomException e) {
            throw  new AppExecException(stepIndex, "Exception on method=" +method, e);
        }
        // A plain STEP_EXEC result; AppExecReturn has no shared instance for this code, so a new
        // one is made.
        return AppExecReturn.build(ExecutionResultCode.STEP_EXEC);
    }

    /**
     * Left empty like onBlockFinish.
     */
    @Override
    public void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags) 
            throws ESIException {
            }

    @Override
    public String toString() {
        // Appends the method's text to the base form, which shows the execution type and returnAs.
        return super.toString() + ", custom method=" + method.toString();
    }

}
