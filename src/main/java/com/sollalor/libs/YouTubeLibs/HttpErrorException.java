/*
 * Turns an HTTP error body into an exception: the raw text becomes the message, and Gson parses it
 * into a JsonError when it is valid JSON. The getters read through the parsed error and return 0
 * or null when parsing failed or a part is absent. The detail getters use only the first entry of
 * the errors array.
 */
package com.sollalor.libs.YouTubeLibs;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

@SuppressWarnings("unused")
public class HttpErrorException extends Exception {
    private JsonError error;

    public HttpErrorException(String response) {
        super(response);

        Gson gson = new Gson();
        try {
            // Malformed JSON is logged instead of thrown, so error stays null and every getter
            // falls back to its default.
            error = gson.fromJson(response, JsonError.class);
        } catch (JsonSyntaxException ex) {
            Log.e("HttpErrorException", "parse: " + ex.getMessage());
            Log.e("HttpErrorException", "original string: " + response);
        }
    }

    public JsonError.Error getError() {
        return (error != null) ? error.error : null;
    }

    /**
     * 0 covers both a body that could not be parsed and a parsed body with no code field.
     */
    public int getErrorCode() {
        return (getError() != null) ? getError().code : 0;
    }

    @SuppressWarnings("SameReturnValue")
    public String getErrorMessage() {
        return (getError() != null) ? getError().message : null;
    }

    private boolean hasDetails() {
        return (getError() != null)
            && (getError().errors != null) && (getError().errors.length > 0);
    }

    public String getDetailReason() {
        return hasDetails() ? getError().errors[0].reason : null;
    }

    public String getDetailMessage() {
        return hasDetails() ? getError().errors[0].message : null;
    }
}
