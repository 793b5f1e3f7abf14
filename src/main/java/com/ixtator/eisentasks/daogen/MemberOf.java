/*
 * Entity row recording that a remote user (userId) belongs to a workgroup (workgroupId), persisted
 * through MemberOfDao. Both foreign keys are primitive longs, and getRemoteUser and getWorkgroup
 * resolve them lazily through the attached session, caching each loaded object with the key it
 * came from until that key changes. The transient daoSession and myDao are filled only by
 * __setDaoSession, so a detached object throws DaoException on relation lookups and on delete,
 * update and refresh.
 */
package com.ixtator.eisentasks.daogen;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class MemberOf implements Serializable {
    /**
     * Nullable key that the no-arg and one-argument constructors can leave null.
     */
    private Long id;
    private long userId;
    private long workgroupId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MemberOfDao myDao;

    private RemoteUser remoteUser;
    /**
     * Key the cached remoteUser belongs to; null means not yet resolved, so a null result from
     * load is still cached against its key.
     */
    private Long remoteUser__resolvedKey;

    private Workgroup workgroup;
    private Long workgroup__resolvedKey;


    public MemberOf() {
    }

    public MemberOf(Long id) {
        this.id = id;
    }

    public MemberOf(Long id, long userId, long workgroupId) {
        this.id = id;
        this.userId = userId;
        this.workgroupId = workgroupId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMemberOfDao() : null;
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
        // With userId 3 resolved earlier as 3, this returns the cached object; changing userId to
        // 4 makes the keys differ and triggers a fresh load.
        long __key = userId;
        if (remoteUser__resolvedKey == null || !remoteUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RemoteUserDao targetDao = daoSession.getRemoteUserDao();
            // Loaded outside the lock, then the object and key are assigned together under it so
            // readers see a matching pair.
            RemoteUser remoteUserNew = targetDao.load(__key);
            synchronized (this) {
                remoteUser = remoteUserNew;
            	remoteUser__resolvedKey = __key;
            }
        }
        return remoteUser;
    }

    public void setRemoteUser(RemoteUser remoteUser) {
        // userId cannot hold null, so clearing the relation is refused with DaoException and
        // nothing is changed.
        if (remoteUser == null) {
            throw new DaoException("To-one property 'userId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.remoteUser = remoteUser;
            userId = remoteUser.getId();
            // Marks the new id as resolved so a following getRemoteUser skips the database.
            remoteUser__resolvedKey = userId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Workgroup getWorkgroup() {
        long __key = workgroupId;
        // Reloads from WorkgroupDao whenever no key is resolved or workgroupId has changed since
        // the last load.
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
            // Keeps getWorkgroup returning the object just set instead of loading it again.
            workgroup__resolvedKey = workgroupId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Null whenever no session was attached, for example on a deserialized copy, since myDao
        // is transient.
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
