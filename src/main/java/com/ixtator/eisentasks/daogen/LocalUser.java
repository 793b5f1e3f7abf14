/*
 * Holds one LOCAL_USER row (id and name) and loads the tasks whose user id points at it on first
 * request. The DAO attaches a DaoSession after it loads or inserts the user. getLocalTaskList
 * needs that session and throws DaoException on an instance built with new and never attached.
 */
package com.ixtator.eisentasks.daogen;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * A user kept only on this device; owns local tasks through their userId.
 */
public class LocalUser implements Serializable {
    private Long id;
    private String name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null until the first getLocalTaskList call; after that the same list is returned and never
     * reloaded.
     */
    private List<LocalTask> localTaskList;

    public LocalUser() {
    }

    public LocalUser(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** To-many relationship, resolved on first access. Changes to the list are not persisted. */
    public List<LocalTask> getLocalTaskList() {
        if (localTaskList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LocalTaskDao targetDao = daoSession.getLocalTaskDao();
            // The query runs outside the lock, so two threads may both run it; the check inside
            // the lock keeps only the first result.
            List<LocalTask> localTaskListNew = targetDao._queryLocalUser_LocalTaskList(id);
            synchronized (this) {
                if(localTaskList == null) {
                    localTaskList = localTaskListNew;
                }
            }
        }
        return localTaskList;
    }

}
