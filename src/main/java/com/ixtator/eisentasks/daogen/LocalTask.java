/*
 * An entity for one LOCAL_TASK row, holding its Task fields and the owning local user's id.
 * LocalTaskDao builds it from cursors, and on attach hands it the session so update() can write
 * changes back. myDao is transient, so a task made with new or read back from serialization has no
 * DAO until the DAO attaches it again.
 */
package com.ixtator.eisentasks.daogen;

import com.ixtator.eisentasks.core.Task;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * A task of a local user, linked by the primitive userId.
 */
public class LocalTask implements Task, Serializable {
    private Long id;
    private double taskorder;
    private boolean done;
    private int category;
    private String summary;
    private String description;
    /**
     * A plain id value; nothing here checks that a user with this id exists.
     */
    private long userId;

    /** Used for active entity operations. */
    private transient LocalTaskDao myDao;

    /**
     * Lets a task be built field by field; id stays null until an insert assigns one.
     */
    public LocalTask() {
    }

    public LocalTask(Long id, double taskorder, boolean done, int category, String summary, String description, long userId) {
        this.id = id;
        this.taskorder = taskorder;
        this.done = done;
        this.category = category;
        this.summary = summary;
        this.description = description;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session detaches the entity, and update() throws after that.
        myDao = daoSession != null ? daoSession.getLocalTaskDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getTaskorder() {
        return taskorder;
    }

    public void setTaskorder(double taskorder) {
        this.taskorder = taskorder;
    }

    public boolean getDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Checked first, so a detached task fails with DaoException rather than a
        // NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Writes every column of this entity to the row with its id.
        myDao.update(this);
    }

}
