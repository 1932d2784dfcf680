/*
 * Converts values between raw bytes or hex text and Base64 text, using either the standard or the
 * URL-safe alphabet, for a named list of inputs. The constructor maps a format word to one of
 * eight actions. exec takes the first input that is present and not null, and handles it in memory
 * unless it is a LOB. A LOB is streamed through Base64ToLOBStream, which converts in fixed-size
 * chunks, moves to a temporary file once its buffer fills, and builds the resulting LOB in close,
 * so getLob only has a value after close.
 */
package vn.zenderix.JDBCApps.extensions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.JDBCApps.AppCustomMethod;

/**
 * Base64 encoder/decoder
 * <br>
 * Accept the following formats: <br>
 * encode: standard BASE64 encoding <br>
 * encode-hex: standard BASE64 encoding and input converted from hex (default) <br>
 * encode-hexa: same as encode-hex <br>
 * encode-bin: same as encode <br>
 * decode:standard BASE64 decoding (output as binary) <br>
 * decode-bin: same as decode <br>
 * decode-hex: standard BASE64 decoding and output converted to hex <br>
 * decode-hexa: same as decode-hex <br>
 * url-encode: encode in URL safe BASE64 encoding <br>
 * url-encode-bin: same as url-encode <br>
 * url-encode-hex: encode in URL safe BASE64 encoding with input converted from hex <br>
 * url-encode-hexa: same as url-encode-hex <br>
 * url-decode: standard URL safe BASE64 decoding (output as binary) <br>
 * url-decode-bin: same as url-decode <br>
 * url-decode-hex: standard URL safe BASE64 decoding and output converted to hex <br>
 * url-decode-hexa: same as url-decode-hex <br>
 */
public class Base64Util implements AppCustomMethod {
    /**
     * Each action pairs a direction and an alphabet with the form of the plain side for non-LOB
     * values: HEX means hex text, BIN means raw bytes when decoding and the string's own bytes
     * when encoding.
     */
    private enum ACTION {
        ENCODE_HEX,
        ENCODE_BIN,
        URL_ENCODE_HEX,
        URL_ENCODE_BIN,
        DECODE_HEX,
        DECODE_BIN,
        URL_DECODE_HEX,
        URL_DECODE_BIN
    }

    private final ACTION action;
    private final String[] valueNames;

    /**
     * An unknown format word and a null format both select ENCODE_HEX, so a word such as
     * "decode-b64" gives hex-input encoding rather than an error.
     */
    public Base64Util(String[] valueNames, String format) {
        this.valueNames = valueNames;
        if (format != null) {
            switch (format) {
                case "encode" :
                case "encode-bin" :
                    action = ACTION.ENCODE_BIN;
                    break;
                case "encode-hex" :
                case "encode-hexa" :
                    action = ACTION.ENCODE_HEX;
                    break;
                case "decode" :
                case "decode-bin" :
                    action = ACTION.DECODE_BIN;
                    break;
                case "decode-hex" :
                case "decode-hexa" :
                    action = ACTION.DECODE_HEX;
                    break;
                case "url-encode" :
                case "url-encode-bin" :
                    action = ACTION.URL_ENCODE_BIN;
                    break;
                case "url-encode-hex" :
                case "url-encode-hexa" :
                    action = ACTION.URL_ENCODE_HEX;
                    break;
                case "url-decode" :
                case "url-decode-bin" :
                    action = ACTION.URL_DECODE_BIN;
                    break;
                case "url-decode-hex" :
                case "url-decode-hexa" :
                    action = ACTION.URL_DECODE_HEX;
                    break;
                default :
                    action = ACTION.ENCODE_HEX;
                    break;
            }
        } else action = ACTION.ENCODE_HEX;
    }

