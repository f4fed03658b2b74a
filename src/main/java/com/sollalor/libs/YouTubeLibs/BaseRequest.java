package com.sollalor.libs.YouTubeLibs;

import com.google.api.client.json.JsonFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base request with YouTube API.
 */
abstract class BaseRequest<T> {
    private String part;
    private YouTube youtube;
    private Map<String, String> params;

    /**
     * Constructor.
     *
     * @param youtube YouTube
     * @param a_part  Part
     */
    BaseRequest(YouTube youtube, String a_part) {
        // Part and youtube must be set before the appends below, which read them through getPart
        // and getToken.
        part = a_part;
        this.youtube = youtube;

        params = new HashMap<String, String>();
        // A null part is not sent, since append removes keys with null values.
        append("part", getPart());
        // access_token is added only when a YouTube with a token was given.
        if (getToken() != null) {
            append("access_token", getToken().access_token);
        }
    }

    public YouTube getYouTube() {
        return youtube;
    }

    public String getPart() {
        return part;
    }

    public YouTubeToken getToken() {
        return getYouTube() != null ? getYouTube().getToken() : null;
    }

    public abstract T execute() throws HttpErrorException, IOException;

    public JsonFactory getFactory() {
        // Without a YouTube, the shared YouTubeAPI factory is used.
        return getYouTube() != null ? getYouTube().getFactory() : YouTubeAPI.JSON_FACTORY;
    }

    /**
     * Parses JSON object into data object.
     *
     * @param json Json object in string type
     * @param type Interested data object type
     * @return Data object
     */
    T parseJsonObject(String json, Class<T> type) throws IOException {
        // Null JSON yields null rather than a parse.
        return json != null ? getFactory().fromString(json, type) : null;
    }

    /**
     * Appends parameters into form.
     *
     * @param key   key to be appended
     * @param value to be appended
     */
    void append(String key, String value) {
        if (value != null) {
            params.put(key, value);
        } else {
            params.remove(key);
        }
    }

    /**
     * Builds url by inner form with url prefix.
     *
     * @param urlPrefix The target URL
     * @return The URL to be opened
     */
    String buildUrl(String urlPrefix) {
        // A null prefix gives null; with no params the prefix comes back unchanged.
        if (urlPrefix == null) {
            return null;
        }

        if ((params != null) && (params.size() != 0)) {
            StringBuffer temp = new StringBuffer();
            try {
                // HashMap order, so parameter order in the URL is not fixed. Only values are
                // encoded, in UTF-8; keys go in as given.
                for (Map.Entry<String, String> item : params.entrySet()) {
                    temp.append(item.getKey());
                    temp.append("=");
                    temp.append(URLEncoder.encode(item.getValue(), "UTF-8"));
                    temp.append("&");
                }
                // Drops the trailing "&": {part=snippet} gives "prefix?part=snippet".
                temp.deleteCharAt(temp.length() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // append the form
            urlPrefix = String.format("%s?%s", urlPrefix, temp.toString());
        }

        return urlPrefix;
    }
}
