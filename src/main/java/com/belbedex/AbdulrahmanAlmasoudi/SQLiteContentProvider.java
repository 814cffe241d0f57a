/*
 * Abstract ContentProvider base keeping a per-thread Boolean in inBatch.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();
}
