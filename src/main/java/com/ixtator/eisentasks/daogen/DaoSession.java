/*
 * Builds one DAO per entity type for a single database connection. Each DAO config is cloned from
 * the shared map and given its own identity scope of the requested type, so separate sessions do
 * not share cached entities. Every DAO is registered against its entity class, letting the base
 * session route generic entity calls, and the getters hand out these same instances. clear empties
 * all eight identity scopes, dropping cached objects without touching the database.
 */
package com.ixtator.eisentasks.daogen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session that knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies; keeping them as fields lets clear reach each DAO's identity
     * scope.
     */
    private final DaoConfig localUserDaoConfig;
    private final DaoConfig localTaskDaoConfig;
    private final DaoConfig remoteUserDaoConfig;
    private final DaoConfig workgroupDaoConfig;
    private final DaoConfig memberOfDaoConfig;
    private final DaoConfig invitedToDaoConfig;
    private final DaoConfig remoteTaskDaoConfig;
    private final DaoConfig notificationDaoConfig;

    private final LocalUserDao localUserDao;
    private final LocalTaskDao localTaskDao;
    private final RemoteUserDao remoteUserDao;
    private final WorkgroupDao workgroupDao;
    private final MemberOfDao memberOfDao;
    private final InvitedToDao invitedToDao;
    private final RemoteTaskDao remoteTaskDao;
    private final NotificationDao notificationDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope leaves the map's config untouched for other sessions; a
        // DAO class missing from the map makes this line throw NullPointerException.
        localUserDaoConfig = daoConfigMap.get(LocalUserDao.class).clone();
        localUserDaoConfig.initIdentityScope(type);

        localTaskDaoConfig = daoConfigMap.get(LocalTaskDao.class).clone();
        localTaskDaoConfig.initIdentityScope(type);

        remoteUserDaoConfig = daoConfigMap.get(RemoteUserDao.class).clone();
        remoteUserDaoConfig.initIdentityScope(type);

        workgroupDaoConfig = daoConfigMap.get(WorkgroupDao.class).clone();
        workgroupDaoConfig.initIdentityScope(type);

        memberOfDaoConfig = daoConfigMap.get(MemberOfDao.class).clone();
        memberOfDaoConfig.initIdentityScope(type);

        invitedToDaoConfig = daoConfigMap.get(InvitedToDao.class).clone();
        invitedToDaoConfig.initIdentityScope(type);

        remoteTaskDaoConfig = daoConfigMap.get(RemoteTaskDao.class).clone();
        remoteTaskDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope; passing this gives each
        // DAO a back-reference to this session.
        localUserDao = new LocalUserDao(localUserDaoConfig, this);
        localTaskDao = new LocalTaskDao(localTaskDaoConfig, this);
        remoteUserDao = new RemoteUserDao(remoteUserDaoConfig, this);
        workgroupDao = new WorkgroupDao(workgroupDaoConfig, this);
        memberOfDao = new MemberOfDao(memberOfDaoConfig, this);
        invitedToDao = new InvitedToDao(invitedToDaoConfig, this);
        remoteTaskDao = new RemoteTaskDao(remoteTaskDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);

        // Maps each entity class to its DAO so the base session's generic calls taking an entity
        // or its class reach the right DAO.
        registerDao(LocalUser.class, localUserDao);
        registerDao(LocalTask.class, localTaskDao);
        registerDao(RemoteUser.class, remoteUserDao);
        registerDao(Workgroup.class, workgroupDao);
        registerDao(MemberOf.class, memberOfDao);
        registerDao(InvitedTo.class, invitedToDao);
        registerDao(RemoteTask.class, remoteTaskDao);
        registerDao(Notification.class, notificationDao);
    }
    
    /**
     * Later loads read rows afresh; entity objects already handed out are kept by their holders
     * but are no longer the cached instances.
     */
    public void clear() {
        localUserDaoConfig.getIdentityScope().clear();
        localTaskDaoConfig.getIdentityScope().clear();
        remoteUserDaoConfig.getIdentityScope().clear();
        workgroupDaoConfig.getIdentityScope().clear();
        memberOfDaoConfig.getIdentityScope().clear();
        invitedToDaoConfig.getIdentityScope().clear();
        remoteTaskDaoConfig.getIdentityScope().clear();
        notificationDaoConfig.getIdentityScope().clear();
    }

    public LocalUserDao getLocalUserDao() {
        return localUserDao;
    }

    public LocalTaskDao getLocalTaskDao() {
        return localTaskDao;
    }

    public RemoteUserDao getRemoteUserDao() {
        return remoteUserDao;
    }

    public WorkgroupDao getWorkgroupDao() {
        return workgroupDao;
    }

    public MemberOfDao getMemberOfDao() {
        return memberOfDao;
    }

    public InvitedToDao getInvitedToDao() {
        return invitedToDao;
    }

    public RemoteTaskDao getRemoteTaskDao() {
        return remoteTaskDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

}
