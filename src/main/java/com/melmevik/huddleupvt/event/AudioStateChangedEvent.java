package com.melmevik.huddleupvt.event;

/**
 * The audio player's new state code.
 */
public class AudioStateChangedEvent {

	private final int state;

	public AudioStateChangedEvent(int state) {
		// Final, so each event keeps the state it was posted with.
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
