/*
 * Splits each named value by a regular expression and hands the pieces out in one running
 * sequence: piece 0 is the return value and every later piece is emitted.
 */
package vn.zenderix.JDBCApps.extensions.string;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class StringSplit implements AppCustomMethod {
	protected final Pattern splitPat;
	protected final String[] valueNames;
	protected final String[] toNames;
	
	public StringSplit(String[] valueNames, String[] toNames, String format) throws ESIException {
		if (valueNames==null||valueNames.length<1)
			throw new ESIException("valueNames must have at least 1 element");
		this.valueNames = valueNames;
		this.toNames = toNames;
		// The separator defaults to a comma. format is a regex, so a literal dot or pipe must be
		// escaped.
		if (format==null)
			format = ",";
		splitPat = Pattern.compile(format);
	}

	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		ESIValue firstRet = ESIValue.buildNULLValue("string");
		int i = 0; // over all values: the parts of a later value follow those of the earlier ones
		for (String n : valueNames) {
			ESIValue v = stateData.get(n);
			if (v!=null&&!v.isNull()) {
				// Pattern.split drops trailing empty pieces, so "a,b,," gives two pieces, while
				// ",a" gives an empty first piece.
				String[] parts = splitPat.split(v.toString());
				for (String s : parts) {
					// Emitted names come from toNames[i], or from the value's name plus _split_
					// and i, such as x_split_2, when toNames is too short.
					if (i==0)
						firstRet = ESIValue.buildValue("string", s);
					else
						emitFrom2ndReturn.accept(toNames.length>i?toNames[i]:n+"_split_"+i, ESIValue.buildValue("string", s));
					i++;
				}
			}
		}
		return firstRet;
	}
}
