/*
 * Fetches all users from the API and makes the local RemoteUser table match them. call() performs
 * the fetch, and onSuccess receives that list, clears the table, writes the users in one
 * transaction and posts SyncUsersCompleted when postToBus is set.
 */
package com.ixtator.eisentasks.api.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.RemoteUserDao;

import java.util.List;

import roboguice.util.Ln;

public class SyncUsersRequest extends ApiRequest<List<RemoteUser>> {

    @Inject
    private DaoSession dao;

    @Inject
    private Bus bus;

    public SyncUsersRequest(Context ctx) {
        super(ctx);
    }

    @Override
    public List<RemoteUser> call() throws Exception {
        return getApi().getUsers();
    }

    @Override
    protected void onSuccess(List<RemoteUser> users) throws Exception {
        super.onSuccess(users);

        Ln.i("Starting User Sync");

        // delete everything and insert the server's users
        RemoteUserDao userDao = dao.getRemoteUserDao();
        userDao.deleteAll();
        // Because this uses insert-or-replace, two entries in the response with the same key leave
        // one row, holding the later entry.
        userDao.insertOrReplaceInTx(users);

        if (postToBus) {
            bus.post(new SyncUsersCompleted());
        }
    }

    public static class SyncUsersCompleted {}

}
