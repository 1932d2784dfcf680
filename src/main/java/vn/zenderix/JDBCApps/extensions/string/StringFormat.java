/*
 * Fills a Java format pattern with the raw values of the named entries, in valueNames order, and
 * returns the text as a string value.
 */
package vn.zenderix.JDBCApps.extensions.string;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class StringFormat implements AppCustomMethod {
	protected final String format;
	protected final String[] valueNames;
	
	public StringFormat(String[] valueNames, String format) throws ESIException {
		if (valueNames==null||valueNames.length<1)
			throw new ESIException("valueNames must have at least 1 element");
		this.valueNames = valueNames;
		// With no format only the first value is printed, because %s takes one argument and
		// String.format ignores the extra ones.
		if (format==null)
			this.format = "%s";
		else
			this.format = format;
	}
	
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		Object[] vals = new Object[valueNames.length];
		int i = 0;
		for (String n : valueNames) {
			ESIValue v = stateData.get(n);
			// A missing name passes null, which %s prints as the text null.
			if (v==null)
				vals[i] = null;
			else
				vals[i] = v.getValue();
			i++;
		}
		// A pattern that does not fit its arguments, such as %d given a non-number, throws at run
		// time and is rethrown as ESIException naming the format and the values.
		try {
			return ESIValue.buildValue("string", String.format(format, vals));
		} catch (RuntimeException e) {
			throw new ESIException("Error of "+format+" for "+Arrays.toString(vals), e);
		}
	}
}
