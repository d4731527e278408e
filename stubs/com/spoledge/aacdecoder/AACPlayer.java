package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the AAC decoder and renderer (not served; audio output is a device's part): it
 * reads the stream without decoding or playing it, and reports to the callback as a player
 * would.
 */
public class AACPlayer {

    public static final int DEFAULT_DECODE_BUFFER_SIZE = 3000;

    protected final PlayerCallback playerCallback;

    private volatile boolean stopped;
    private boolean metadataEnabled = true;

    public AACPlayer(PlayerCallback callback) {
        playerCallback = callback;
    }

    public void setMetadataEnabled(boolean enabled) {
        metadataEnabled = enabled;
    }

    /**
     * Plays on a thread of its own; errors go to playerException.
     */
    public void playAsync(final String url) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play(url, DEFAULT_DECODE_BUFFER_SIZE);
                } catch (Exception e) {
                    playerCallback.playerException(e);
                }
            }
        }, "AACPlayer").start();
    }

    public void play(String url, int decoderBufferSize) throws IOException, InterruptedException {
        URLConnection connection = new URL(url).openConnection();
        prepareConnection(connection);
        processHeaders(connection);
        InputStream in = getInputStream(connection);
        try {
            play(in, decoderBufferSize);
        } finally {
            in.close();
        }
    }

    public void stop() {
        stopped = true;
    }

    /** Asks a shoutcast server for metadata when it is enabled. */
    protected void prepareConnection(URLConnection connection) {
        if (metadataEnabled) {
            connection.setRequestProperty("Icy-MetaData", "1");
        }
    }

    /** Reports the stream's name as its title when metadata is enabled. */
    protected void processHeaders(URLConnection connection) {
        String name = connection.getHeaderField("icy-name");
        if (metadataEnabled && name != null) {
            playerCallback.playerMetadata("StreamTitle", name);
        }
    }

    protected InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    /**
     * Reads the stream until it ends or stop() is called.
     */
    public void play(InputStream in, int decoderBufferSize) throws IOException {
        playerCallback.playerStarted();
        byte[] buffer = new byte[4096];
        int total = 0;
        try {
            int count;
            // Unlike the library, which decodes and plays the audio and calls playerPCMFeedBuffer,
            // this stub only counts the bytes read and passes that count as perf.
            while (!stopped && (count = in.read(buffer)) != -1) {
                total += count;
            }
        } finally {
            playerCallback.playerStopped(total);
        }
    }
}
