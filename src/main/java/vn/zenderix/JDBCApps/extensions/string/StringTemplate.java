package vn.zenderix.JDBCApps.extensions.string;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

/**
 * A simple string template: every unescaped {name} in the format is replaced by the value of that variable.
 */
public class StringTemplate implements AppCustomMethod {
    /**
     * Matches {} or {name}, where name starts with a word character and goes on with word
     * characters or '-'; a { right after a backslash is not a placeholder, and the backslash is
     * copied to the output as is.
     */
    private static final Pattern PAT_STR_VAR = Pattern.compile("(?<!\\\\)\\{(|\\w[\\w_\\-]*)\\}");
    protected final String format;
    protected final List<String> keyList;
    /**
     * Start and end offsets of each placeholder in format, in pairs: entries 2k and 2k+1 belong to
     * keyList entry k.
     */
    protected final int[] positions;
    protected final String[] valueNames;

    public StringTemplate(String[] valueNames, String format) {
        this.valueNames = valueNames;
        this.format = format;
        keyList = new ArrayList<>();
        positions = parseTemplate(format, keyList);
    }

    public static int[] parseTemplate(String tmpl, List<String> keys) {
        // each match is at least 2 chars long and takes 2 slots, so tmpl.length() is enough
        int[] positions = new int[tmpl.length()];
        Matcher matcher = PAT_STR_VAR.matcher(tmpl);
        int i = 0, start = 0, end = 0;
        while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
            positions[i] = start;
            ++i;
            positions[i] = end;
            String key = tmpl.substring(start + 1, end - 1); // just { to }
            keys.add(key); // an empty placeholder stays empty: exec takes the value name of its index
            ++i;
        }
        // Keep two entries per placeholder, e.g. "{a}-{b}" gives [0, 3, 4, 7].
        return Arrays.copyOf(positions, i);
    }

    public static String buildStringByTemplate(
            String tmpl, int[] positions, List<String> keys, ESIVSet stateData
    ) {
        Matcher matcher = PAT_STR_VAR.matcher(tmpl);
        StringBuilder sb = new StringBuilder();
        int pos = 0, start = 0, end = 0;
        while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
            if (pos < start) {
                sb.append(tmpl.substring(pos, start));
            }
            String key = tmpl.substring(start + 1, end - 1); // just { to }
            // A key not in stateData adds nothing, so "{x}" with no x just drops out of the text.
            if (stateData.contains(key)) {
                sb.append(stateData.get(key).toString());
            }
            pos = end;
        }
        if (pos < tmpl.length()) {
            sb.append(tmpl.substring(pos, tmpl.length()));
        }
        return sb.toString();
    }

    /**
     * Replace each placeholder of the format by the matching variable, missing or null ones by nothing.
     *
     * @param connection  Source JDBC connection.
     * @param variables   All variables in source appState
     * @param flagSet     Current flags.
     * @return The filled-in string.
     */
    @Override
    public ESIValue exec(Connection connection, ESIVSet variables, Set<String> flagSet,
                         BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
            throws AppCustomException, ESIException {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < positions.length; i += 2) {
            int start = positions[i], end = positions[i + 1];
            if (pos < start) {
                sb.append(format.substring(pos, start));
            }
            int j = i / 2;
            String key = keyList.get(j);
            // j counts all placeholders, not only empty ones: in "{a}-{}" the empty one takes
            // valueNames[1], and with no such entry it adds nothing.
            if (key.isEmpty() && valueNames.length > j) {
                key = valueNames[j];
            }
            if (!key.isEmpty() && variables.containsKey(key)) {
                ESIValue value = variables.get(key);
                if (value != null) {
                    sb.append(value);
                }
            }
            pos = end;
        }
        if (pos < format.length()) {
            sb.append(format.substring(pos, format.length()));
        }
        return ESIValue.buildValue("string", sb.toString());
    }
}
