/*
 * Returns boolean 1 or 0 by reading the named values in order. The first non-null value becomes
 * the reference, each later value is compared to it with equals, and the loop stops at the first
 * match.
 */
package vn.zenderix.JDBCApps.extensions;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

/**
 * Compare values, returns true if any later value equals the first non-null value
 * 
 */
public class ValueCompare implements AppCustomMethod {
	private final String[] valueNames;

	public ValueCompare(String[] valueNames) {
		this.valueNames = valueNames;
	}

	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			 BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		
		boolean match = false;
		ESIValue last = null;
		for(String n : valueNames) {
			ESIValue v = stateData.get(n);
			// Example: a null, b "x", c "x" makes b the reference and c a match, giving 1. With
			// fewer than two non-null values nothing matches, giving 0.
			if(last != null) {
				match = last.equals(v);
			} else if(v != null) {
				last = v;
			}
			if(match) {
				break;
			}
		}
		return ESIValue.buildValue("boolean", match ? 1L : 0L);
	}

}
