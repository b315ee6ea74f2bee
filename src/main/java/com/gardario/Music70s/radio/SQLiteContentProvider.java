package com.gardario.Music70s.radio;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value, which starts as null.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
