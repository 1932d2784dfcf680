/*
 * Applies one string transformation, chosen once in init from format, to each named state value
 * and appends one string result per name in order. The actions are case conversion, trim, and
 * regex replacement of the first match or of every match. A null or unrecognized format leaves the
 * action as NOOP, which copies values unchanged. Missing or NULL inputs produce a NULL string, so
 * output positions line up with names.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.Arrays;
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

public class StringMangle implements AppCustomMethod {
	private enum ACTION {
		NOOP, UPPER, LOWER, TRIM, REPLACE, REPLACE_ALL
	};

	/**
	 * Stays NOOP unless init recognizes the format.
	 */
	private ACTION action = ACTION.NOOP;
	/**
	 * Set only for the replace actions; the other actions never read it.
	 */
	private Pattern replacePatt;
	private String replacement;

	@Override
	public void init(Properties prop, String format) throws ESIException {
		if (format != null) {
			switch (format) {
			case "upper":
			case "toUpper":
				action = ACTION.UPPER;
				return;
			case "lower":
			case "toLower":
				action = ACTION.LOWER;
				return;
			case "trim":
				action = ACTION.TRIM;
				return;
			case "replace":
				action = ACTION.REPLACE;
				// falls through to read the pattern and replacement
			case "replace-all":
				// Keeps REPLACE when this case is reached by falling through from replace.
				if (action != ACTION.REPLACE) {
					action = ACTION.REPLACE_ALL;
				}
				// The pattern comes from property replace, else pattern, else runs of whitespace;
				// with the defaults, replace-all turns "a  b c" into "abc".
				replacePatt = Pattern.compile(prop.getProperty("replace", prop.getProperty("pattern", "\\s+")));
				// The replacement comes from replace-by, else replacement, else empty text;
				// Matcher treats $ group references in it specially.
				replacement = prop.getProperty("replace-by", prop.getProperty("replacement", ""));
				break;
			}
		}
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {
		// One slot per name; a missing or NULL value leaves null.
		String[] vals = new String[names.length];
		int i = 0;
		for (String n : names) {
			ESIValue v = stateData.get(n);
			if (v != null && !v.isNull()) {
				vals[i] = v.toString();
			}
			i++;
		}
		try {
			// i equals names.length here, so every name gets exactly one output.
			for (int j = 0; j < i; j++) {
				String result = null;
				if (vals[j] != null) {
					switch (action) {
					case LOWER:
						result = vals[j].toLowerCase();
						break;
					case NOOP:
						result = vals[j];
						break;
					case TRIM:
						result = vals[j].trim();
						break;
					case UPPER:
						result = vals[j].toUpperCase();
						break;
					case REPLACE:
						result = replacePatt.matcher(vals[j]).replaceFirst(replacement);
						break;
					case REPLACE_ALL:
						result = replacePatt.matcher(vals[j]).replaceAll(replacement);
						break;
					}
				}
				if (vals[j] != null && result != null) {
					returnData.addValue(ESIValue.buildValue("string", result));
				} else {
					returnData.addValue(ESIValue.buildNULLValue("string"));
				}
			}
		} catch (RuntimeException e) {
			// Runtime failures, such as a bad group reference in the replacement, are rethrown
			// with the action and the inputs.
			throw new ESIException("Error of " + action + " for " + Arrays.toString(vals), e);
		}
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
