/*
 * Formats the named state values with a java.util.Formatter pattern taken from the format given to
 * init, defaulting to %s. exec passes the raw values by position, so the first name feeds the
 * first specifier. The formatted text is appended as one string.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

public class StringFormat implements AppCustomMethod {
	/**
	 * Pattern used by every exec call.
	 */
	String format;

	@Override
	public void init(Properties prop, String format) throws ESIException {
		if (format == null) {
			this.format = "%s";
		} else {
			this.format = format;
		}
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {
		Object[] vals = new Object[names.length];
		int i = 0;
		for (String n : names) {
			ESIValue v = stateData.get(n);
			if (v != null) {
				// A missing name leaves null in its slot, which %s prints as null, keeping later
				// arguments in position.
				vals[i] = v.getValue();
			}
			i++;
		}
		try {
			returnData.addValue(ESIValue.buildValue("string", String.format(format, vals)));
		} catch (RuntimeException e) {
			// Formatting failures, such as %d given a string, are rethrown with the pattern and
			// the arguments.
			throw new ESIException("Error of " + format + " for " + Arrays.toString(vals), e);
		}
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
