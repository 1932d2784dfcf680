/*
 * Returns a random long on every call from a SecureRandom chosen once in the constructor. No
 * format gives the default instance, "strong" requests the platform's strong instance, and any
 * other text is looked up as an algorithm name.
 */
package vn.zenderix.JDBCApps.extensions;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

/**
 * Generate Random long
 * 
 * format in valueNames
 *  - null = uses the default SecureRandom,
 *  - strong uses SecureRandom.getInstanceStrong
 *  - anything else uses the name to query SecureRandom.getInstance.
 * 
 */
public class GenerateIntegerRandom implements AppCustomMethod {
	private final Random random;

	public GenerateIntegerRandom(Function<String, String> configuredKeys,
			String format) throws ESIException {
		try {
			if(format == null) {
				random = new SecureRandom();
			} else {
				// An unknown algorithm name raises NoSuchAlgorithmException, rethrown as
				// ESIException so the failure surfaces when the method is built.
				random = "strong".equals(format) ? SecureRandom.getInstanceStrong() : SecureRandom.getInstance(format);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new ESIException(e);
		}		
	}
	
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException 
	{
		// nextLong spans the full signed range, so negative results are as likely as positive
		// ones.
		return ESIValue.buildValue("long", random.nextLong());
	}

}
