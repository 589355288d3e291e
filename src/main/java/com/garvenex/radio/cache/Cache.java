/*
 * Declares an empty generic cache type that ExpiringCache implements.
 */
package com.garvenex.radio.cache;

public interface Cache<K, V> {

}
