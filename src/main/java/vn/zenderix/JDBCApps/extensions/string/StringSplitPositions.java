/*
 * Cuts each named value into consecutive pieces at fixed character positions, which format gives
 * as ascending end offsets. Each position closes the piece that began at the previous one. Pieces
 * from all values form one running sequence: the first piece is returned and later pieces are
 * emitted under toNames or under the name plus _part and the sequence number.
 */
package vn.zenderix.JDBCApps.extensions.string;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

public class StringSplitPositions implements AppCustomMethod {
	static final int[] all_len = {Integer.MAX_VALUE}; // no format: one part, the whole string
	protected int[] parts;
	protected final String[] valueNames;
	protected final String[] toNames;
	
	public StringSplitPositions(String[] valueNames, String[] toNames, String format) throws ESIException {
		if (valueNames==null||valueNames.length<1)
			throw new ESIException("valueNames must have at least 1 element");
		this.valueNames = valueNames;
		this.toNames = toNames;
		if (format==null) {
			parts = all_len;
		} else {
			// "3,5" means the pieces [0,3) and [3,5). A non-number makes parseInt throw
			// NumberFormatException; descending positions are rejected, but equal ones are
			// allowed.
			parts = Arrays.stream(format.split("\\s*,\\s*")).mapToInt(t->Integer.parseInt(t)).toArray();
			for (int i=0;i<parts.length-1;i++) {
				if (parts[i]>parts[i+1])
					throw new ESIException("Split by position "+i+" and "+(i+1)+" must be ascending order of \"format\".");
			}
		}
	}

	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		ESIValue firstRet = ESIValue.buildNULLValue("string");
		int offset = 0;
		for (String n : valueNames) {
			ESIValue v = stateData.get(n);
			if (v!=null&&!v.isNull()) {
				String s = v.toString();
				int i = 0;
				// Trace with positions 2,2,5 on "abcdef": first "ab", then i equals 2 so an empty
				// piece, then "cde". The trailing "f" is never output, and a position of 0 is
				// skipped.
				for (int j : parts) {
					if (j==0)
						continue;
					if (i==j) { // for empty string of another part in consequence
						if (offset==0)
							firstRet = ESIValue.buildValue("string", "");
						else
							emitFrom2ndReturn.accept(toNames.length>offset?toNames[offset]:n+"_part"+offset, ESIValue.buildValue("string", ""));
						offset++;
						continue;
					}
					int k = Math.min(j, s.length());
					// A string shorter than a position is cut off there: with 2,5,8 on "abc" the
					// pieces are "ab" and "c", and then the loop stops at 8.
					if (i>=k)
						break;
					if (offset==0)
						firstRet = ESIValue.buildValue("string", s.substring(i, k));
					else
						emitFrom2ndReturn.accept(toNames.length>offset?toNames[offset]:n+"_part"+offset, ESIValue.buildValue("string", s.substring(i, k)));
					offset++;
					i = j;
				}
			}
		}
		return firstRet;
	}
}
