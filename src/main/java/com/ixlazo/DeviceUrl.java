package com.ixlazo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceUrl {

    private static final String URL_PREFIX = "device://";

    private JSONObject paramsJson;

    private String method;
    private String handler;
    private String url;

    public DeviceUrl(String urlString) {
        createFromUrl(urlString);
    }

    private void createFromUrl(String url) {
        this.url = url;

        String pathString = url.substring(URL_PREFIX.length());

        String[] elements = pathString.split("/");

        this.handler = elements[0];
        this.method = elements[1];

        paramsJson = null;

        // Segments between the method and the last one are skipped; malformed JSON leaves
        // paramsJson null.
        if (elements.length >= 3) {
            try {
                paramsJson = getJson(elements[elements.length - 1]);
            } catch (JSONException e) {
                e.printStackTrace();
                paramsJson = null;
            }
        }
    }

    private JSONObject getJson(String url) throws JSONException {
        String decodedUrl = null;

        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // Decoding after the split keeps encoded slashes inside the JSON intact; a top-level value
        // that is not an object makes this cast throw.
        return (JSONObject) new JSONTokener(decodedUrl).nextValue();
    }

    public String getHandler() {
        return handler;
    }

    public String getMethod() {
        return method;
    }

    public JSONObject getParamsJson() {
        return paramsJson;
    }

    public String getUrl() {
        return url;
    }
}
