/*
 * Guice bindings: DaoSession and SQLiteDatabase are obtained through providers backed by
 * DaoFactory, and a single Bus instance is shared within the injector.
 */
package com.ixtator.eisentasks.guice;

import android.database.sqlite.SQLiteDatabase;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.daogen.DaoSession;

public class EisentasksModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(DaoSession.class).toProvider(DaoSessionProvider.class);
		bind(SQLiteDatabase.class).toProvider(SQLiteDatabaseProvider.class);
		bind(Bus.class).in(Singleton.class); // The bus needs to be a singleton.
	}
}
