/*
 * Maps MemberOf rows, each linking a user id to a workgroup id, to the MEMBER_OF table, and
 * answers the two lookups that list memberships by user id and by workgroup id. Each lookup query
 * is built once and cached in a field shared by all callers. Before it runs, it is copied for the
 * current thread and given its parameter. Both link columns are NOT NULL and held as primitive
 * longs, so they are always bound and read without null checks; only the id may be null.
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
 * DAO for table MEMBER_OF: a remote user's memberships.
 */
public class MemberOfDao extends AbstractDao<MemberOf, Long> {

    public static final String TABLENAME = "MEMBER_OF";

    /**
     * Properties of entity MemberOf.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property WorkgroupId = new Property(2, long.class, "workgroupId", false, "WORKGROUP_ID");
    };

    private DaoSession daoSession;

    /**
     * Lookup queries, one per relationship, built on first use under the DAO's lock and reused for
     * the DAO's lifetime.
     */
    private Query<MemberOf> remoteUser_MemberOfListQuery;
    private Query<MemberOf> workgroup_MemberOfListQuery;

    public MemberOfDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MEMBER_OF' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' INTEGER NOT NULL ," + // 1: userId
                "'WORKGROUP_ID' INTEGER NOT NULL );"); // 2: workgroupId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEMBER_OF'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MemberOf entity) {
        // Clearing first matters only for the id: a null id leaves slot 1 NULL, so SQLite assigns
        // one.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // userId and workgroupId are primitives, so slots 2 and 3 are bound for every entity,
        // matching their NOT NULL columns.
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getWorkgroupId());
    }

    @Override
    protected void attachEntity(MemberOf entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MemberOf readEntity(Cursor cursor, int offset) {
        MemberOf entity = new MemberOf( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // userId
            cursor.getLong(offset + 2) // workgroupId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MemberOf entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setWorkgroupId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MemberOf entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MemberOf entity) {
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
    
    /** Internal query to resolve the "memberOfList" to-many relationship of RemoteUser. */
    public List<MemberOf> _queryRemoteUser_MemberOfList(long userId) {
        // Only the creation is locked; two threads calling at once still build the query only
        // once, and later calls go straight to the copy.
        synchronized (this) {
            if (remoteUser_MemberOfListQuery == null) {
                QueryBuilder<MemberOf> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real user id is filled in by
                // setParameter below.
                queryBuilder.where(Properties.UserId.eq(null));
                remoteUser_MemberOfListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy for this thread, so setting the parameter here cannot
        // change a query another thread is running. Example: a call with 3 lists every row whose
        // USER_ID is 3, or an empty list if there is none.
        Query<MemberOf> query = remoteUser_MemberOfListQuery.forCurrentThread();
        query.setParameter(0, userId);
        return query.list();
    }

    /** Internal query to resolve the "memberOfList" to-many relationship of Workgroup. */
    public List<MemberOf> _queryWorkgroup_MemberOfList(long workgroupId) {
        // Same pattern as the user lookup, applied to WORKGROUP_ID; a call with 8 returns every
        // membership of workgroup 8.
        synchronized (this) {
            if (workgroup_MemberOfListQuery == null) {
                QueryBuilder<MemberOf> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.WorkgroupId.eq(null));
                workgroup_MemberOfListQuery = queryBuilder.build();
            }
        }
        Query<MemberOf> query = workgroup_MemberOfListQuery.forCurrentThread();
        query.setParameter(0, workgroupId);
        return query.list();
    }

}
