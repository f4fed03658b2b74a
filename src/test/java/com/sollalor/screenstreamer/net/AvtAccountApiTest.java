/*
 * Feeds JSON strings to ErrorResponse.fromJson and checks how each one maps to an ApiError, a code
 * and a status. The cases are a top-level code, a message nested under data, an unknown code, a
 * body with no error, and input that is not JSON.
 */
package com.sollalor.screenstreamer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AvtAccountApiTest {

    @Test
    public void errorResponseMapsCodesAndMessages() {
        AvtAccountApi.ErrorResponse top = AvtAccountApi.ErrorResponse.Companion.fromJson(
                "{\"code\":\"token_not_valid\",\"id\":401}");
        assertSame(AvtAccountApi.ApiError.TokenNotValidError.INSTANCE, top.error());
        assertEquals(401, top.status());

        // The message inside data is checked before data.code.
        AvtAccountApi.ErrorResponse nested = AvtAccountApi.ErrorResponse.Companion.fromJson(
                "{\"data\":{\"url\":\"/token\",\"status\":400,\"code\":\"parse_error\","
                        + "\"message\":\"Refresh Token is invalid or expired.\"}}");
        assertSame(AvtAccountApi.ApiError.RefreshTokenInvalidError.INSTANCE, nested.error());
        assertEquals("parse_error", nested.code());
        assertEquals(400, nested.status());

        AvtAccountApi.ErrorResponse unknown = AvtAccountApi.ErrorResponse.Companion.fromJson(
                "{\"code\":\"no_such_code\"}");
        assertSame(AvtAccountApi.ApiError.UnknownError.INSTANCE, unknown.error());

        AvtAccountApi.ErrorResponse none = AvtAccountApi.ErrorResponse.Companion.fromJson(
                "{\"status\":null}");
        // With no code or message the response counts as success, and the status falls back to 503
        // even though the body holds status as null.
        assertTrue(none.success());
        assertEquals(503, none.status());

        // Malformed JSON gives null, not an exception.
        assertNull(AvtAccountApi.ErrorResponse.Companion.fromJson("{not json"));
    }
}
