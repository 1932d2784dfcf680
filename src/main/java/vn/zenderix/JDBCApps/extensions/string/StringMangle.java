/*
 * Applies one text transformation, chosen once from format, to each named value; it returns the
 * first result and emits the rest. The constructor maps format to an ACTION and, for the two
 * replace actions, reads the regex and the replacement from configuredKeys. exec first gathers all
 * values as strings and then transforms them in order.
 */
package vn.zenderix.JDBCApps.extensions.string;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class StringMangle implements AppCustomMethod {
	protected enum ACTION {
		 NOOP
		,UPPER
		,LOWER
		,TRIM
		,REPLACE
		,REPLACE_ALL
	}
	protected final ACTION action;
	/**
	 * Set only for REPLACE and REPLACE_ALL and null otherwise; the other actions never read it.
	 */
	protected final Pattern replacePatt;
	protected final String replacement;
	protected final String[] valueNames;
	protected final String[] toNames;
	
	public StringMangle(String[] valueNames, String[] toNames, String format, Function<String, String> configuredKeys) throws ESIException {
		if (valueNames==null||valueNames.length<1)
			throw new ESIException("valueNames must have at least 1 element");
		this.valueNames = valueNames;
		this.toNames = toNames;
		ACTION action = ACTION.NOOP;
		Pattern replacePatt = null;
		String replacement = null;
		// A null or unrecognised format keeps NOOP, which passes values through unchanged.
		if (format!=null) {
			switch (format) {
			case "upper":
			case "toUpper":
				action = ACTION.UPPER;
				break;
			case "lower":
			case "toLower":
				action = ACTION.LOWER;
				break;
			case "trim":
				action = ACTION.TRIM;
				break;
			case "replace":
				action = ACTION.REPLACE;
				// replace reads the keys replace and replace-by, and replace-all reads pattern and
				// replacement. A missing regex defaults to a run of whitespace and a missing
				// replacement to empty, so replace turns "a  b c" into "ab c". configuredKeys is
				// called only for these two formats.
				replacePatt = Pattern.compile(Optional.ofNullable(configuredKeys.apply("replace")).orElse("\\s+"));
				replacement = Optional.ofNullable(configuredKeys.apply("replace-by")).orElse("");
				break;
			case "replace-all":
				action = ACTION.REPLACE_ALL;
				replacePatt = Pattern.compile(Optional.ofNullable(configuredKeys.apply("pattern")).orElse("\\s+"));
				replacement = Optional.ofNullable(configuredKeys.apply("replacement")).orElse("");
				break;
			default:
				action = ACTION.NOOP;
				break;
			}
		}
		this.action = action;
		this.replacePatt = replacePatt;
		this.replacement = replacement;
	}

	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		String[] vals = new String[valueNames.length];
		int i = 0;
		for (String n : valueNames) {
			ESIValue v = stateData.get(n);
			// A missing or NULL value leaves its slot null. i ends at valueNames.length, so the
			// next loop covers every name.
			if (v!=null&&!v.isNull())
				vals[i] = v.toString();
			i++;
		}
		ESIValue firstRet = ESIValue.buildNULLValue("string");
		try {
			for (int j=0;j<i;j++) {
				String result = null;
				if (vals[j]!=null) {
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
					default:
						break;
					}
				}
				// Position 0 becomes the return value and stays NULL if its value is absent. Every
				// later position is emitted, as a NULL string when its value is absent, under
				// toNames[j], or under the input name itself when toNames is too short.
				if (vals[j]!=null&&result!=null) {
					if (j==0)
						firstRet = ESIValue.buildValue("string", result);
					else
						emitFrom2ndReturn.accept(toNames.length>j?toNames[j]:valueNames[j], ESIValue.buildValue("string", result));
				} else if (j>0) {
					emitFrom2ndReturn.accept(toNames.length>j?toNames[j]:valueNames[j], ESIValue.buildNULLValue("string"));
				}
			}
			return firstRet;
		} catch (RuntimeException e) {
			throw new ESIException("Error of "+action+" for "+Arrays.toString(vals), e);
		}
	}
}
