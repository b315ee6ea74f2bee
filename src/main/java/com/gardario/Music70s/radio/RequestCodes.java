package com.gardario.Music70s.radio;

import java.util.concurrent.atomic.AtomicInteger;

/** A fresh request code for each pending intent. */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
