/*
 * Abstract ContentProvider base with a per-thread Boolean that starts unset on each thread.
 */
package com.mivorio.dev662530.app754365;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
