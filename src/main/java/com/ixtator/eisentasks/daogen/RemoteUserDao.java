/*
 * Maps RemoteUser objects to the REMOTE_USER table for the AbstractDao base class; id, email and
 * name are all nullable. Properties ordinals, CREATE TABLE columns, cursor offsets and 1-based
 * bind slots follow the same order, so email is ordinal 1, bind slot 2 and cursor offset plus 1.
 * Entities attached by the base class receive this DAO's session, which their invitation and
 * membership lists need.
 */
package com.ixtator.eisentasks.daogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table REMOTE_USER.
 */
public class RemoteUserDao extends AbstractDao<RemoteUser, Long> {

    public static final String TABLENAME = "REMOTE_USER";

    /**
     * Properties of entity RemoteUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Email = new Property(1, String.class, "email", false, "EMAIL");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
    };

    private DaoSession daoSession;

    public RemoteUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id has a constraint; email and name accept NULL and duplicates, so the table does
        // not limit itself to one row per email.
        db.execSQL("CREATE TABLE " + constraint + "'REMOTE_USER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'EMAIL' TEXT," + // 1: email
                "'NAME' TEXT);"); // 2: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REMOTE_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RemoteUser entity) {
        // Resets every slot to NULL first, so a user with a null email or name stores NULL instead
        // of the previous statement's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            // Example: RemoteUser(null, null, "x") binds only slot 3; slots 1 and 2 stay NULL, and
            // SQLite assigns the row id.
            stmt.bindString(2, email);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
    }

    @Override
    protected void attachEntity(RemoteUser entity) {
        super.attachEntity(entity);
        // Without this, the user's getInvitedToList and getMemberOfList would throw DaoException
        // because the entity is detached.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RemoteUser readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward, in the order of Properties.
        RemoteUser entity = new RemoteUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // email
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RemoteUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RemoteUser entity, long rowId) {
        // Stores SQLite's row id in the entity after insert; for example, an insert that gets row
        // 9 leaves getId() returning 9.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RemoteUser entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
