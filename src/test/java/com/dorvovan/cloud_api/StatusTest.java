/*
 * Checks that Status.desc gives the listed text for a known code, and "Unknown Status (n)" with
 * the number for any other code.
 */
package com.dorvovan.cloud_api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StatusTest {

    @Test
    public void descGivesListedTextOrUnknownFallback() {

        assertEquals("Signature verification failed, the signature is incorrect, please make a correct request.",
                     new Status().desc(Status.BAD_SIGNATURE));
        assertEquals("Unknown Status (1234)", new Status().desc(1234));
    }
}
