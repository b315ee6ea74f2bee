package com.gardario.Music70s.radio;

import java.util.Locale;

public class TimeFormatter {

    /** A position in milliseconds as "m:ss". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
