// Stand-in for AndroidVideoCache (com.danikula:videocache, not served): how a cached URL is named.
package com.danikula.videocache.file;

/**
 * Gives the cache file name of a URL.
 */
public interface FileNameGenerator {
    String generate(String url);
}
