/*
 * Plain fields shaped for Gson: a top-level error with a code, a message and an array of
 * reason/message details.
 */
package com.sollalor.libs.YouTubeLibs;

public class JsonError {

    public static class Details {
        public String reason;
        public String message;
    }

    public static class Error {
        public Details[] errors;
        public int code;
        public String message;
    }

    public Error error;


}
