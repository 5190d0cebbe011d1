package com.google.common.hash;

/** Empty superclass of com.google.common.util.concurrent.FuturesHelper (the futures helpers). */
public abstract class FuturesBase {
}
