/*
 * Shows an invitation to a workgroup with yes and no buttons and sends the user's answer to the
 * server. Both answers follow the same path: the buttons are disabled, and an ApiRequest calls
 * accept or reject with the workgroup id. On success a SyncAllRequest refreshes local data. On an
 * exception or interruption the buttons are enabled again so the user can answer once more. An ad
 * view in the layout is loaded once the activity is created.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.ads.KissMyAdsView;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.sync.SyncAllRequest;
import com.ixtator.eisentasks.daogen.Workgroup;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class InvitedToWorkgroupFragment extends RoboSherlockFragment implements View.OnClickListener {

	public static InvitedToWorkgroupFragment newInstance(Workgroup workgroup) {
		InvitedToWorkgroupFragment f = new InvitedToWorkgroupFragment();

		Bundle args = new Bundle();
		args.putSerializable("workgroup", workgroup);
		f.setArguments(args);
		return f;
	}

	private Workgroup workgroup;

	@InjectView(R.id.button_yes)
	private Button buttonYes;
	@InjectView(R.id.button_no)
	private Button buttonNo;

	@InjectView(R.id.ads_view)
	private KissMyAdsView adsView;

	/**
	 * The injected buttons and ad view are used here rather than in onCreate, because they exist
	 * only after onCreateView has inflated the layout.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		workgroup = (Workgroup) getArguments().getSerializable("workgroup");
		buttonYes.setOnClickListener(this);
		buttonNo.setOnClickListener(this);
		adsView.loadAd();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.invitedtoworkgroup, container, false);
	}

	@Override
	public void onClick(View v) {
		if (v == buttonYes) {
			acceptInvitation();
		} else if (v == buttonNo) {
			rejectInvitation();
		}
	}


	/**
	 * Disabling both buttons while a request runs keeps a second answer from being sent before the
	 * first one finishes.
	 */
	private void toggleButtonsEnabledState(boolean state) {
		buttonYes.setEnabled(state);
		buttonNo.setEnabled(state);
	}
	
	public void acceptInvitation() {
		Ln.d("Yes clicked");

		toggleButtonsEnabledState(false);
		new ApiRequest<Void>(getActivity()) {

			@Override
			public Void call() throws Exception {
				getApi().acceptInvitation(workgroup.getId());
				return null;
			}
			@Override
			protected void onSuccess(Void t) throws Exception {
				super.onSuccess(t);
				new SyncAllRequest(getActivity()).execute();			
			}
			
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				toggleButtonsEnabledState(true);
			}

			@Override
			protected void onInterrupted(Exception e) {
				super.onInterrupted(e);
				toggleButtonsEnabledState(true);
			}


		}.execute();
	}

	/**
	 * Follows the same steps as acceptInvitation but calls the reject endpoint.
	 */
	public void rejectInvitation() {
		Ln.d("No clicked");

		toggleButtonsEnabledState(false);
		new ApiRequest<Void>(getActivity()) {

			@Override
			public Void call() throws Exception {
				getApi().rejectInvitation(workgroup.getId());
				return null;
			}

			@Override
			protected void onSuccess(Void t) throws Exception {
				super.onSuccess(t);
				new SyncAllRequest(getActivity()).execute();
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				toggleButtonsEnabledState(true);
			}

			@Override
			protected void onInterrupted(Exception e) {
				super.onInterrupted(e);
				toggleButtonsEnabledState(true);
			}
		}.execute();
	}
}
