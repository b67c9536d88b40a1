/*
 * Mutable record whose fields the package reads and writes directly; a fresh item, as empty()
 * returns, has an empty file name, item number 0, flag false and READY status.
 */
package com.ralvaza;

/**
 * One entry of an AudioCacheMap: the local file name of a track, its item number, its flag (the
 * file is downloaded) and its status.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    int itemNumber;
    boolean flag;
    Status status = Status.READY;

    /**
     * @return a new item with no file, as returned when there is no entry
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
