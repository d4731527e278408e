package com.melmevik.huddleupvt.event;

import org.json.JSONObject;

/**
 * A URL for the web view to load; JavaScript calls are "javascript:" URLs.
 */
public class WebViewLoadEvent {

	private final String url;

	public WebViewLoadEvent(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Builds a call of the JavaScript function fn with each argument as a JavaScript literal:
	 * strings quoted and escaped, a JSONObject as an object, an enum by its name.
	 */
	public static WebViewLoadEvent asJsFunction(String fn, Object... args) {
		// Arguments are joined by commas with no spaces; with no arguments asJsFunction("fn")
		// gives "javascript:fn()".
		StringBuilder js = new StringBuilder("javascript:").append(fn).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				js.append(',');
			}
			js.append(toJsLiteral(args[i]));
		}
		return new WebViewLoadEvent(js.append(')').toString());
	}

	/**
	 * Null becomes JavaScript null; JSONObject, Number and Boolean already print as literals;
	 * anything else goes through JSONObject.quote, so quotes and backslashes inside are escaped.
	 */
	private static String toJsLiteral(Object arg) {
		if (arg == null) {
			return "null";
		}
		if (arg instanceof JSONObject || arg instanceof Number || arg instanceof Boolean) {
			return arg.toString();
		}
		if (arg instanceof Enum) {
			return JSONObject.quote(((Enum<?>) arg).name());
		}
		return JSONObject.quote(arg.toString());
	}
}
