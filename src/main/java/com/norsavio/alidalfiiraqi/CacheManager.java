package com.norsavio.alidalfiiraqi;

/**
 * A cache request a screen holds while it waits on the cache service; the screen drops it when
 * the service disconnects.
 */
interface CacheManager {
}
