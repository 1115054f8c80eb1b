/*
 * Declares an empty public class with no fields or methods.
 */
package com.melrerex.common.cache.pool;

public class SSDBHandle {

}
