/*
 * Fetches the invitation list from the API and makes the local InvitedTo table match it. call()
 * performs the fetch, and onSuccess receives that list, clears the table, inserts the entries in
 * one transaction and posts SyncInvitedToCompleted when postToBus is set.
 */
package com.ixtator.eisentasks.api.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.InvitedToDao;

import java.util.List;

import roboguice.util.Ln;

public class SyncInvitedToRequest extends ApiRequest<List<InvitedTo>> {

    @Inject
    private DaoSession dao;

    @Inject
    private Bus bus;

    public SyncInvitedToRequest(Context ctx) {
        super(ctx);
    }

    @Override
    public List<InvitedTo> call() throws Exception {
        return getApi().getInvitedTo();
    }

    @Override
    protected void onSuccess(List<InvitedTo> invitedTo) throws Exception {
        super.onSuccess(invitedTo);

        Ln.i("Starting InvitedTo Sync - size: " + invitedTo.size());

        // delete everything and insert the server's entries
        InvitedToDao invitedToDao = dao.getInvitedToDao();
        // This is a full replace, not a merge: rows missing from the response are removed, and an
        // empty response leaves the table empty.
        invitedToDao.deleteAll();
        invitedToDao.insertInTx(invitedTo);

        if (postToBus) {
            bus.post(new SyncInvitedToCompleted());
        }
    }

    public static class SyncInvitedToCompleted {}

}
