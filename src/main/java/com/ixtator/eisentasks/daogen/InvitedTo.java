/*
 * Entity row linking a remote user (userId) to a workgroup (workgroupId), persisted through
 * InvitedToDao. The two foreign keys are plain longs; getRemoteUser and getWorkgroup lazily load
 * the matching objects through the session and cache each with the key it was loaded for,
 * reloading when that key changes. The session and DAO fields are transient and set only by
 * __setDaoSession, so a deserialized or newly built object is detached, and relation lookups and
 * delete, update and refresh then throw DaoException until it is attached.
 */
package com.ixtator.eisentasks.daogen;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class InvitedTo implements Serializable {
    /**
     * Nullable key; the no-arg and one-argument constructors can leave it null, unlike the two
     * primitive foreign keys.
     */
    private Long id;
    private long userId;
    private long workgroupId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient InvitedToDao myDao;

    private RemoteUser remoteUser;
    /**
     * Key the cached remoteUser was loaded for; null means never resolved, so a load that found no
     * row still counts as resolved for that key.
     */
    private Long remoteUser__resolvedKey;

    private Workgroup workgroup;
    private Long workgroup__resolvedKey;


    public InvitedTo() {
    }

    public InvitedTo(Long id) {
        this.id = id;
    }

    public InvitedTo(Long id, long userId, long workgroupId) {
        this.id = id;
        this.userId = userId;
        this.workgroupId = workgroupId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getInvitedToDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getWorkgroupId() {
        return workgroupId;
    }

    public void setWorkgroupId(long workgroupId) {
        this.workgroupId = workgroupId;
    }

    /** To-one relationship, resolved on first access. */
    public RemoteUser getRemoteUser() {
        // With userId 7 and no resolved key, this loads id 7 and caches it; after setUserId(9) the
        // stored key 7 no longer matches 9, so the next call reloads.
        long __key = userId;
        if (remoteUser__resolvedKey == null || !remoteUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RemoteUserDao targetDao = daoSession.getRemoteUserDao();
            // The load runs outside the lock; only the paired assignments are synchronized so the
            // object and its key change together.
            RemoteUser remoteUserNew = targetDao.load(__key);
            synchronized (this) {
                remoteUser = remoteUserNew;
            	remoteUser__resolvedKey = __key;
            }
        }
        return remoteUser;
    }

    public void setRemoteUser(RemoteUser remoteUser) {
        if (remoteUser == null) {
            // userId is a primitive long, so the relation cannot be unset; a null argument throws
            // before any field changes.
            throw new DaoException("To-one property 'userId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.remoteUser = remoteUser;
            userId = remoteUser.getId();
            // Recording the new id as resolved lets the next getRemoteUser return this object
            // without a database load.
            remoteUser__resolvedKey = userId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Workgroup getWorkgroup() {
        long __key = workgroupId;
        // Same check as for remoteUser: a null key or one differing from workgroupId forces a load
        // from WorkgroupDao.
        if (workgroup__resolvedKey == null || !workgroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkgroupDao targetDao = daoSession.getWorkgroupDao();
            Workgroup workgroupNew = targetDao.load(__key);
            synchronized (this) {
                workgroup = workgroupNew;
            	workgroup__resolvedKey = __key;
            }
        }
        return workgroup;
    }

    public void setWorkgroup(Workgroup workgroup) {
        if (workgroup == null) {
            throw new DaoException("To-one property 'workgroupId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.workgroup = workgroup;
            workgroupId = workgroup.getId();
            // Setting the resolved key to the new id keeps getWorkgroup from reloading the object
            // just assigned.
            workgroup__resolvedKey = workgroupId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is null if __setDaoSession was never called or was given null, including after
        // deserialization.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

}
