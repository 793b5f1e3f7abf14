/*
 * Guice provider that hands out whatever SQLiteDatabase the injected DaoFactory's getDb() returns,
 * asked afresh on each get() call.
 */
package com.ixtator.eisentasks.guice;

import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixtator.eisentasks.core.DaoFactory;

public class SQLiteDatabaseProvider implements Provider<SQLiteDatabase> {

	@Inject private DaoFactory dao;
	
	@Override
	public SQLiteDatabase get() {
		return dao.getDb();
	}
}
