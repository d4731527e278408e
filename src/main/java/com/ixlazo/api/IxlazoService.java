/*
 * Retrofit interface that fetches the latest app configuration, sending fixed device_type and
 * aspect_ratio query values along with the five per-call parameters.
 */
package com.ixlazo.api;

import retrofit.http.GET;
import retrofit.http.Query;

public interface IxlazoService {
    @GET("/v4/api/applications/configuration/latest-version.json?device_type=android&aspect_ratio=wide")
    LatestVersion getLatestVersion(@Query("nid") long nid, @Query("version") int version,
            @Query("screen_density") String screenDensity,
            @Query("baseConfigurationId") long baseConfigurationId,
            @Query("bundleType") String bundleType);
}
