package com.janrain.android.engage.net.async;

import java.util.HashMap;

/**
 * Stand-in for the headers of Janrain Engage's token URL response (sign-in is not rebuilt).
 */
public class HttpResponseHeaders extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
