/*
 * Maps RemoteTask objects to the REMOTE_TASK table for the AbstractDao base class and converts
 * types on the way. The two flags become 1 or 0, and nullable fields are left unbound so they
 * store NULL. The eleven columns keep one order across the Properties ordinals, the CREATE TABLE
 * list, the 1-based bind slots (ordinal plus one) and the cursor offsets, so a change to one must
 * be made in all four. Attached entities get this DAO's session, so they can resolve their
 * workgroup and save or delete themselves.
 */
package com.ixtator.eisentasks.daogen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table REMOTE_TASK. The updated date is stored as milliseconds.
 */
public class RemoteTaskDao extends AbstractDao<RemoteTask, Long> {

    public static final String TABLENAME = "REMOTE_TASK";

    /**
     * Properties of entity RemoteTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Taskorder = new Property(1, double.class, "taskorder", false, "TASKORDER");
        public final static Property Updated = new Property(2, Date.class, "updated", false, "UPDATED");
        public final static Property Deleted = new Property(3, boolean.class, "deleted", false, "DELETED");
        public final static Property Done = new Property(4, boolean.class, "done", false, "DONE");
        public final static Property Category = new Property(5, int.class, "category", false, "CATEGORY");
        public final static Property Summary = new Property(6, String.class, "summary", false, "SUMMARY");
        public final static Property Description = new Property(7, String.class, "description", false, "DESCRIPTION");
        public final static Property UserId = new Property(8, long.class, "userId", false, "USER_ID");
        public final static Property WorkgroupId = new Property(9, long.class, "workgroupId", false, "WORKGROUP_ID");
        public final static Property AssignedFrom = new Property(10, Long.class, "assignedFrom", false, "ASSIGNED_FROM");
    };

    private DaoSession daoSession;

    public RemoteTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields (order, flags, category, user and workgroup ids) get NOT NULL columns;
        // the fields that may be null (updated, summary, description, assignedFrom) get nullable
        // ones.
        db.execSQL("CREATE TABLE " + constraint + "'REMOTE_TASK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TASKORDER' REAL NOT NULL ," + // 1: taskorder
                "'UPDATED' INTEGER," + // 2: updated
                "'DELETED' INTEGER NOT NULL ," + // 3: deleted
                "'DONE' INTEGER NOT NULL ," + // 4: done
                "'CATEGORY' INTEGER NOT NULL ," + // 5: category
                "'SUMMARY' TEXT," + // 6: summary
                "'DESCRIPTION' TEXT," + // 7: description
                "'USER_ID' INTEGER NOT NULL ," + // 8: userId
                "'WORKGROUP_ID' INTEGER NOT NULL ," + // 9: workgroupId
                "'ASSIGNED_FROM' INTEGER);"); // 10: assignedFrom
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REMOTE_TASK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RemoteTask entity) {
        // Clearing resets all eleven slots to NULL, which a skipped null field relies on; without
        // it, a reused statement would keep the previous task's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getTaskorder());
 
        Date updated = entity.getUpdated();
        if (updated != null) {
            // Example: an updated date 1500 ms after the epoch is bound as the integer 1500, and
            // readEntity turns it back into new Date(1500).
            stmt.bindLong(3, updated.getTime());
        }
        // Flags are stored as 1 for true and 0 for false; readEntity treats any non-zero value as
        // true.
        stmt.bindLong(4, entity.getDeleted() ? 1l: 0l);
        stmt.bindLong(5, entity.getDone() ? 1l: 0l);
        // category is stored as a plain integer with no range check; whatever int the task holds
        // is written.
        stmt.bindLong(6, entity.getCategory());
 
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(7, summary);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }
        stmt.bindLong(9, entity.getUserId());
        stmt.bindLong(10, entity.getWorkgroupId());
 
        Long assignedFrom = entity.getAssignedFrom();
        if (assignedFrom != null) {
            // A null assignedFrom leaves slot 11 NULL, and readEntity maps that NULL back to null
            // rather than to a number.
            stmt.bindLong(11, assignedFrom);
        }
    }

    /**
     * Once the base class attaches the task, giving it the session enables getWorkgroup, update
     * and delete on it.
     */
    @Override
    protected void attachEntity(RemoteTask entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the _id column at the given offset is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RemoteTask readEntity(Cursor cursor, int offset) {
        RemoteTask entity = new RemoteTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getDouble(offset + 1), // taskorder
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // updated
            cursor.getShort(offset + 3) != 0, // deleted
            cursor.getShort(offset + 4) != 0, // done
            cursor.getInt(offset + 5), // category
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // summary
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // description
            cursor.getLong(offset + 8), // userId
            cursor.getLong(offset + 9), // workgroupId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // assignedFrom
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RemoteTask entity, int offset) {
        // Refills an existing entity from the same offsets as the constructor path; both must stay
        // in step with the column order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskorder(cursor.getDouble(offset + 1));
        entity.setUpdated(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setDeleted(cursor.getShort(offset + 3) != 0);
        entity.setDone(cursor.getShort(offset + 4) != 0);
        entity.setCategory(cursor.getInt(offset + 5));
        entity.setSummary(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUserId(cursor.getLong(offset + 8));
        entity.setWorkgroupId(cursor.getLong(offset + 9));
        entity.setAssignedFrom(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RemoteTask entity, long rowId) {
        // Writes SQLite's row id back into the entity, so a task inserted with a null id ends up
        // with its assigned id, for example 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RemoteTask entity) {
        // A null entity returns null instead of throwing.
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
