/*
 * Holds one REMOTE_USER row (id, email, name) and loads the user's invitations and memberships on
 * first request. Each list is the set of rows in another table whose user id matches this user's
 * id. Both lists need a DaoSession attached by the DAO. They are loaded once and kept for the
 * object's life, so later changes in the database do not show up.
 */
package com.ixtator.eisentasks.daogen;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * A user of the server: the account holder or someone sharing a workgroup with them.
 */
public class RemoteUser implements Serializable {
    private Long id;
    private String email;
    private String name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null until first requested; once set, never replaced.
     */
    private List<InvitedTo> invitedToList;
    private List<MemberOf> memberOfList;

    public RemoteUser(Long id, String email, String name) {
        this.id = id;
        this.email = email;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** To-many relationship, resolved on first access. Changes to the list are not persisted. */
    public List<InvitedTo> getInvitedToList() {
        if (invitedToList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InvitedToDao targetDao = daoSession.getInvitedToDao();
            // The query runs outside the lock; if two threads race, the re-check inside the lock
            // keeps the first list, and both callers return that stored list.
            List<InvitedTo> invitedToListNew = targetDao._queryRemoteUser_InvitedToList(id);
            synchronized (this) {
                if(invitedToList == null) {
                    invitedToList = invitedToListNew;
                }
            }
        }
        return invitedToList;
    }

    /** To-many relationship, resolved on first access. Changes to the list are not persisted. */
    public List<MemberOf> getMemberOfList() {
        if (memberOfList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberOfDao targetDao = daoSession.getMemberOfDao();
            // id is a Long but the lookup takes a long, so the user must have an id; a user whose
            // id is null fails here with a NullPointerException.
            List<MemberOf> memberOfListNew = targetDao._queryRemoteUser_MemberOfList(id);
            synchronized (this) {
                if(memberOfList == null) {
                    memberOfList = memberOfListNew;
                }
            }
        }
        return memberOfList;
    }

}
