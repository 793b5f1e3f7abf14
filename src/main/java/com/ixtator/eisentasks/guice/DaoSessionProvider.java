/*
 * Guice provider that hands out whatever DaoSession the injected DaoFactory's getSession()
 * returns, asked afresh on each get() call.
 */
package com.ixtator.eisentasks.guice;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixtator.eisentasks.core.DaoFactory;
import com.ixtator.eisentasks.daogen.DaoSession;

public class DaoSessionProvider implements Provider<DaoSession> {

	@Inject private DaoFactory dao;
	
	@Override
	public DaoSession get() {
		return dao.getSession();
	}
}
