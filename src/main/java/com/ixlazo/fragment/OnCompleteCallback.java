/*
 * Receives a finished download's file path, or null when it failed.
 */
package com.ixlazo.fragment;

public interface OnCompleteCallback {

	void onComplete(String path);
}
