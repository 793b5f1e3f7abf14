/*
 * Fetches the membership list from the API and makes the local MemberOf table match it. call()
 * performs the fetch, and onSuccess receives that list, clears the table, inserts the entries in
 * one transaction and posts SyncMemberOfCompleted when postToBus is set.
 */
package com.ixtator.eisentasks.api.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.MemberOfDao;

import java.util.List;

import roboguice.util.Ln;

public class SyncMemberOfRequest extends ApiRequest<List<MemberOf>> {

    @Inject
    private DaoSession dao;

    @Inject
    private Bus bus;

    public SyncMemberOfRequest(Context ctx) {
        super(ctx);
    }

    @Override
    public List<MemberOf> call() throws Exception {
        return getApi().getMemberOf();
    }

    @Override
    protected void onSuccess(List<MemberOf> memberOf) throws Exception {
        super.onSuccess(memberOf);

        Ln.i("Starting MemberOf Sync - size: " + memberOf.size());

        // delete everything and insert the server's entries
        MemberOfDao memberOfDao = dao.getMemberOfDao();
        // This is a full replace, not a merge: memberships missing from the response are removed,
        // and an empty response leaves the table empty.
        memberOfDao.deleteAll();
        memberOfDao.insertInTx(memberOf);

        if (postToBus) {
            bus.post(new SyncMemberOfCompleted());
        }
    }

    public static class SyncMemberOfCompleted {}

}
