/*
 * Serializable data holder for a latest-configuration result: configuration id, screen density,
 * url, modification time, critical flag and hash.
 */
package com.ixlazo.api;

import java.io.Serializable;
import java.util.Date;

public class LatestVersion implements Serializable {
    private static final long serialVersionUID = 3992025728741756733L;

    public long configurationId;

    public String screenDensity;
    public String url;

    public Date modificationTime;

    public boolean critical;

    public String hash;
}
