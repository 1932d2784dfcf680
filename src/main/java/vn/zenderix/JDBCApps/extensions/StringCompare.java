/*
 * Compares each named state value with the one before it and emits one int per adjacent pair. init
 * chooses case handling from format, defaulting to case-insensitive, and exec reads the stored
 * flag. For n names, exec appends n-1 results: each is the String.compareTo result, or a NULL int
 * when either side of the pair is missing.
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

public class StringCompare implements AppCustomMethod {
	/**
	 * Set by init; true unless format is case-sensitive or cs.
	 */
	boolean caseInsensitive;

	/**
	 * @param format must be one of "case-sensitive|cs|case-insensitive|ci"
	 */
	@Override
	public void init(Properties prop, String format) throws ESIException {
		if (format == null || format.isEmpty()) {
			format = "case-insensitive";
		} else if (!format.matches("(case-sensitive|cs|case-insensitive|ci)")) {
			throw new ESIException("format must be one of case-sensitive | cs | case-insensitive | ci");
		} else {
			if (format.equals("cs")) {
				format = "case-sensitive";
			} else if (format.equals("ci")) {
				format = "case-insensitive";
			}
		}
		caseInsensitive = !format.trim().equals("case-sensitive");
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {
		ESIValue last = null;
		for (int i = 0; i < names.length; i++) {
			int match = 0;
			ESIValue v = stateData.get(names[i]);
			if (last != null && v != null) {
				if (caseInsensitive) {
					// Both sides are upper-cased before comparing, so "abc" against "ABD" gives
					// the same negative number as "ABC" against "ABD".
					match = last.toString().toUpperCase().compareTo(v.toString().toUpperCase());
				} else {
					match = last.toString().compareTo(v.toString());
				}
				if (i > 0) {
					returnData.addValue(ESIValue.buildValue("int", match));
				}
			} else {
				// The first name has no predecessor and emits nothing; later positions emit NULL,
				// so the output keeps one entry per pair.
				if (i > 0) {
					returnData.addValue(ESIValue.buildNULLValue("int"));
				}
			}
			// Updated even when v is null, so the pair after a missing value also yields NULL.
			last = v;
		}
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
