package com.ixtator.eisentasks.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.ads.KissMyAdsView;

import roboguice.inject.InjectView;

/**
 * A fragment class which shows a notice if you deny requisite permissions.
 */
public class PermissionDeniedFragment extends RoboSherlockFragment {

	/**
	 * Injected from the permissiondenied layout, so it is set only once onCreateView has returned
	 * that view.
	 */
	@InjectView(R.id.ads_view)
	private KissMyAdsView adsView;

	/**
	 * newInstance constructor for creating PermissionDeniedFragment
	 * 
	 * @return the permission denied fragment
	 */
	public static PermissionDeniedFragment newInstance() {
		return new PermissionDeniedFragment();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The ad loads here, after the view exists, so the injected adsView is available.
		adsView.loadAd();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.permissiondenied, container,
				false);

		return view;
	}
}
