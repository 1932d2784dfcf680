/*
 * Concatenates the string forms of the named state values, in argument order, into one string
 * appended to returnData. Names absent from stateData are skipped. With no names, or none present,
 * the result is an empty string rather than NULL. init and onBlockFinish do nothing.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

public class StringConcat implements AppCustomMethod {

	@Override
	public void init(Properties prop, String format) throws ESIException {
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			// Only presence is checked here, so a present value contributes whatever its toString
			// returns.
			if (stateData.containsKey(n)) {
				sb.append(stateData.get(n).toString());
			}
		}
		returnData.addValue(ESIValue.buildValue("string", sb.toString()));

		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
