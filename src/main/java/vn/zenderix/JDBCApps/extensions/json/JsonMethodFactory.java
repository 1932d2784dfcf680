/*
 * Registers the three JSON method names with the AppCustomMethodFactory base and, for a requested
 * name, builds the matching AppCustomMethod. newInstance rejects on-commit execution before it
 * looks at the name, then passes each method only the settings that method reads; propertyGetter
 * is not passed on.
 */
package vn.zenderix.JDBCApps.extensions.json;

import java.util.function.BiFunction;
import java.util.function.Function;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodFactory;

public class JsonMethodFactory extends AppCustomMethodFactory {
	static final String[] METHODS_LIST = { "jsonCreate", "jsonExtract", "jsonMerge" };
	
	public JsonMethodFactory() {
		super(METHODS_LIST);
	}

	@Override
	public AppCustomMethod newInstance(String name, boolean onCommitExecution, String[] valueNames, String[] toNames, String toSetName, String format, Function<String, String> configuredKeys, BiFunction<AppCustomMethodFactory.ConfigSpace,String,ESIValue> propertyGetter) throws ESIException {
		// This check comes first, so an on-commit request fails here even when the name is
		// unknown.
		if (onCommitExecution) {
			throw new ESIException("CommonFunctionsFactory does not support onCommitExecution");
		}
		switch(name) {
		case "jsonCreate":
			return new JsonCreate(valueNames, toSetName, format, configuredKeys);
		case "jsonExtract":
			return new JsonExtract(valueNames, toNames, format, configuredKeys);
		case "jsonMerge":
			return new JsonMerge(valueNames);
		default:
			throw new ESIException("Unknown method: "+name);
		}
	}

}