    /**
     * OutputStream that Base64-encodes or decodes everything written to it, depending on which
     * constructor built it; exactly one of encoder and decoder is non-null. Output that never
     * fills the buffer stays in memory; larger output goes through a temporary file.
     */
    static class Base64ToLOBStream extends OutputStream {
        private final Base64.Encoder encoder;
        private final Base64.Decoder decoder;
        /**
         * 96 KiB is 98304 bytes, a multiple of both 3 and 4, so a full buffer is a whole number of
         * Base64 groups: encoding it yields exactly 131072 characters with no padding, and
         * decoding it yields 73728 bytes, so each chunk converts on its own without splitting a
         * group.
         */
        private final ByteBuffer buff = ByteBuffer.wrap(new byte[96*1024]);
        private Path tempFile = null;
        private FileChannel channel = null;
        private ESIValueLOB lob = null;

        Base64ToLOBStream(Base64.Decoder decoder) {
            this.encoder = null;
            this.decoder = decoder;
        }
        /** for encode streams */
        Base64ToLOBStream(Base64.Encoder encoder) {
            this.encoder = encoder;
            this.decoder = null;
        }
        /**
         * Opens the temporary file on the first call, then converts everything now in the buffer
         * and appends the result. encode and decode on a ByteBuffer consume all remaining bytes,
         * so after compact the buffer is empty and ready to refill. It runs on a full buffer from
         * write, or on the final partial chunk from close.
         */
        private void writeOut() throws IOException {
            if (channel == null) {
                tempFile = Files.createTempFile(Paths.get(System.getProperty("java.io.tmpdir")),
                        "base64",".bin");
                channel = FileChannel.open(tempFile,StandardOpenOption.WRITE);
            }
            buff.flip();
            while (buff.hasRemaining()) {
                // FileChannel.write may write fewer bytes than remain, so the converted buffer is
                // written until it is drained.
                ByteBuffer ib = encoder != null ? encoder.encode(buff) : decoder.decode(buff);
                while (ib.hasRemaining()) channel.write(ib);
            }
            buff.compact();
        }
        @Override
        public void write(int b) throws IOException {
            // Flushing before the put rather than after keeps the last partial chunk in the buffer
            // for close, where padding is produced or consumed.
            if (!buff.hasRemaining()) writeOut();
            buff.put((byte) b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            // OutputStream's write(byte[], int, int) also routes each byte through write(int), so
            // the full-buffer check lives in one place.
            for (byte x : b) write(x); // the buffer goes out only when full, in whole base64 blocks
        }

        @Override
        public void close() throws IOException {
            super.close();
            // If data has already gone to the file, the remaining partial chunk is converted into
            // it too. On failure the channel is closed and the temporary file removed before the
            // exception propagates.
            if (buff.position() > 0 && channel != null) {
                try {
                    writeOut();
                } catch (IOException | RuntimeException e) {
                    channel.close();
                    Files.deleteIfExists(tempFile);
                    throw e;
                }
            }
            if (channel != null) {
                channel.close();
                channel = null;
                // The file is read back into a new LOB. DELETE_ON_CLOSE removes it when the stream
                // closes, and the deleteIfExists after it covers a file still present. The second
                // loadLOB argument is true only when encoding.
                try (InputStream input = Files.newInputStream(tempFile,StandardOpenOption.READ,
                        StandardOpenOption.DELETE_ON_CLOSE)) {
                    lob = ESIValueLOB.loadLOB(input,encoder != null);
                }
                Files.deleteIfExists(tempFile);
            } else {                    // small streams
                // Also reached when nothing was written at all; loadLOB then receives an empty
                // stream.
                buff.flip();
                ByteBuffer ib = encoder != null ? encoder.encode(buff) : decoder.decode(buff);
                // encode and decode return a new buffer whose position is 0, so the limit here
                // equals its length.
                lob = ESIValueLOB.loadLOB(new ByteArrayInputStream(ib.array(),ib.position(),ib.limit()),
                        encoder != null);
            }
        }
        /**
         * Null until close has completed.
         */
        public ESIValueLOB getLob() {
            return lob;
        }
    }

