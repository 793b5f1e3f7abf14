package com.ixtator.eisentasks.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.ixtator.eisentasks.daogen.DaoMaster;
import com.ixtator.eisentasks.daogen.DaoSession;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

@ContextSingleton
public class DaoFactory {

    @Inject
    Context mContext;

    /**
     * Static rather than per instance, so whichever context first reaches getDb supplies the
     * Context for the helper.
     */
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static SQLiteDatabase db;

    public DaoSession getSession() {
        if (daoSession == null) {
            synchronized (DaoFactory.class) {
                if (daoSession == null) {
                    daoMaster = new DaoMaster(getDb());
                    daoSession = daoMaster.newSession();
                }
            }
        }
        return daoSession;
    }

    public SQLiteDatabase getDb() {
        if (db == null) {
            synchronized (DaoFactory.class) {
                if (db == null) {
                    MyOpenHelper helper = new MyOpenHelper(mContext, "todo-db", null);
                    db = helper.getWritableDatabase();
                }
            }
        }
        return db;
    }

    static class MyOpenHelper extends DaoMaster.OpenHelper {
        public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Ln.i("Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Passing true drops only tables that exist; onCreate then rebuilds the schema empty.
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }
}
