/*
 * Data holder pairing an integer ask value with a remaining string.
 */
package com.valtetor.proxy.bean

data class TimeTips(val ask: Int, val remaining: String)
