/*
 * URL-encodes each named state value with a charset fixed at construction. Results come back in
 * name order: the first name's encoded value is the return value, and each later one goes to the
 * emitter under its own name. Missing or empty values become empty strings without being encoded.
 */
package vn.zenderix.JDBCApps.extensions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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
 * Escape the values into the variables
 * 
 * 1st string value is the CharSet to encode with - or null for the default ISO-8859-1
 */
public class URIParamEscape implements AppCustomMethod {
	private String[] names;
	private final Charset charSet;
	
	public URIParamEscape(String format, String[] valueNames) throws ESIException {
		this.names = valueNames;
		// Null or empty format falls back to ISO-8859-1, and an unknown charset name makes
		// Charset.forName throw at construction.
		if(format != null && !format.isEmpty()) {
			charSet = Charset.forName(format);
		} else {
			charSet = StandardCharsets.ISO_8859_1;
		}
	}
	
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
				 BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
	 			throws AppCustomException, ESIException 
	{
		// Stays the empty string only when names is empty, because index 0 always overwrites it.
		ESIValue firstRet = ESIValue.buildValue("string", "");
		for(int i = 0; i < names.length; i++) {
			String n = names[i];
			ESIValue v = stateData.get(n);
			try {
				if(v == null || v.isEmpty()) {
					v = ESIValue.buildValue("string", "");
				} else {
					// The charset is passed by its display name, and an unsupported one surfaces
					// as AppCustomException. For example, "a b&c" encodes to "a+b%26c".
					v = ESIValue.buildValue("string", URLEncoder.encode(v.toString(), charSet.displayName()));
				}
			} catch(UnsupportedEncodingException e) {
				throw new AppCustomException("Encoding exception", e);
			}
			if(i == 0) {
				firstRet = v;
			} else {
				emitFrom2ndReturn.accept(n, v);
			}
		}
		return firstRet;
	}
}
