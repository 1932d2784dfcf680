/*
 * Splits each named state value with a regex taken from the format given to init, defaulting to a
 * comma, and appends every piece as its own string. Results from all names are appended one after
 * another in a single flat sequence. Missing or NULL values contribute nothing.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

public class StringSplit implements AppCustomMethod {
	Pattern splitPat;

	@Override
	public void init(Properties prop, String format) throws ESIException {
		if (format == null) {
			format = ",";
		}
		splitPat = Pattern.compile(format);
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {

		for (String n : names) {
			ESIValue v = stateData.get(n);
			if (v != null && !v.isNull()) {
				// Pattern.split drops trailing empty strings, so "a,b,," yields a and b, while a
				// leading separator keeps an empty first piece.
				String[] parts = splitPat.split(v.toString());
				for (String s : parts) {
					returnData.addValue(ESIValue.buildValue("string", s));
				}
			}
		}
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
