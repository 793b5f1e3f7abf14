/*
 * Maps InvitedTo entities to rows of INVITED_TO, each row linking a user id to a workgroup id.
 * AbstractDao drives this class: bindValues fills insert and update statements, readKey and
 * readEntity turn cursor rows back into entities, and updateKeyAfterInsert copies the new row id
 * into the entity. attachEntity gives each loaded entity the session so its relations can load.
 * The two cached queries serve the to-many lists of a RemoteUser and of a Workgroup.
 */
package com.ixtator.eisentasks.daogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table INVITED_TO: a remote user's pending invitations.
 */
public class InvitedToDao extends AbstractDao<InvitedTo, Long> {

    public static final String TABLENAME = "INVITED_TO";

    /**
     * Properties of entity InvitedTo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 equal the column order of the CREATE statement and the cursor offsets in
         * readEntity; the bind index is always the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property WorkgroupId = new Property(2, long.class, "workgroupId", false, "WORKGROUP_ID");
    };

    /**
     * Kept so that attachEntity can hand it to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and reused by every call after that.
     */
    private Query<InvitedTo> remoteUser_InvitedToListQuery;
    private Query<InvitedTo> workgroup_InvitedToListQuery;

    public InvitedToDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An _id declared as INTEGER PRIMARY KEY is SQLite's row id, so an insert without an id
        // gets a new one assigned.
        db.execSQL("CREATE TABLE " + constraint + "'INVITED_TO' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' INTEGER NOT NULL ," + // 1: userId
                "'WORKGROUP_ID' INTEGER NOT NULL );"); // 2: workgroupId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INVITED_TO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, InvitedTo entity) {
        // Clears whatever the reused statement still holds, so a null id below stays NULL instead
        // of keeping an earlier entity's id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite picks the row id.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getWorkgroupId());
    }

    @Override
    protected void attachEntity(InvitedTo entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; with offset 0, _id is
        // column 0 and WORKGROUP_ID is column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public InvitedTo readEntity(Cursor cursor, int offset) {
        InvitedTo entity = new InvitedTo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // userId
            cursor.getLong(offset + 2) // workgroupId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, InvitedTo entity, int offset) {
        // Fills an existing entity in place, using the same offsets as the path that creates a new
        // entity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setWorkgroupId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(InvitedTo entity, long rowId) {
        // rowId is the id bound earlier or the one SQLite assigned, and the entity keeps it from
        // now on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(InvitedTo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows AbstractDao to run updates on these entities.
        return true;
    }
    
    /** Internal query to resolve the "invitedToList" to-many relationship of RemoteUser. */
    public List<InvitedTo> _queryRemoteUser_InvitedToList(long userId) {
        // The lock only ensures the shared query is built once; the query itself runs outside the
        // lock.
        synchronized (this) {
            if (remoteUser_InvitedToListQuery == null) {
                QueryBuilder<InvitedTo> queryBuilder = queryBuilder();
                // eq(null) is a placeholder parameter that each call fills through setParameter(0,
                // …).
                queryBuilder.where(Properties.UserId.eq(null));
                remoteUser_InvitedToListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter does
        // not race with other threads.
        Query<InvitedTo> query = remoteUser_InvitedToListQuery.forCurrentThread();
        query.setParameter(0, userId);
        // Returns every invitation row of the user, or an empty list when there are none.
        return query.list();
    }

    /** Internal query to resolve the "invitedToList" to-many relationship of Workgroup. */
    public List<InvitedTo> _queryWorkgroup_InvitedToList(long workgroupId) {
        synchronized (this) {
            if (workgroup_InvitedToListQuery == null) {
                QueryBuilder<InvitedTo> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.WorkgroupId.eq(null));
                workgroup_InvitedToListQuery = queryBuilder.build();
            }
        }
        Query<InvitedTo> query = workgroup_InvitedToListQuery.forCurrentThread();
        query.setParameter(0, workgroupId);
        return query.list();
    }

}
