/*
 * Normalizes each named state value by decomposing it to Unicode NFD and replacing every run
 * matched by a pattern with one space. The pattern comes from the format given to init, defaulting
 * to underscores, hyphens and whitespace. exec appends one string per present value, so missing
 * names produce no output.
 */
package vn.zenderix.JDBCApps.extensions;

import java.text.Normalizer;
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

public class StringNormalize implements AppCustomMethod {
	Pattern repPatt;

	@Override
	public void init(Properties prop, String format) throws ESIException {
		if (format == null) {
			// With this default, "a__b-\nc" becomes "a b c".
			repPatt = Pattern.compile("[_\\-\\r\\n\\s\\t]+");
		} else {
			repPatt = Pattern.compile(format);
		}
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {
		Object[] vals = new Object[names.length];
		int i = 0;
		try {

			for (String n : names) {
				ESIValue v = stateData.get(n);
				if (v != null) {
					// NFD splits accented letters into a base letter and combining marks, and the
					// marks stay in the output unless the pattern matches them.
					returnData.addValue(ESIValue.buildValue("string", repPatt
							.matcher(Normalizer.normalize(v.toString(), Normalizer.Form.NFD)).replaceAll(" ")));
				}
				i++;
			}
		} catch (RuntimeException e) {
			// Rethrown with the pattern for context.
			throw new ESIException("Error of " + repPatt, e);
		}
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
