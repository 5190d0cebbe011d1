/*
 * The four states an ad load can be in, timeout included.
 */
package com.valtetor.proxy.ad;

public enum AdLoadStatus {
    LOADING, SUCCESS, FAIL, TIMEOUT
}
