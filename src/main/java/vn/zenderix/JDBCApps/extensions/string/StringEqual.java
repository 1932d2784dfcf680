/*
 * Tests whether the named values, as strings, are all equal, and gives a boolean stored as 1 or 0.
 * exec compares each present value with the one before it and stops at the first mismatch.
 */
package vn.zenderix.JDBCApps.extensions.string;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class StringEqual implements AppCustomMethod {
	protected final boolean caseInsensitive;
	protected String[] valueNames;
	
	public StringEqual(String[] valueNames, String format) throws ESIException {
		this.valueNames = valueNames;
		if (format==null||format.isEmpty()) {
			format = "insensitive";
		} else if (!format.matches("(case-sensitive|cs|case-insensitive|ci|insensitive)"))
				throw new ESIException("format must be one of case-sensitive|cs|case-insensitive|ci|insensitive");
		// Only case-sensitive or cs makes the comparison exact; every other accepted or empty
		// format uses equalsIgnoreCase.
		caseInsensitive = !format.trim().matches("(case-sensitive|cs)");
	}
	
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		// A pair with a missing value is skipped and keeps the earlier outcome. For a, missing, c
		// no pair is compared at all, so the result is 0.
		boolean match = false;
		ESIValue last = null;
		for (String n : valueNames) {
			ESIValue v = stateData.get(n);
			if (last!=null && v!=null) {
				if (caseInsensitive) {
					match = last.toString().equalsIgnoreCase(v.toString());
				} else {
					match = last.toString().equals(v.toString());
				}
				if (!match) break; // all compared values must be equal
			}
			last = v;
		}
		return ESIValue.buildValue("boolean", match?1L:0L);
	}
}
