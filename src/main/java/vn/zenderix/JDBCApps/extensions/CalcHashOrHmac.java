/*
 * Computes either a message digest or an HMAC over one or more named state values, fed in order
 * into a single running computation, and returns hex or Base64 text. The constructor fixes
 * everything from configuration: the algorithm, HMAC mode, input and output encoding, and a
 * default key looked up in the environment space with a fallback to the context space. exec reads
 * the values, optionally replaces the key with one taken from state data, and writes truncated
 * traces into a debug set when a debug list is supplied.
 */
package vn.zenderix.JDBCApps.extensions;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodFactory;

/**
 * Computes a message digest, or an HMAC when the format starts with "Hmac" or "PBEWithHmac",
 * over the named input values. The HMAC key is taken from the value named by "hmac-key-name",
 * falling back to the configured environment/context key.
 */
public class CalcHashOrHmac implements AppCustomMethod {

    protected final String[] names;
    /**
     * isHex and isBase64 are never both true; when both are false, inputs are fed in as UTF-8 text
     * but the result is still hex.
     */
    protected final boolean isHex;
    protected final boolean isBase64;
    protected final boolean isHMAC;
    protected final String algo;
    /**
     * UTF-8 bytes of the configured default key, or null when neither lookup found one; always
     * null for plain digests.
     */
    protected final byte[] defaultKey;
    /**
     * Used twice: as the context property name for the default key and as the state-data name for
     * a per-call key.
     */
    protected final String keyName;
    /**
     * Applies only to a key read from state data; the default key is always taken as UTF-8 text.
     */
    protected final boolean isHexKey;

    /**
     * Rejects a missing format or an empty name list at once. HMAC mode is chosen by prefix alone;
     * any other format goes to MessageDigest unchanged, so an unknown algorithm only fails later,
     * in exec.
     */
    public CalcHashOrHmac(
            String format, String[] valueNames,
            Function<String,String> configuredKeys,
            BiFunction<AppCustomMethodFactory.ConfigSpace,String,ESIValue> propertyGetter
    ) throws ESIException {
        if (format == null || format.isEmpty()) throw new IllegalArgumentException("format must not be null");
        if (valueNames == null || valueNames.length == 0) throw new IllegalArgumentException("No input data name.");
        names = valueNames;
        keyName = configuredKeys.apply("hmac-key-name");
        String env =  configuredKeys.apply("hmac-key-env");
        String isHexKeyName = configuredKeys.apply("key-is-hex-name");
        String isHexEnvName =  configuredKeys.apply("key-is-hex-env");
        if (format.startsWith("Hmac") || format.startsWith("PBEWithHmac")) {
            algo = format;
            isHMAC = true;
            // Asks the ENVIRONMENT space for the hmac-key-env name (default DEFAULT_HMAC_KEY);
            // andThen replaces a null or empty result with the CONTEXT value under keyName
            // (default default-hmac-key).
            defaultKey = Optional.ofNullable(
                    ((propertyGetter.andThen(v -> (v == null || v.isEmpty()) ?
                            propertyGetter.apply(AppCustomMethodFactory.ConfigSpace.CONTEXT,keyName != null ? keyName : "default-hmac-key") : v)))
                            .apply(AppCustomMethodFactory.ConfigSpace.ENVIRONMENT,env != null ? env : "DEFAULT_HMAC_KEY")
            ).map(v -> v.toString().getBytes(StandardCharsets.UTF_8)).orElse(null);
            // An HMAC needs a default key or a per-call key name; with only a key name, exec
            // returns NULL whenever that state value is absent.
            if (defaultKey == null && keyName == null) throw new ESIException("No HMAC key configured for " + format);
            // Same two-space lookup for whether per-call keys are hex. If both lookups give null
            // the text is "true"; any text other than "true", ignoring case, means UTF-8.
            ESIValue val = Optional.ofNullable(
                    ((propertyGetter.andThen(v -> (v == null || v.isEmpty()) ?
                            propertyGetter.apply(AppCustomMethodFactory.ConfigSpace.CONTEXT,isHexKeyName != null ? isHexKeyName : "default-hmac-key-is-hex") : v)))
                            .apply(AppCustomMethodFactory.ConfigSpace.ENVIRONMENT,isHexEnvName != null ? isHexEnvName : "DEFAULT_HMAC_KEY_IS_HEX")
            ).orElse(ESIValue.buildValue("string","true"));
            isHexKey = Boolean.parseBoolean(val.toString());
        } else {
            isHMAC = false;
            isHexKey = true;
            algo = format;
            defaultKey = null;
        }
        // For example, base64=true gives isBase64 true and isHex false whatever hex says, while no
        // base64 setting with hex=false gives UTF-8 input with hex output.
        isBase64 = Boolean.parseBoolean(Optional.ofNullable(configuredKeys.apply("base64")).orElse("false"));
        isHex = !isBase64 &&
                Boolean.parseBoolean(Optional.ofNullable(configuredKeys.apply("hex")).orElse("true"));
    }

