/*
 * Holds one WORKGROUP row and lazily follows its links to other tables. WorkgroupDao creates
 * instances from cursor rows and attaches them through __setDaoSession. After that, getRemoteUser,
 * getMemberOfList and getInvitedToList load related rows through the shared DaoSession and cache
 * them in fields. delete, update and refresh pass the entity to the WorkgroupDao. An entity that
 * was built by hand and never attached has no session, so every relation getter and every active
 * operation throws DaoException.
 */
package com.ixtator.eisentasks.daogen;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * A workgroup; leaderId points to its owner, a remote user. The local workgroup is a row too.
 */
public class Workgroup implements Serializable {
    private Long id;
    private String name;
    private boolean invited;
    private boolean deleted;
    private String type;
    /**
     * getRemoteUser loads by this key. Changing it through setLeaderId makes the next
     * getRemoteUser call reload, because the cached key no longer matches.
     */
    private Long leaderId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient WorkgroupDao myDao;

    private RemoteUser remoteUser;
    /**
     * Holds the leaderId that remoteUser was loaded for. While it is null, the check in
     * getRemoteUser always fails, so with a null leaderId every call goes back to the DAO.
     */
    private Long remoteUser__resolvedKey;

    /**
     * Stays cached until resetMemberOfList sets it to null. Edits to the returned list are not
     * written to the database.
     */
    private List<MemberOf> memberOfList;
    private List<InvitedTo> invitedToList;

    public Workgroup() {
    }

    public Workgroup(Long id) {
        this.id = id;
    }

    /**
     * The parameters follow the column order 0 to 5 that WorkgroupDao.readEntity reads them in.
     */
    public Workgroup(Long id, String name, boolean invited, boolean deleted, String type, Long leaderId) {
        this.id = id;
        this.name = name;
        this.invited = invited;
        this.deleted = deleted;
        this.type = type;
        this.leaderId = leaderId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity. myDao becomes null too, so delete, update and refresh
        // throw from then on.
        myDao = daoSession != null ? daoSession.getWorkgroupDao() : null;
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

    public boolean getInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(Long leaderId) {
        this.leaderId = leaderId;
    }

    /** To-one relationship, resolved on first access. */
    public RemoteUser getRemoteUser() {
        Long __key = leaderId;
        // A reload happens on first access and whenever leaderId has changed since the last load,
        // for example from 3 to 4.
        if (remoteUser__resolvedKey == null || !remoteUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RemoteUserDao targetDao = daoSession.getRemoteUserDao();
            // The load runs outside the lock. Only the assignment of remoteUser and its key is
            // locked, so the two always describe the same load.
            RemoteUser remoteUserNew = targetDao.load(__key);
            synchronized (this) {
                remoteUser = remoteUserNew;
            	remoteUser__resolvedKey = __key;
            }
        }
        return remoteUser;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to the list are not persisted. */
    public List<MemberOf> getMemberOfList() {
        if (memberOfList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberOfDao targetDao = daoSession.getMemberOfDao();
            // Queries MemberOf rows by this workgroup's id, which must already be set.
            List<MemberOf> memberOfListNew = targetDao._queryWorkgroup_MemberOfList(id);
            synchronized (this) {
                // A second check inside the lock: if another thread stored a list meanwhile, that
                // list is kept and this one is dropped, so all callers share one instance.
                if(memberOfList == null) {
                    memberOfList = memberOfListNew;
                }
            }
        }
        return memberOfList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMemberOfList() {
        // Only clears the cache. The next getMemberOfList call queries again.
        memberOfList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to the list are not persisted. */
    public List<InvitedTo> getInvitedToList() {
        if (invitedToList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InvitedToDao targetDao = daoSession.getInvitedToDao();
            // Queries InvitedTo rows by this workgroup's id. The cache follows the same
            // double-checked pattern as memberOfList.
            List<InvitedTo> invitedToListNew = targetDao._queryWorkgroup_InvitedToList(id);
            synchronized (this) {
                if(invitedToList == null) {
                    invitedToList = invitedToListNew;
                }
            }
        }
        return invitedToList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetInvitedToList() {
        invitedToList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Deletes the row whose key is this entity's id. myDao is set only by __setDaoSession.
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
