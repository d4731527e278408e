package com.janrain.android.engage.types;

/**
 * Stand-in for an activity that Janrain Engage publishes (sign-in is not rebuilt).
 */
public class JRActivityObject extends JRDictionary {

    private static final long serialVersionUID = 1L;
}