    /**
     * Walks valueNames in order but returns on the first value that is present and not null.
     * Missing or null values are skipped, and a LOB conversion that yields no LOB moves on to the
     * next name. If nothing qualifies, a NULL string value is returned. For example, with names
     * {"a","b"} and a null, b is converted.
     */
    @Override
    public ESIValue exec(
            Connection databaseConnection,
            ESIVSet stateData,
            Set<String> flags,
            BiConsumer<String,ESIValue> emitResultFunction,
            List<ESIVSet> dbgList)
            throws ESIException {
        for (String n : valueNames) {
            ESIValue v = stateData.get(n);
            if (v == null || v.isNull()) continue;
            switch (action) {
                case DECODE_HEX :
                case URL_DECODE_HEX :
                case DECODE_BIN :
                case URL_DECODE_BIN : {
                    // URL_* actions use the URL-safe alphabet, with '-' and '_' in place of '+'
                    // and '/'; all other actions use the standard one.
                    Base64.Decoder decoder = !(action.equals(ACTION.URL_DECODE_BIN) ||
                            action.equals(ACTION.URL_DECODE_HEX)) ?
                            Base64.getDecoder() : Base64.getUrlDecoder();
                    if (v.isLOB()) {
                        try {
                            Base64ToLOBStream out = new Base64ToLOBStream(decoder);
                            // close in the finally block both releases the temporary file and
                            // produces the LOB, so getLob must be called after it.
                            try {
                                ((ESIValueLOB) v).writeOutLOB(out);
                            } finally {
                                out.close();
                            }
                            ESIValueLOB lob = out.getLob();
                            if (lob != null) return lob;
                            break;
                        } catch (IOException | SQLException e) {
                            throw new ESIException("Error on decoder to LOB", e);
                        }
                    } else {
                        // Non-LOB input is decoded from its string form; malformed Base64 makes
                        // decode throw IllegalArgumentException, which is not wrapped in
                        // ESIException here.
                        byte[] buff = decoder.decode(v.toString());
                        switch (action) {
                            case DECODE_HEX :
                            case URL_DECODE_HEX :
                                // Hex actions return the decoded bytes as hex text; for example,
                                // "AAE=" decodes to the two bytes 00 01 and returns their hex
                                // form.
                                return ESIValue.buildValue("string",
                                        ESIValueLOB.bytesToHex(buff));
                            default : {
                                try {
                                    // BIN actions return the raw bytes as a LOB, with the same
                                    // false flag that the decode path of Base64ToLOBStream uses.
                                    return ESIValueLOB.loadLOB(buff, false);
                                } catch (IOException e) {
                                    throw new ESIException(e);
                                }
                            }
                        }
                    }
                }
                case ENCODE_HEX :
                case URL_ENCODE_HEX :
                case ENCODE_BIN :
                case URL_ENCODE_BIN : {
                    Base64.Encoder encoder = !(action.equals(ACTION.URL_ENCODE_BIN) ||
                            action.equals(ACTION.URL_ENCODE_HEX)) ?
                            Base64.getEncoder() : Base64.getUrlEncoder();
                    if (v.isLOB()) {
                        try {
                            // Same streaming pattern as decoding; the stream is built with the
                            // encoder, so the LOB it produces holds Base64 text.
                            Base64ToLOBStream out = new Base64ToLOBStream(encoder);
                            try {
                                ((ESIValueLOB) v).writeOutLOB(out);
                            } finally {
                                out.close();
                            }
                            ESIValueLOB lob = out.getLob();
                            if (lob != null) return lob;
                            break;
                        } catch (IOException | SQLException e) {
                            throw new ESIException("Error on encoder to CLOB",e);
                        }
                    } else {
                        switch (action) {
                            case ENCODE_HEX :
                            case URL_ENCODE_HEX : {
                                // Hex input becomes bytes first; for example, "0001" is two bytes
                                // 00 01, which encode to "AAE=".
                                String out = encoder.encodeToString(ESIValueLOB.hexToBytes(v.toString()));
                                return ESIValue.buildValue("string", out);
                            }
                            default :
                                // getBytes() with no argument uses the platform default charset,
                                // so non-ASCII text can encode differently on different hosts.
                                return ESIValue.
                                        buildValue("string", encoder.encodeToString(v.toString().getBytes()));
                        }
                    }
                }
                default : // ignore
            }
        }
        return ESIValue.buildNULLValue("string");
    }
}
