package com.google.common.hash;

/** Empty superclass of com.google.common.util.concurrent.h_2 (the futures helpers). */
public abstract class c_2 {
}
