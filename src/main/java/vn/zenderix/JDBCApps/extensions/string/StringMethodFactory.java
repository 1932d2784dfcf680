/*
 * Registers the ten string method names with the AppCustomMethodFactory base and, for a requested
 * name, builds the AppCustomMethod that handles it. Each case passes only the arguments its class
 * reads. Checks in those constructors, such as a minimum count of valueNames or a regex that must
 * compile, therefore fail when the method is created. onCommitExecution and propertyGetter are not
 * read.
 */
package vn.zenderix.JDBCApps.extensions.string;

import java.util.function.BiFunction;
import java.util.function.Function;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodFactory;

public class StringMethodFactory extends AppCustomMethodFactory {
	/**
	 * Every name here has a case in newInstance; the singular stringSplitPosition builds
	 * StringSplitPositions.
	 */
	static final String[] METHODS_LIST = { "stringSplit", "stringSplitPosition", "stringEqual", "stringCompare", "stringContain", "stringConcat", "stringMangle", "stringFormat", "stringTemplate", "stringNormalize" };
	
	public StringMethodFactory() {
		super(METHODS_LIST);
	}

	@Override
	public AppCustomMethod newInstance(String name, boolean onCommitExecution, String[] valueNames, String[] toNames, String toSetName, String format, Function<String, String> configuredKeys, BiFunction<ConfigSpace,String,ESIValue> propertyGetter) throws ESIException {
		switch(name) {
		case "stringSplit":
			return new StringSplit(valueNames, toNames, format);
		case "stringSplitPosition":
			return new StringSplitPositions(valueNames, toNames, format);
		case "stringEqual":
			return new StringEqual(valueNames, format);
		case "stringCompare":
			return new StringCompare(valueNames, toNames, format);
		case "stringContain":
			return new StringContain(valueNames, format);
		case "stringConcat":
			return new StringConcat(valueNames, format);
		case "stringMangle":
			return new StringMangle(valueNames, toNames, format, configuredKeys);
		case "stringFormat":
			return new StringFormat(valueNames, format);
		case "stringNormalize":
			return new StringNormalize(valueNames, toNames, format);
		case "stringTemplate":
			return new StringTemplate(valueNames, format);
		default:
			// Any name outside the list ends here as an ESIException.
			throw new ESIException("Unknown method name: "+name);
		}
	}

}
