/*
 * Creates the function objects behind a set of common method names: Base64 conversion, digests,
 * HMAC, environment reads, random values, UUIDs, URI escaping and value comparison. Shorthand
 * names fix the format or algorithm passed on, while the generic names pass the caller's format
 * through unchanged.
 */
package vn.zenderix.JDBCApps.extensions;

import java.util.function.BiFunction;
import java.util.function.Function;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodFactory;

public class CommonFunctionsFactory extends AppCustomMethodFactory {
    /**
     * Names handed to the base factory constructor; newInstance also accepts "Base64", which is
     * not in this list.
     */
    final static String[] METHODS_LIST = {
            "base64","encodeBase64","decodeBase64","encodeBase64URL","decodeBase64URL",
            "hashsum","sha1sum","sha256sum","sha512sum","md5sum",
            "hmac","hmacSHA1","hmacSHA256","hmacSHA512","hmacMD5",
            "envRead","random","randomHex","generateUUID","randomUUID","nameUUID","escapeURIParameter","escapeURIComponent",
            "compareValues"
    };

    public CommonFunctionsFactory() {
        super(METHODS_LIST);
    }

    @Override
    public AppCustomMethod newInstance(
            String name, boolean onCommitExecution, String[] valueNames, String[] toNames, String toSetName,
            String format, Function<String, String> configuredKeys,
            BiFunction<ConfigSpace, String, ESIValue> propertyGetter
    ) throws ESIException {
        // Requests for on-commit execution are refused for every name, before the name is even
        // looked at.
        if (onCommitExecution) throw new ESIException("CommonFunctionsFactory does not support onCommitExecution");
        switch (name) {
            case "base64" :
            case "Base64" : return new Base64Util(valueNames, format);
            case "encodeBase64" : return new Base64Util(valueNames, "encode");
            case "decodeBase64" : return new Base64Util(valueNames, "decode");
            case "encodeBase64URL" : return new Base64Util(valueNames, "url-encode");
            case "decodeBase64URL" : return new Base64Util(valueNames, "url-decode");
            case "hashsum" : return new CalcHashOrHmac(format, valueNames, configuredKeys, propertyGetter);
            // Shorthand hash names pass JCA digest names, none starting with "Hmac", so
            // CalcHashOrHmac treats them as plain digests; hashsum given a format such as
            // "HmacSHA256" would compute an HMAC instead.
            case "sha1sum" : return new CalcHashOrHmac("SHA1", valueNames, configuredKeys, propertyGetter);
            case "sha256sum" : return new CalcHashOrHmac("SHA-256", valueNames, configuredKeys, propertyGetter);
            case "sha512sum" : return new CalcHashOrHmac("SHA-512", valueNames, configuredKeys, propertyGetter);
            case "md5sum" : return new CalcHashOrHmac("MD5", valueNames, configuredKeys, propertyGetter);
            case "hmac" : return new CalcHashOrHmac(format, valueNames, configuredKeys, propertyGetter);
            case "hmacSHA1" : return new CalcHashOrHmac("HmacSHA1", valueNames, configuredKeys, propertyGetter);
            case "hmacSHA256" : return new CalcHashOrHmac("HmacSHA256", valueNames, configuredKeys, propertyGetter);
            case "hmacSHA512" : return new CalcHashOrHmac("HmacSHA512", valueNames, configuredKeys, propertyGetter);
            case "hmacMD5" : return new CalcHashOrHmac("HmacMD5", valueNames, configuredKeys, propertyGetter);
            // Only envRead receives toNames, which it uses to emit its extra results.
            case "envRead" : return new EnvRead(toNames, configuredKeys);
            case "random" : return new GenerateIntegerRandom(configuredKeys, format);
            case "randomHex" : return new GenerateHexRandom(configuredKeys, format);
            case "generateUUID" : return new GenerateUUID(format, configuredKeys, propertyGetter);
            case "randomUUID" : return new GenerateUUID(null, configuredKeys, propertyGetter);
            case "nameUUID" : return new GenerateUUID("name", configuredKeys, propertyGetter);
            case "escapeURIParameter" :
            case "escapeURIComponent" : return new URIParamEscape(format, valueNames);
            case "compareValues" : return new ValueCompare(valueNames);
            default : break;
        }
        // An unknown name fails when the method is created, not when it runs.
        throw new ESIException("Unknown method: "+name);

    }
}
