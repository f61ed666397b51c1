/*
 * Declares the operations on the audio cache that a bound client may call, each keyed by the URI
 * an item was or will be downloaded from: queuing a download, changing an item's size, status or
 * pin, deleting it, and asking where and whether it is stored.
 */
package com.obnelix.rekamansuarahantu;

/**
 * What a bound client can do with the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheControl {
    boolean requestDownload(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPinned(String fromUri, boolean pinned);

    boolean deleteItem(String fromUri);

    boolean isItemDownloaded(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    String getCachePath();
}
