/*
 * Single-method callback that receives a string key together with the CacheItem status it now has.
 */
package com.obnelix.rekamansuarahantu;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