    /**
     * Missing or empty values are skipped and leave the result unchanged. All present values are
     * fed into one computation, so inputs "ab","c" and "a","bc" give the same result. Output is
     * Base64 when isBase64 is set and hex otherwise.
     */
    @Override
    public ESIValue exec(
            Connection databaseConnection,
            ESIVSet stateData,
            Set<String> flags,
            BiConsumer<String, ESIValue> emitFrom2ndReturn,
            List<ESIVSet> dbgList)
            throws AppCustomException, ESIException {
        Base64.Encoder encoder = null;
        Base64.Decoder decoder = null;
        if (isBase64) {
            encoder = Base64.getEncoder();
            decoder = Base64.getDecoder();
        }
        ESIVSet debug = null;
        // Each call appends its own debug set to dbgList. Values appear only as their first 5
        // characters, and keys only by their length.
        if (dbgList != null) {
            debug = new ESIVSet();
            dbgList.add(debug);
        }
        if (isHMAC) {
            byte[] myKey = defaultKey;
            // A non-empty state value under keyName overrides the default key for this call only,
            // decoded as hex or UTF-8 according to isHexKey.
            if (keyName != null) {
                ESIValue inputKey = stateData.get(keyName);
                if (inputKey != null && !inputKey.isEmpty()) {
                    if (isHexKey) {
                        myKey = ESIValueLOB.hexToBytes(inputKey.toString());
                    } else {
                        myKey = inputKey.toString().getBytes(StandardCharsets.UTF_8);
                    }
                } else { // the key value is null or empty
                    if (debug != null) debug.putValue("key", "dynamic value null or empty");
                    // With no default key there is nothing to sign with, so the result is a NULL
                    // value rather than an error.
                    if (defaultKey == null)
                        return ESIValue.buildNULLValue("string");
                }
            }
            SecretKeySpec mySigningKey = new SecretKeySpec(myKey, algo);
            if (debug != null)
                debug.putValue("hmac-key", myKey.length + " bytes");
            try {
                // An unknown algorithm (NoSuchAlgorithmException) and a key that init rejects
                // (InvalidKeyException) are both wrapped in AppCustomException below.
                Mac myMac = Mac.getInstance(algo);
                myMac.init(mySigningKey);
                for (int i = 0; i < names.length; i++) {
                    ESIValue v = stateData.get(names[i]);
                    if (v != null && !v.isEmpty()) {
                        if (debug != null)
                            debug.putValue("value[" + i + "]",
                                    v.toString().substring(0, Math.min(5, v.toString().length())) +'\u2026');
                        // Input decoding follows a fixed order: hex first, then Base64, then UTF-8
                        // text.
                        if (isHex) {
                            myMac.update(ESIValueLOB.hexToBytes(v.toString()));
                        } else if (isBase64) {
                            byte[] binary = decoder.decode(v.toString());
                            if (binary == null) {
                                if (debug != null) debug.putValue("value[" + i + "]_base64_decoded", "null");
                            } else {
                                if (debug != null) {
                                    String hexValue = ESIValueLOB.bytesToHex(binary);
                                    debug.putValue("value[" + i + "]_base64_decoded",
                                            hexValue.substring(0, Math.min(10, hexValue.length())));
                                }
                                myMac.update(binary);
                            }
                        } else {
                            myMac.update(v.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    } else {
                        if (debug != null) debug.putValue("value[" + i + "]", "null or empty");
                    }
                }
                // Length follows the algorithm; for example, HmacSHA256 gives 32 bytes, which is
                // 64 hex or 44 Base64 characters.
                byte[] rawTokenHash = myMac.doFinal();
                if (isBase64) {
                    String result = encoder.encodeToString(rawTokenHash);
                    if (debug != null) debug.putValue("signature_base64",
                            result.substring(0, Math.min(12, result.length())) +'\u2026');
                    return ESIValue.buildValue("string", result);
                } else {
                    String result = ESIValueLOB.bytesToHex(rawTokenHash);
                    if (debug != null) debug.putValue("signature",
                            result.substring(0, Math.min(10, result.length())) +'\u2026');
                    return ESIValue.buildValue("string", result);
                }

            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                throw new AppCustomException("Signing error of " + algo, e);
            }
        } else {
            try {
                // Plain digests follow the same input, output and debug rules as the HMAC branch,
                // without any key.
                MessageDigest digest = MessageDigest.getInstance(algo);
                for (int i = 0; i < names.length; i++) {
                    ESIValue v = stateData.get(names[i]);
                    if (v != null && !v.isEmpty()) {
                        if (debug != null)
                            debug.putValue("value[" + i + "]",
                                    v.toString().substring(0, Math.min(5, v.toString().length())) +
                                            '\u2026');
                        if (isHex) {
                            digest.update(ESIValueLOB.hexToBytes(v.toString()));
                        } else if (isBase64) {
                            byte[] binary = decoder.decode(v.toString());
                            if (binary == null) {
                                if (debug != null) debug.putValue("value[" + i + "]_base64_decoded", "null");
                            } else {
                                if (debug != null) {
                                    String hexValue = ESIValueLOB.bytesToHex(binary);
                                    debug.putValue("value[" + i + "]_base64_decoded",
                                            hexValue.substring(0, Math.min(10, hexValue.length())) +
                                                    '\u2026');
                                }
                                digest.update(binary);
                            }
                        } else {
                            digest.update(v.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    } else {
                        if (debug != null) debug.putValue("value[" + i + "]", "null or empty");
                    }
                }
                // When no value is present, the digest covers zero bytes and a full-length hash is
                // still returned, not NULL.
                byte[] rawTokenHash = digest.digest();
                if (isBase64) {
                    String result = encoder.encodeToString(rawTokenHash);
                    if (debug != null) debug.putValue("hash_base64",
                            result.substring(0, Math.min(12, result.length())) +
                                    '\u2026');
                    return ESIValue.buildValue("string", result);
                } else {
                    String result = ESIValueLOB.bytesToHex(rawTokenHash);
                    if (debug != null) debug.putValue("hash",
                            result.substring(0, Math.min(10, result.length())) +
                                    '\u2026');
                    return ESIValue.buildValue("string", result);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new AppCustomException("Hashing error of " + algo, e);
            }
        }
    }

}
