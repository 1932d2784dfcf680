package vn.zenderix.JDBCApps.extensions;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodFactory;

/**
 * Generate UUIDs
 * 
 * The first string value, is the format to use, most common is !
 * name
 *  - type3 : generate a name UUID
 *  OR
 *  config in values - 
 *  uuid-name-env = the ENV Variable name to get the name from, default HOSTNAME
 *  uuid-name = the context variable name to get the name from, default uuid-name
 *  
 * unique (or default)
 *  - type4 : generate a random UUID
 */
public class GenerateUUID implements AppCustomMethod {
	private final boolean isNameUUID;
	private final byte[] name;

	public GenerateUUID(String format, Function<String, String> configuredKeys,
			BiFunction<AppCustomMethodFactory.ConfigSpace, String, ESIValue> propertyGetter) throws ESIException {
		// Only "name" or "type3" select a name UUID. Any other format, including null, gives a
		// random UUID.
		this.isNameUUID = "name".equals(format) || "type3".equals(format);
		if(isNameUUID) {
			String keyName = configuredKeys.apply("uuid-name");
			String envName = configuredKeys.apply("uuid-name-env");
			// The lookup order is the environment variable (uuid-name-env, default HOSTNAME), then
			// the context variable (uuid-name) if that is null or empty, then the literal
			// DEFAULT_NAME if the context value is null. An empty context value is used as it is.
			name = Optional.ofNullable(
						(propertyGetter.andThen((v) -> {
							if(v != null && !v.isEmpty()) {
								return v;
							}
							return propertyGetter.apply(AppCustomMethodFactory.ConfigSpace.CONTEXT, keyName != null ? keyName : "uuid-name");
						}).apply(AppCustomMethodFactory.ConfigSpace.ENVIRONMENT, envName != null ? envName : "HOSTNAME")))
							.orElse(ESIValue.buildValue("string", "DEFAULT_NAME"))
							.toString()
							.getBytes(StandardCharsets.UTF_8);
		} else {
			name = null;
		}
	}
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException 
	{
		// The name bytes are fixed at construction, so in name mode every call returns the same
		// UUID. Random mode gives a new one each call.
		UUID uuid = (isNameUUID) ? UUID.nameUUIDFromBytes(name) : UUID.randomUUID();
		return ESIValue.buildValue("string", uuid.toString());
	}
}
