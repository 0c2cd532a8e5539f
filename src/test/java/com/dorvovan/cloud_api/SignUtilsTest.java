/*
 * Checks SignUtils against a fixed SHA-256 value. Maps that differ only in key order at any depth
 * must sign alike, and an unknown digest name must throw.
 */
package com.dorvovan.cloud_api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.security.NoSuchAlgorithmException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignUtilsTest {

    // sha256 of: a=1&b={"x":null,"y":[{"p":1,"q":2}]}&key=k
    private static final String EXPECTED = "84e4be308594290426f31ed2a69d80e093c54493cd3949f5b50708b232be0e70";

    @Test
    public void signsSortedKeysAndNestedJsonWhateverTheirOrder() throws Exception {

        String  unordered = "{\"b\":{\"y\":[{\"q\":2,\"p\":1}],\"x\":null},\"a\":1}";
        String  ordered   = "{\"a\":1,\"b\":{\"x\":null,\"y\":[{\"p\":1,\"q\":2}]}}";

        // OrderedField keeps each text's own key order in the parsed maps, so only the sorting
        // inside SignUtils can make the two signatures agree.
        assertEquals(EXPECTED, SignUtils.generateSignature(JSON.parseObject(unordered, Feature.OrderedField), "k", "SHA-256"));
        assertEquals(EXPECTED, SignUtils.generateSignature(JSON.parseObject(ordered, Feature.OrderedField), "k", "SHA-256"));
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void unknownMethodThrows() throws Exception {

        SignUtils.generateSignature(JSON.parseObject("{\"a\":1}"), "k", "NO-SUCH-DIGEST");
    }
}
