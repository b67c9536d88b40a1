/*
 * Immutable holder of one local file path, handed to download listeners.
 */
package com.ralvaza;

/**
 * Where a resolved track is played from.
 */
final class ResolvedItem {
    final String path; // the local path of the cached file

    ResolvedItem(String path) {
        this.path = path;
    }
}
