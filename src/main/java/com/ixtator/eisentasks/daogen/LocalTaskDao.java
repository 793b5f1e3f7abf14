/*
 * Maps LocalTask entities to LOCAL_TASK rows. bindValues and readEntity convert between fields and
 * columns: done is stored as a 0 or 1 integer, and summary and description are the only columns
 * that may be NULL. attachEntity links each loaded task to the session so its update() works.
 * _queryLocalUser_LocalTaskList serves a LocalUser's task list by user id through a single query
 * that is built lazily.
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
 * DAO for table LOCAL_TASK.
 */
public class LocalTaskDao extends AbstractDao<LocalTask, Long> {

    public static final String TABLENAME = "LOCAL_TASK";

    /**
     * Properties of entity LocalTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 must match the column order in createTable, the bind indexes (ordinal
         * plus one) and the cursor offsets, so adding a column means changing all of them
         * together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Taskorder = new Property(1, double.class, "taskorder", false, "TASKORDER");
        public final static Property Done = new Property(2, boolean.class, "done", false, "DONE");
        public final static Property Category = new Property(3, int.class, "category", false, "CATEGORY");
        public final static Property Summary = new Property(4, String.class, "summary", false, "SUMMARY");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        public final static Property UserId = new Property(6, long.class, "userId", false, "USER_ID");
    };

    private DaoSession daoSession;

    /**
     * Built on the first call and reused after that.
     */
    private Query<LocalTask> localUser_LocalTaskListQuery;

    public LocalTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except SUMMARY and DESCRIPTION is NOT NULL, matching the entity's primitive
        // fields.
        db.execSQL("CREATE TABLE " + constraint + "'LOCAL_TASK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TASKORDER' REAL NOT NULL ," + // 1: taskorder
                "'DONE' INTEGER NOT NULL ," + // 2: done
                "'CATEGORY' INTEGER NOT NULL ," + // 3: category
                "'SUMMARY' TEXT," + // 4: summary
                "'DESCRIPTION' TEXT," + // 5: description
                "'USER_ID' INTEGER NOT NULL );"); // 6: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LOCAL_TASK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LocalTask entity) {
        // The statement is reused, so without this clear a null summary or description would keep
        // the previous row's text.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so SQLite assigns a row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getTaskorder());
        // The boolean is stored as an integer: true becomes 1 and false becomes 0.
        stmt.bindLong(3, entity.getDone() ? 1l: 0l);
        stmt.bindLong(4, entity.getCategory());
 
        String summary = entity.getSummary();
        // A null string is skipped, which leaves the cleared column bound to NULL.
        if (summary != null) {
            stmt.bindString(5, summary);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
        stmt.bindLong(7, entity.getUserId());
    }

    @Override
    protected void attachEntity(LocalTask entity) {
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
    public LocalTask readEntity(Cursor cursor, int offset) {
        // Reads the columns in table order starting at offset. done is true for any nonzero value,
        // so 1 gives true and 0 gives false, and NULL text columns become null strings.
        LocalTask entity = new LocalTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getDouble(offset + 1), // taskorder
            cursor.getShort(offset + 2) != 0, // done
            cursor.getInt(offset + 3), // category
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // summary
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // description
            cursor.getLong(offset + 6) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LocalTask entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskorder(cursor.getDouble(offset + 1));
        // Applies the same conversions as the constructor path, but to an existing entity.
        entity.setDone(cursor.getShort(offset + 2) != 0);
        entity.setCategory(cursor.getInt(offset + 3));
        entity.setSummary(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserId(cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LocalTask entity, long rowId) {
        // Copies the new row id into the entity so that later update() calls target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LocalTask entity) {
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
    
    /** Internal query to resolve the "localTaskList" to-many relationship of LocalUser. */
    public List<LocalTask> _queryLocalUser_LocalTaskList(long userId) {
        synchronized (this) {
            if (localUser_LocalTaskListQuery == null) {
                QueryBuilder<LocalTask> queryBuilder = queryBuilder();
                // A placeholder parameter that each call fills below through setParameter.
                queryBuilder.where(Properties.UserId.eq(null));
                localUser_LocalTaskListQuery = queryBuilder.build();
            }
        }
        // A per-thread copy, so concurrent calls with different user ids do not share a parameter.
        Query<LocalTask> query = localUser_LocalTaskListQuery.forCurrentThread();
        query.setParameter(0, userId);
        // Lists every task of the user, with no filter on done or category and no ORDER BY, so
        // rows come back in whatever order SQLite returns them.
        return query.list();
    }

}
