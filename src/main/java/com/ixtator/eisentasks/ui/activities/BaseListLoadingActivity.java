/*
 * Base for list screens fed by a loader. onCreate starts loader 0 with this activity as its
 * callbacks, and refresh restarts it to load again. Each finished load goes to the subclass's
 * setList. The subclass must still supply onCreateLoader from the callbacks interface.
 */
package com.ixtator.eisentasks.ui.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.madgag.android.listviews.ViewHoldingListAdapter;

import java.util.List;

/**
 * Override setList and adapterFor() to show list in Activity..
 */
public abstract class BaseListLoadingActivity<E> extends BaseActivity
		implements LoaderManager.LoaderCallbacks<List<E>> {
	public BaseListLoadingActivity(int contentViewId, boolean updateBar) {
		super(contentViewId, updateBar);
	}

	protected abstract ViewHoldingListAdapter<E> adapterFor(List<E> eventList);

	protected abstract void setList(List<E> list);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	public void refresh() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onLoadFinished(Loader<List<E>> listLoader, List<E> eventList) {
		setList(eventList);
	}

	@Override
	public void onLoaderReset(Loader<List<E>> listLoader) {
	}
}
