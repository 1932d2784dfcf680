/*
 * Cuts each named state value at fixed character positions given in the format to init, and
 * appends the pieces, then any remaining tail, as strings. init parses the comma-separated
 * positions and rejects a descending list. exec walks them with a running start index.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

public class StringSplitPositions implements AppCustomMethod {
	/**
	 * Shared empty list used when format is null, so exec emits each value whole as the tail.
	 */
	static final int[] all_len = new int[0];
	int[] parts;

	/**
	 * @param format: ascending integer positions separated by "comma". Input
	 *                string will be split at these positions.
	 */
	@Override
	public void init(Properties prop, String format) throws ESIException {
		if (format == null) {
			parts = all_len;
		} else {
			// Spaces around commas are allowed, and a non-number makes parseInt throw
			// NumberFormatException.
			parts = Arrays.stream(format.split("\\s*,\\s*")).mapToInt(t -> Integer.parseInt(t)).toArray();
			for (int i = 0; i < parts.length - 1; i++) {
				if (parts[i] > parts[i + 1]) {
					throw new ESIException("Split by position " + i + " and " + (i + 1)
							+ " must be ascending order of \"format\".");
				}
			}
		}
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> homeData, Set<String> temporaryData, List<ESIVSet> debug, String... names)
			throws AppExecException, ESIException {

		for (String n : names) {
			ESIValue v = stateData.get(n);
			if (v != null && !v.isNull()) {
				String s = v.toString();
				int i = 0;
				for (int j : parts) {
					// Position 0 is skipped, since cutting there would give no piece.
					if (j != 0) {
						// A repeated position emits an empty piece: with positions 2,2 on "abcd"
						// the output is ab, "", cd.
						if (i == j) {
							returnData.addValue(ESIValue.buildValue("string", ""));
							continue;
						}
						// Positions beyond the string are clamped to its length, and once the
						// start reaches the end the remaining positions are ignored, so positions
						// 2,9 on "abc" give ab and c.
						int k = Math.min(j, s.length());
						if (i >= k) {
							break;
						}
						returnData.addValue(ESIValue.buildValue("string", s.substring(i, k)));
						i = j;
					}
				}
				if (i < s.length()) { // the tail after the last position
					returnData.addValue(ESIValue.buildValue("string", s.substring(i)));
				}
			}
		}
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
