package vn.zenderix.JDBCApps.extensions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIVSet;

/**
 * Set of common static functions
 */
public class CommonFunctions {
  
  /**
   * Matches one brace-enclosed name of word characters or hyphens, such as {user-id}; empty braces
   * "{}" never match.
   */
  private static final Pattern PAT_STR_VAR = Pattern.compile("\\{[\\w_\\-]+\\}");
  
  /**
   * Build string by replacing {variables} in template by stored variable in facts
   * @param tmpl template string
   * @param stateData variable storage
   * @return new built string
   */
  public static String buildByTemplate(String tmpl, ESIVSet stateData) {
    Matcher m = PAT_STR_VAR.matcher(tmpl);
    final StringBuilder sb = new StringBuilder();
    int pos = 0;
    for (int start = 0, end = 0; m.find(); pos = end) {
      start = m.start();
      end   = m.end();
      
      if (pos < start) {
        sb.append(tmpl.substring(pos, start));
      }
      String k = tmpl.substring(start + 1, end - 1);
        
      // Unknown variables are dropped rather than kept as written: with only a=1 stored,
      // "x{a}{b}y" becomes "x1y".
      if (stateData.contains(k)) {
        sb.append(stateData.get(k).toString());
      }
    }
    if (pos < tmpl.length()) {
      sb.append(tmpl.substring(pos, tmpl.length()));
    }
    return sb.toString();
  }
}
