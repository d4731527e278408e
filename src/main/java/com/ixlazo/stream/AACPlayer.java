/*
 * Plays an AAC stream or file through the inherited decoder player by first turning the given
 * string into an input stream. A string with a colon after its first character is opened as a URL
 * connection and anything else as a local file. Either way the stream goes to the inherited
 * play(InputStream, int) and is closed when that returns or throws, and HTTP connections are also
 * disconnected.
 */
package com.ixlazo.stream;

import com.spoledge.aacdecoder.PlayerCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AACPlayer extends com.spoledge.aacdecoder.AACPlayer {

    public AACPlayer(PlayerCallback callback) {
        super(callback);
    }

    @Override
    public void play(String url, int decoderBufferSize) throws IOException, InterruptedException {
        if (url.indexOf(':') > 0) {
            URL link = new URL(url);
            URLConnection urlc = link.openConnection();
            prepareConnection(urlc);
            urlc.connect();
            InputStream is = null;

            try {
                processHeaders(urlc);
                is = getInputStream(urlc);
                play(is, decoderBufferSize);
            } finally {
                // Close and disconnect failures are swallowed so that an exception thrown here
                // cannot replace the one from play.
                try {
                    is.close();
                } catch (Throwable t) {
                }
                if (urlc instanceof HttpURLConnection) {
                    try {
                        ((HttpURLConnection) urlc).disconnect();
                    } catch (Throwable t) {
                    }
                }
            }
        } else {
            InputStream is = new FileInputStream(url);
            try {
                play(is, decoderBufferSize);
            } finally {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
