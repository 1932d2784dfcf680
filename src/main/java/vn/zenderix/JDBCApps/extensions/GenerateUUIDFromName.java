/*
 * Derives a name-based UUID from up to two named state values plus today's date. The same inputs
 * give the same UUID during one calendar day and a different one on the next. Missing names fall
 * back to fixed strings, and names with no stored value fall back to null1 or null2. The dashed
 * form and the 32-hex-digit form are appended to the return data.
 */
package vn.zenderix.JDBCApps.extensions;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
public class GenerateUUIDFromName implements AppCustomMethod {

  @Override
  public AppCustomMethodResult exec(int step, ESIVSet returnData,
      ESIVSet stateData, Set<String> flags, Set<String> headers,
      Set<String> sessions, List<ESIVSet> dbgList, String... names)
      throws AppExecException, ESIException {
        
    try {
      // in1 is null when names[0] has no stored value; that case is handled in the format
      // arguments below.
      final ESIValue in1 = names.length > 0 ? stateData.get(names[0]) : ESIValue.buildValue("string", "data1");
      final ESIValue in2 = names.length > 1 ? stateData.get(names[1]) : ESIValue.buildValue("string", "data2");
      // The hashed text is first-second-yyyyMMdd, for example abc-42- followed by today's
      // eight-digit date. nameUUIDFromBytes turns those bytes into a version 3 UUID, and
      // LocalDate.now uses the system default time zone.
      UUID uuid = UUID.nameUUIDFromBytes(String.format("%s-%s-%s", 
            in1 != null ? in1.toString() : "null1",
            in2 != null ? in2.toString() : "null2",
                LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).getBytes());
      
      String hex_uuid = uuid.toString().replace("-", "");
      returnData.addValue(ESIValue.buildValue("string", uuid.toString()));
      returnData.addValue(ESIValue.buildValue("string", hex_uuid));
      
    } catch (IllegalArgumentException e) {
      throw new ESIException("Invalid UUID String of " + stateData.get(names[0]));
    }
    
    return DEFAULT_RESULT;
  }

  // No configuration is read; both the properties and the format are ignored.
  @Override
  public void init(Properties prop, String format) throws ESIException {
    
  }

  @Override
  public void onBlockFinish(AppCustomMethodResult result,
      boolean hasException, ESIVSet stateData, Set<String> flags,
      List<ESIVSet> dbgList) throws ESIException {
    
  }

}
