package com.melmevik.huddleupvt.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Wraps a bus so that events posted from any thread, such as JavaScript calls, are delivered on
 * the main thread.
 */
public class MainThreadBus extends Bus {

	private final Bus bus;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MainThreadBus(Bus bus) {
		this.bus = bus;
	}

	@Override
	public void register(Object object) {
		// Registration goes to the wrapped bus, so subscribers of BusProvider's bus get these
		// posts.
		bus.register(object);
	}

	@Override
	public void unregister(Object object) {
		bus.unregister(object);
	}

	@Override
	public void post(final Object event) {
		// On the main thread the post is delivered at once. From any other thread it is queued, so
		// it arrives after the caller returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bus.post(event);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					bus.post(event);
				}
			});
		}
	}
}
