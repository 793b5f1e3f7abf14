/*
 * Ties the database schema together. It creates and drops all eight tables, registers the matching
 * DAO classes for schema version 1, and opens sessions over one database. An OpenHelper subclass
 * builds the tables on first open. The DaoMaster is then made from the opened database, and
 * newSession hands out DaoSessions that share its registered DAO configurations.
 */
package com.ixtator.eisentasks.daogen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Tables are created one after another in this order; an ifNotExists of false makes any
        // CREATE throw when its table already exists.
        LocalUserDao.createTable(db, ifNotExists);
        LocalTaskDao.createTable(db, ifNotExists);
        RemoteUserDao.createTable(db, ifNotExists);
        WorkgroupDao.createTable(db, ifNotExists);
        MemberOfDao.createTable(db, ifNotExists);
        InvitedToDao.createTable(db, ifNotExists);
        RemoteTaskDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        LocalUserDao.dropTable(db, ifExists);
        LocalTaskDao.dropTable(db, ifExists);
        RemoteUserDao.dropTable(db, ifExists);
        WorkgroupDao.dropTable(db, ifExists);
        MemberOfDao.dropTable(db, ifExists);
        InvitedToDao.dropTable(db, ifExists);
        RemoteTaskDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
    }

    /**
     * Creates all tables for a new database; subclasses decide what an upgrade does.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        /**
         * Passing SCHEMA_VERSION makes SQLiteOpenHelper call onUpgrade whenever an older version
         * is stored, and subclasses have to supply that method.
         */
        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only for a database with no stored version, so plain CREATE TABLE
            // statements are used without IF NOT EXISTS.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Every registered class gets a DaoConfig in daoConfigMap; a DAO left out here would have
        // no configuration in any session.
        super(db, SCHEMA_VERSION);
        registerDaoClass(LocalUserDao.class);
        registerDaoClass(LocalTaskDao.class);
        registerDaoClass(RemoteUserDao.class);
        registerDaoClass(WorkgroupDao.class);
        registerDaoClass(MemberOfDao.class);
        registerDaoClass(InvitedToDao.class);
        registerDaoClass(RemoteTaskDao.class);
        registerDaoClass(NotificationDao.class);
    }

    public DaoSession newSession() {
        // With Session scope, loading the same row twice within one session returns the same
        // entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
