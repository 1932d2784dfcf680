/*
 * Sets up the shared hash-or-HMAC calculation with the HmacSHA1 algorithm name. The value names,
 * key lookup and property getter are passed through to it unchanged.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.function.BiFunction;
import java.util.function.Function;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethodFactory;

public class CalcHMAC extends CalcHashOrHmac {

  public CalcHMAC(String[] valueNames, Function<String,String> configuredKeys,
      BiFunction<AppCustomMethodFactory.ConfigSpace,String,ESIValue> propertyGetter) throws ESIException {
    super("HmacSHA1", valueNames, configuredKeys, propertyGetter);
  }
}
