package com.melmevik.huddleupvt.event;

import com.squareup.otto.Bus;

/**
 * Holds the app's one event bus.
 */
public final class BusProvider {

	/**
	 * Otto's Bus delivers on the main thread by default. Posts from other threads go through
	 * MainThreadBus.
	 */
	private static final Bus BUS = new Bus();

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}
}
