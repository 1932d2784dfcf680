package vn.zenderix.JDBCApps.extensions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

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

    static class Base64ToLOBStream extends java.io.OutputStream {
        private final Base64.Encoder encoder;
        private final Base64.Decoder decoder;
        private final java.nio.ByteBuffer buff = java.nio.ByteBuffer.wrap(new byte[96*1024]);
        private java.nio.file.Path tempFile = null;
        private java.nio.channels.FileChannel channel = null;
        private vn.zenderix.DBTools.ESIValueLOB lob = null;

        Base64ToLOBStream(Base64.Decoder decoder) {
            this.encoder = null;
            this.decoder = decoder;
        }
        /** for encode streams */
        Base64ToLOBStream(Base64.Encoder encoder) {
            this.encoder = encoder;
            this.decoder = null;
        }
        private void writeOut() throws IOException {
            if (channel == null) {
                tempFile = Files.createTempFile(Paths.get(System.getProperty("java.io.tmpdir")),
                        "base64",".bin");
                channel = FileChannel.open(tempFile,StandardOpenOption.WRITE);
            }
            buff.flip();
            while (buff.hasRemaining()) {
                java.nio.ByteBuffer ib = encoder != null ? encoder.encode(buff) : decoder.decode(buff);
                while (ib.hasRemaining()) channel.write(ib);
            }
            buff.compact();
        }
        @Override
        public void write(int b) throws IOException {
            if (!buff.hasRemaining()) writeOut();
            buff.put((byte) b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            for (byte x : b) write(x); // the buffer goes out only when full, in whole base64 blocks
        }

        @Override
        public void close() throws IOException {
            super.close();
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
                try (InputStream input = Files.newInputStream(tempFile,StandardOpenOption.READ,
                        StandardOpenOption.DELETE_ON_CLOSE)) {
                    lob = vn.zenderix.DBTools.ESIValueLOB.loadLOB(input,encoder != null);
                }
                Files.deleteIfExists(tempFile);
            } else {                    // small streams
                buff.flip();
                java.nio.ByteBuffer ib = encoder != null ? encoder.encode(buff) : decoder.decode(buff);
                lob = vn.zenderix.DBTools.ESIValueLOB.loadLOB(new ByteArrayInputStream(ib.array(),ib.position(),ib.limit()),
                        encoder != null);
            }
        }
        public vn.zenderix.DBTools.ESIValueLOB getLob() {
            return lob;
        }
    }

    @Override
    public vn.zenderix.DBTools.ESIValue exec(
            Connection databaseConnection,
            vn.zenderix.DBTools.ESIVSet stateData,
            Set<String> flags,
            BiConsumer<String,vn.zenderix.DBTools.ESIValue> emitResultFunction,
            List<vn.zenderix.DBTools.ESIVSet> dbgList)
            throws vn.zenderix.DBTools.ESIException {
        for (String n : valueNames) {
            vn.zenderix.DBTools.ESIValue v = stateData.get(n);
            if (v == null || v.isNull()) continue;
            switch (action) {
                case DECODE_HEX :
                case URL_DECODE_HEX :
                case DECODE_BIN :
                case URL_DECODE_BIN : {
                    Base64.Decoder decoder = !(action.equals(ACTION.URL_DECODE_BIN) ||
                            action.equals(ACTION.URL_DECODE_HEX)) ?
                            Base64.getDecoder() : Base64.getUrlDecoder();
                    if (v.isLOB()) {
                        try {
                            Base64ToLOBStream out = new Base64ToLOBStream(decoder);
                            try {
                                ((vn.zenderix.DBTools.ESIValueLOB) v).writeOutLOB(out);
                            } finally {
                                out.close();
                            }
                            vn.zenderix.DBTools.ESIValueLOB lob = out.getLob();
                            if (lob != null) return lob;
                            break;
                        } catch (IOException | SQLException e) {
                            throw new vn.zenderix.DBTools.ESIException("Error on decoder to LOB", e);
                        }
                    } else {
                        byte[] buff = decoder.decode(v.toString());
                        switch (action) {
                            case DECODE_HEX :
                            case URL_DECODE_HEX :
                                return vn.zenderix.DBTools.ESIValue.buildValue("string",
                                        vn.zenderix.DBTools.ESIValueLOB.bytesToHex(buff));
                            default : {
                                try {
                                    return vn.zenderix.DBTools.ESIValueLOB.loadLOB(buff, false);
                                } catch (IOException e) {
                                    throw new vn.zenderix.DBTools.ESIException(e);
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
                            Base64ToLOBStream out = new Base64ToLOBStream(encoder);
                            try {
                                ((vn.zenderix.DBTools.ESIValueLOB) v).writeOutLOB(out);
                            } finally {
                                out.close();
                            }
                            vn.zenderix.DBTools.ESIValueLOB lob = out.getLob();
                            if (lob != null) return lob;
                            break;
                        } catch (IOException | SQLException e) {
                            throw new vn.zenderix.DBTools.ESIException("Error on encoder to CLOB",e);
                        }
                    } else {
                        switch (action) {
                            case ENCODE_HEX :
                            case URL_ENCODE_HEX : {
                                String out = encoder.encodeToString(vn.zenderix.DBTools.ESIValueLOB.hexToBytes(v.toString()));
                                return vn.zenderix.DBTools.ESIValue.buildValue("string", out);
                            }
                            default :
                                return vn.zenderix.DBTools.ESIValue.
                                        buildValue("string", encoder.encodeToString(v.toString().getBytes()));
                        }
                    }
                }
                default : // ignore
            }
        }
        return vn.zenderix.DBTools.ESIValue.buildNULLValue("string");
    }
}
