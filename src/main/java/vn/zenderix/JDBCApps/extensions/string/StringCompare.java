/*
 * Compares named values as strings, pair by pair in list order, and gives each result as an int.
 * exec returns the first pair's result and hands every later pair's result to emitFrom2ndReturn.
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

public class StringCompare implements AppCustomMethod {
	protected final boolean caseInsensitive;
	protected final String[] valueNames;
	protected final String[] toNames;
	
	public StringCompare(String[] valueNames, String[] toNames, String format) throws ESIException {
		if (valueNames==null||valueNames.length<2)
			throw new ESIException("valueNames must have at least 2 elements");
		this.valueNames = valueNames;
		this.toNames = toNames;
		// An empty or absent format means case-insensitive; cs and ci are mapped to their long
		// forms.
		if (format==null||format.isEmpty())
			format = "case-insensitive";
		else if (!format.matches("(case-sensitive|cs|case-insensitive|ci)"))
			throw new ESIException("format must be one of case-sensitive | cs | case-insensitive | ci");
		else if (format.equals("cs"))
			format = "case-sensitive";
		else if (format.equals("ci"))
			format = "case-insensitive";
		caseInsensitive = !format.trim().equals("case-sensitive");
	}
	
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		// Stays NULL when either of the first two values is missing.
		ESIValue firstRet = ESIValue.buildNULLValue("int");
		ESIValue last = null;
		for (int i=0;i<valueNames.length;i++) {
			String n = valueNames[i];
			int match = 0;
			ESIValue v = stateData.get(n);
			// A missing value leaves both pairs it belongs to NULL, because last takes it too.
			// compareTo gives a signed difference, not just -1, 0 or 1: APPLE against BANANA gives
			// -1.
			if (last!=null && v!=null) {
				if (caseInsensitive) {
					match = last.toString().toUpperCase().compareTo(v.toString().toUpperCase());
				} else {
					match = last.toString().compareTo(v.toString());
				}
				// Pairs from i=2 on go out under toNames[i], or under a name like a_compare_b when
				// toNames is too short; the pair at i=1 is the returned one.
				if (i>1)
					emitFrom2ndReturn.accept(toNames.length>i?toNames[i]:valueNames[i-1]+"_compare_"+valueNames[i], ESIValue.buildValue("int", match));
				else if (i>0)
					firstRet = ESIValue.buildValue("int", match);
			} else if (i>1) {
				emitFrom2ndReturn.accept(toNames.length>i?toNames[i]:valueNames[i-1]+"_compare_"+valueNames[i], ESIValue.buildNULLValue("int"));
			}
			last = v;
		}
		return firstRet;
	}
}
