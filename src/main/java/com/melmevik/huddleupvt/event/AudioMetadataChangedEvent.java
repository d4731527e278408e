package com.melmevik.huddleupvt.event;

import android.os.Bundle;

/**
 * Metadata of the playing stream, such as its StreamTitle.
 */
public class AudioMetadataChangedEvent {

	private final Bundle metadata;

	public AudioMetadataChangedEvent(Bundle metadata) {
		// The bundle is kept as given, so later changes to it show through.
		this.metadata = metadata;
	}

	public Bundle getMetadata() {
		return metadata;
	}
}
