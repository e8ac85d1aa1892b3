/*
 * Keeps one eagerly created AdvertisementManager; the private constructor leaves getInstance as
 * the only way to reach it.
 */
package com.dalteria.ads.adverts;

public class AdvertisementManager {

    private static final AdvertisementManager instance = new AdvertisementManager();

    public static AdvertisementManager getInstance() {
        return instance;
    }

    private AdvertisementManager() {}
}
