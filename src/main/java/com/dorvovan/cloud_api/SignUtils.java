/*
 * generateSignature writes the flat parameter map as text, passing JSON values through sorted so
 * that nested maps and lists come out with ordered keys. It then hashes that text and hex-encodes
 * the digest.
 */
package com.dorvovan.cloud_api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs a request: each key in ascending order as key=value joined with '&', then "&key=" and the
 * secret key, digested with the given method and written as lowercase hex.
 */
public class SignUtils {

    /**
     * A JSON value, such as the data, is written with its object keys sorted, so the same content
     * signs the same whatever its key order. Throws NoSuchAlgorithmException for an unknown method.
     */
    public static String generateSignature(Map<String, Object> params, String key, String method) throws NoSuchAlgorithmException {

        StringBuilder   text = new StringBuilder();

        // The TreeMap copy orders the top-level keys without touching the caller's map; a null key
        // would throw NullPointerException here.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {

            Object      value = entry.getValue();

            text.append(entry.getKey()).append('=')
                .append((value instanceof JSON) ? JSON.toJSONString(sorted(value), SerializerFeature.WriteMapNullValue)
                                                : String.valueOf(value))
                .append('&');
        }
        // Each pair already ends in '&', so {a:1} with key k gives a=1&key=k.
        text.append("key=").append(key);

        byte[]          digest = MessageDigest.getInstance(method).digest(text.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder   hex    = new StringBuilder();

        for (byte b : digest) {

            // Masking to 0..255 gives two hex digits per byte, so SHA-256 yields 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }

        return hex.toString();
    }

    /**
     * Rebuilds maps as TreeMaps with stringified keys and lists item by item, at any depth; other
     * values, null included, come back as they are.
     */
    private static Object sorted(Object value) {

        if(value instanceof Map) {

            TreeMap<String, Object> map = new TreeMap<>();

            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {

                map.put(String.valueOf(entry.getKey()), sorted(entry.getValue()));
            }
            return map;
        }
        else if(value instanceof List) {

            List<Object>            list = new ArrayList<>();

            for (Object item : (List<?>) value) {

                list.add(sorted(item));
            }
            return list;
        }

        return value;
    }
}
