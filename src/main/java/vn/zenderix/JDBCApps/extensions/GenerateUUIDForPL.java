/*
 * Produces a UUID for a custom step. It parses one from the first named state value when that
 * value is present and non-empty; otherwise it generates a random one. The dashed text form and
 * the dash-free 32-hex-digit form are appended to the return data. When init received the format
 * splitBits, the most and least significant 64 bits follow as longs.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

@SuppressWarnings ("unused")
public class GenerateUUIDForPL implements AppCustomMethod {

  // Set only by init, and only when the format is exactly splitBits; while it is false, exec
  // appends two values instead of four.
  boolean splitBits = false;
  
  @Override
  public AppCustomMethodResult exec(int step, ESIVSet returnData,
      ESIVSet stateData, Set<String> flags, Set<String> headers,
      Set<String> sessions, List<ESIVSet> dbgList, String... names)
      throws AppExecException, ESIException {
        
    try {
      // With no names given, in1 is null, so a random UUID is used.
      final ESIValue in1 = names.length > 0 ? stateData.get(names[0]) : null;
      UUID uuid;
      
      if (in1 != null && ! in1.isEmpty()) {
        // Malformed text makes UUID.fromString throw IllegalArgumentException, which the catch
        // below rethrows as an ESIException quoting the input.
        uuid = UUID.fromString(in1.toString());
      } else {
        uuid = UUID.randomUUID();
      }
      // Drops the four dashes, so the 36-character text becomes 32 hex digits.
      String hex_uuid = uuid.toString().replace("-", "");
      returnData.addValue(ESIValue.buildValue("string", uuid.toString()));
      returnData.addValue(ESIValue.buildValue("string", hex_uuid));
      if (splitBits) {
        // Appended after the two strings, so the third and fourth values are the high bits and
        // then the low bits.
        returnData.addValue(ESIValue.buildValue("long", uuid.getMostSignificantBits()));
        returnData.addValue(ESIValue.buildValue("long", uuid.getLeastSignificantBits()));
      }
      
    } catch (IllegalArgumentException e) {
      throw new ESIException("Invalid UUID String of " + stateData.get(names[0]));
    }
    
    return DEFAULT_RESULT;
  }

  @Override
  public void init(Properties prop, String format) throws ESIException {
    // A null or any other format leaves splitBits unchanged, because equals is called on the
    // literal.
    if ("splitBits".equals(format)) {
      splitBits = true;
    }
  }

  @Override
  public void onBlockFinish(AppCustomMethodResult result,
      boolean hasException, ESIVSet stateData, Set<String> flags,
      List<ESIVSet> dbgList) throws ESIException {
    
  }

}
