/*
 * Decomposes each named value to Unicode NFD form and replaces every match of a pattern with a
 * single space. The first value becomes the return value, and later ones are emitted under toNames
 * or under a built name.
 */
package vn.zenderix.JDBCApps.extensions.string;

import java.sql.Connection;
import java.text.Normalizer;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class StringNormalize implements AppCustomMethod {
	private final Pattern repPatt;
	protected final String[] valueNames;
	protected final String[] toNames;
	
	public StringNormalize(String[] valueNames, String[] toNames, String format) throws ESIException {
		if (valueNames==null||valueNames.length<1)
			throw new ESIException("valueNames must have at least 1 element");
		this.valueNames = valueNames;
		this.toNames = toNames;
		// The default pattern matches runs of underscores, hyphens, line breaks and other
		// whitespace, so "a_-b\nc" becomes "a b c"; format replaces it with any regex.
		if (format==null) {
			repPatt = Pattern.compile("[_\\-\\r\\n\\s\\t]+");
		} else {
			repPatt = Pattern.compile(format);
		}
	}

	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		ESIValue firstRet = ESIValue.buildNULLValue("string");
		int i = 0;
		try {
			for (String n : valueNames) {
				ESIValue v = stateData.get(n);
				// A missing name emits nothing, but i still advances so that toNames stays aligned
				// with valueNames. Emitted names default to the input name plus _normalized.
				if (v!=null) {
					if (i==0)
						firstRet = ESIValue.buildValue("string", repPatt.matcher(Normalizer.normalize(v.toString(), Normalizer.Form.NFD)).replaceAll(" "));
					else
						emitFrom2ndReturn.accept(toNames.length>i?toNames[i]:n+"_normalized", ESIValue.buildValue("string", repPatt.matcher(Normalizer.normalize(v.toString(), Normalizer.Form.NFD)).replaceAll(" ")));
				}
				i++;
			}
			return firstRet;
		} catch (RuntimeException e) {
			throw new ESIException("Error of "+repPatt, e);
		}
	}
}
