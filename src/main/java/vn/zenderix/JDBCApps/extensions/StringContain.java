/*
 * Tests whether each named state value contains the next one, as a chain, and appends one boolean
 * result. init sets case handling from format, defaulting to case-insensitive. exec compares
 * adjacent present values and stops at the first pair that fails.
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

public class StringContain implements AppCustomMethod {
	/**
	 * True unless format is case-sensitive or cs.
	 */
	boolean caseInsensitive;

	/**
	 * @param format: ("case-sensitive|cs|case-insensitive|ci|insensitive")
	 */
	@Override
	public void init(Properties prop, String format) throws ESIException {
		if (format == null || format.isEmpty()) {
			format = "insensitive";
		} else if (!format.matches("(case-sensitive|cs|case-insensitive|ci|insensitive)")) {
			throw new ESIException("format must be one of case-sensitive|cs|case-insensitive|ci|insensitive");
		}
		caseInsensitive = !format.trim().matches("(case-sensitive|cs)");
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {
		// Starts false, so fewer than two present values yields false; with names a, b and c it is
		// true only if a contains b and b contains c.
		boolean match = false;
		ESIValue last = null;
		for (String n : names) {
			ESIValue v = stateData.get(n);
			// A missing value skips the comparison and sets last to null, so the chain restarts
			// after it instead of failing.
			if (last != null && v != null) {
				if (caseInsensitive) {
					match = last.toString().toUpperCase().contains(v.toString().toUpperCase());
				} else {
					match = last.toString().contains(v.toString());
				}
				if (!match) break; // each value must contain the next
			}
			last = v;
		}
		// The boolean is stored as 1 or 0.
		returnData.addValue(ESIValue.buildValue("boolean", match ? 1L : 0L));
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
