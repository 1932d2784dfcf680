/*
 * Tests two extensions directly, without a server: building an HMAC calculator fails when it has
 * no key, and Base64Util encodes a large LOB taken from a variable set exactly as the JDK encoder
 * does.
 */
package vn.zenderix.JDBCApps.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValueLOB;

/** What the example web app does not reach: settings without an HMAC key, LOBs larger than the base64 buffer. */
class ExtensionsTest {

    @Test
    void hmacWithoutAnyKeyFailsInsteadOfABuiltInOne() {
        // Both lookup lambdas return null, so no key can come from anywhere, and the constructor
        // must throw ESIException.
        assertThrows(ESIException.class, () -> new CalcHashOrHmac("HmacSHA256", new String[] {"text"}, k -> null, (s, k) -> null));
    }

    @Test
    void base64OfALobLargerThanTheBuffer() throws Exception {
        // 100,001 is not a multiple of three (remainder 2), so the encoding ends with one padding
        // character.
        byte[] data = new byte[100_001];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        ESIVSet state = new ESIVSet();
        state.putValue("lob", ESIValueLOB.loadLOB(data, false));
        // Base64Util reads the variable named lob from state; its text result must equal the JDK's
        // encoding of the same bytes.
        assertEquals(Base64.getEncoder().encodeToString(data),
                new Base64Util(new String[] {"lob"}, "encode").exec(null, state, new HashSet<>(), (n, v) -> { }, null).toString());
    }
}
