/*
 * Joins the string forms of the named values into one string value, in valueNames order, with
 * format placed between them as a separator.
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

public class StringConcat implements AppCustomMethod {
	protected final String[] valueNames;
	protected final String format;
	
	public StringConcat (String[] valueNames, String format) throws ESIException {
		if (valueNames==null||valueNames.length<2)
			throw new ESIException("valueNames must have at least 2 elements");
		this.valueNames = valueNames;
		this.format = format;
	}
	
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String n : valueNames) {
			// Names absent from stateData are skipped and get no separator. With names a, b, c,
			// separator "-" and b absent, a=1 and c=3 give 1-3.
			if (stateData.containsKey(n)) {
				// The separator goes before every appended value except the first; a null or empty
				// format joins the values directly.
				if (!first&&format!=null&&!format.isEmpty())
					sb.append(format);
				sb.append(stateData.get(n).toString());
				first = false;
			}
		}
		return ESIValue.buildValue("string", sb.toString());
	}
}
