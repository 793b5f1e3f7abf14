/*
 * Holds one REMOTE_TASK row as a Task: its ordering, update time, deleted and done flags,
 * category, text, the owning user and workgroup ids, and an optional assigner id. After the DAO
 * attaches a DaoSession, the task can load its Workgroup through workgroupId. It can also update
 * or delete its own row through the RemoteTaskDao taken from that session. The Workgroup is cached
 * together with the key it was loaded for, so changing workgroupId makes the next getWorkgroup
 * call load it again.
 */
package com.ixtator.eisentasks.daogen;

import com.ixtator.eisentasks.core.Task;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;

/**
 * A task of a remote user in a workgroup. assignedFrom holds the id of the user who assigned it,
 * or null.
 */
public class RemoteTask implements Task, Serializable {
    private Long id;
    private double taskorder;
    private Date updated;
    private boolean deleted;
    private boolean done;
    private int category;
    private String summary;
    private String description;
    private long userId;
    private long workgroupId;
    private Long assignedFrom;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RemoteTaskDao myDao;

    /**
     * Cached Workgroup and the workgroupId it was loaded for; the two are always written together
     * under the object's lock.
     */
    private Workgroup workgroup;
    private Long workgroup__resolvedKey;


    public RemoteTask() {
    }

    public RemoteTask(Long id, double taskorder, Date updated, boolean deleted, boolean done, int category, String summary, String description, long userId, long workgroupId, Long assignedFrom) {
        this.id = id;
        this.taskorder = taskorder;
        this.updated = updated;
        this.deleted = deleted;
        this.done = done;
        this.category = category;
        this.summary = summary;
        this.description = description;
        this.userId = userId;
        this.workgroupId = workgroupId;
        this.assignedFrom = assignedFrom;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the task: myDao becomes null, and delete and update then throw.
        myDao = daoSession != null ? daoSession.getRemoteTaskDao() : null;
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

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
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

    public long getWorkgroupId() {
        return workgroupId;
    }

    /**
     * Changing the id here does not clear the cached workgroup, but getWorkgroup sees the key
     * mismatch and reloads.
     */
    public void setWorkgroupId(long workgroupId) {
        this.workgroupId = workgroupId;
    }

    public Long getAssignedFrom() {
        return assignedFrom;
    }

    public void setAssignedFrom(Long assignedFrom) {
        this.assignedFrom = assignedFrom;
    }

    /** To-one relationship, resolved on first access. */
    public Workgroup getWorkgroup() {
        // The key is read once, so the check and the load use the same value even if workgroupId
        // changes meanwhile.
        long __key = workgroupId;
        // Example: with workgroupId 5, the first call loads workgroup 5 and records key 5. Later
        // calls return the cache until workgroupId becomes, say, 6, and the next call then loads
        // 6.
        if (workgroup__resolvedKey == null || !workgroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkgroupDao targetDao = daoSession.getWorkgroupDao();
            Workgroup workgroupNew = targetDao.load(__key);
            // The load runs outside the lock, so two threads may both load; whichever assigns last
            // wins, and the stored workgroup and key always match each other.
            synchronized (this) {
                workgroup = workgroupNew;
            	workgroup__resolvedKey = __key;
            }
        }
        return workgroup;
    }

    public void setWorkgroup(Workgroup workgroup) {
        // workgroupId is a primitive backed by a NOT NULL column, so a null workgroup is refused
        // rather than stored.
        if (workgroup == null) {
            throw new DaoException("To-one property 'workgroupId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.workgroup = workgroup;
            // Setting both the id and the resolved key from the given object means the next
            // getWorkgroup returns it without a database load.
            workgroupId = workgroup.getId();
            workgroup__resolvedKey = workgroupId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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

}
