/*
 * Maps Workgroup entities to the WORKGROUP SQLite table for the greenDAO base class. createTable
 * and dropTable manage the schema. bindValues writes an entity into a prepared statement, and the
 * readEntity methods build or fill an entity from a cursor. All of them share one column order:
 * id, name, invited, deleted, type, leaderId. Each entity the base class attaches gets the
 * DaoSession, which is what lets Workgroup resolve its relations.
 */
package com.ixtator.eisentasks.daogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WORKGROUP.
 */
public class WorkgroupDao extends AbstractDao<Workgroup, Long> {

    public static final String TABLENAME = "WORKGROUP";

    /**
     * Properties of entity Workgroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal of each Property matches the column position in createTable, the cursor
         * offset in readEntity and, plus one, the bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Invited = new Property(2, boolean.class, "invited", false, "INVITED");
        public final static Property Deleted = new Property(3, boolean.class, "deleted", false, "DELETED");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property LeaderId = new Property(5, Long.class, "leaderId", false, "LEADER_ID");
    };

    /**
     * Kept so that attachEntity can hand the session to every loaded entity.
     */
    private DaoSession daoSession;

    public WorkgroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The booleans are INTEGER NOT NULL, while the other columns accept NULL. That is why only
        // the text and Long fields are null-checked when values are bound and read.
        db.execSQL("CREATE TABLE " + constraint + "'WORKGROUP' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'INVITED' INTEGER NOT NULL ," + // 2: invited
                "'DELETED' INTEGER NOT NULL ," + // 3: deleted
                "'TYPE' TEXT," + // 4: type
                "'LEADER_ID' INTEGER);"); // 5: leaderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WORKGROUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Workgroup entity) {
        // Clears earlier bindings so that a field skipped below as null is written as NULL, not as
        // the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indexes are 1-based, so column 0 (_id) is bound at index 1.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // true is stored as 1 and false as 0. readEntity turns any non-zero value back into true.
        stmt.bindLong(3, entity.getInvited() ? 1l: 0l);
        stmt.bindLong(4, entity.getDeleted() ? 1l: 0l);
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
 
        Long leaderId = entity.getLeaderId();
        if (leaderId != null) {
            stmt.bindLong(6, leaderId);
        }
    }

    @Override
    protected void attachEntity(Workgroup entity) {
        super.attachEntity(entity);
        // Without this, an entity loaded through the DAO would have no session, and its relation
        // getters would throw.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the columns start partway through a cursor's row. The key is always the
        // first of the six.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Workgroup readEntity(Cursor cursor, int offset) {
        // Arguments are in constructor order, and each offset matches the ordinal in Properties.
        Workgroup entity = new Workgroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getShort(offset + 2) != 0, // invited
            cursor.getShort(offset + 3) != 0, // deleted
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // leaderId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Workgroup entity, int offset) {
        // Overwrites every field of an existing instance in place, which is used for refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setInvited(cursor.getShort(offset + 2) != 0);
        entity.setDeleted(cursor.getShort(offset + 3) != 0);
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLeaderId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Workgroup entity, long rowId) {
        // When an entity is inserted with a null id, the new rowid becomes its id. Because _id is
        // INTEGER PRIMARY KEY, the rowid and the id are the same value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Workgroup entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run update on workgroup rows.
        return true;
    }
    
}
