/*
 * The in-memory replacement of the app's API server, for the tests and the start command: every
 * JSON-RPC method that ApiService sends, with its rules, over an in-memory model.
 */
package com.ixtator.eisentasks.apistub;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The methods with ApiService's named parameters and result shapes. Every value in a result map
 * is a string; dates are "yyyy-MM-dd HH:mm:ss" in the default time zone; the server time is in
 * seconds, and "changed since" includes the second of that time.
 */
class ApiMethods implements RequestHandler {

	static final int AUTH_FAILED = -34;
	static final int FORBIDDEN = -32;
	static final int NOT_FOUND = -44;
	static final int DUPLICATE = -45;
	static final int SUBSCRIPTION_INSUFFICIENT = -60;

	/** A trial lasts 30 days. */
	static final long TRIAL_MILLIS = 30L * 24 * 60 * 60 * 1000;

	private static final String[] METHODS = { "authenticate", "User_register", "getServerTime",
			"User_getSubscription", "User_startTrial", "User_validatePayment", "User_getUsers",
			"User_getUserByMail", "Workgroup_getWorkgroups", "Workgroup_getChangedWorkgroups",
			"Workgroup_getMemberOf", "Workgroup_getInvitedTo", "Workgroup_createWorkgroup",
			"Workgroup_updateWorkgroup", "Workgroup_deleteWorkgroup", "Workgroup_inviteMemberByMail",
			"Workgroup_uninviteMember", "Workgroup_acceptInvitation", "Workgroup_rejectInvitation",
			"Workgroup_leaveWorkgroup", "Task_getTasks", "Task_getChangedTasks", "Task_addTask",
			"Task_editTask", "Task_moveTo", "Task_setDone", "Task_deleteTask", "Task_assignTask",
			"Task_clearDone", "Task_orderTask", "Push_register", "Push_unregister",
			"Notification_remove" };

	static class User {
		long id;
		String email, name, password;
		boolean trialUsed;
		long trialEnd;
	}

	/** Members include the leader; both sets are kept when the workgroup is deleted. */
	static class Group {
		long id, leader, updated;
		String name, type;
		boolean deleted;
		Set<Long> members = new LinkedHashSet<Long>();
		Set<Long> invited = new LinkedHashSet<Long>();
		/** Who rejected an invitation or left: the members' devices still name them. */
		Set<Long> former = new LinkedHashSet<Long>();
	}

	static class Task {
		long id, workgroup, user, updated;
		Long assignedFrom;
		int category;
		String summary, description;
		boolean done, deleted;
		double order;
	}

	/** A push message the server sends to a user: "notification", "collapse_key" and its extras. */
	static class Note {
		long user;
		Map<String, String> message = new LinkedHashMap<String, String>();
	}

	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	private final Map<Long, Task> tasks = new LinkedHashMap<Long, Task>();
	private final Map<String, Long> pushRegistrations = new HashMap<String, Long>();
	private final Map<Long, Note> notes = new LinkedHashMap<Long, Note>();
	private long userSeq, groupSeq, taskSeq, noteSeq;

	synchronized void reset() {
		users.clear();
		tokens.clear();
		groups.clear();
		tasks.clear();
		pushRegistrations.clear();
		notes.clear();
		userSeq = groupSeq = taskSeq = noteSeq = 0;
	}

	/** The push messages waiting for a user, oldest first. */
	synchronized List<Map<String, String>> pushMessages(long userId) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Note n : notes.values()) {
			if (n.user == userId) {
				result.add(new LinkedHashMap<String, String>(n.message));
			}
		}
		return result;
	}

	/** The user a push registration id belongs to, or null. */
	synchronized Long pushUser(String registrationId) {
		return pushRegistrations.get(registrationId);
	}

	@Override
	public String[] handledRequests() {
		return METHODS;
	}

	@Override
	public synchronized JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
		Map<String, Object> p = request.getNamedParams();
		if (p == null) {
			p = new HashMap<String, Object>();
		}
		try {
			return new JSONRPC2Response(call(request.getMethod(), p), request.getID());
		} catch (Failure f) {
			return new JSONRPC2Response(new JSONRPC2Error(f.code, f.getMessage()), request.getID());
		}
	}

	private Object call(String method, Map<String, Object> p) throws Failure {
		long now = System.currentTimeMillis();
		if (method.equals("authenticate")) {
			User u = byEmail(str(p, "email"));
			if (u == null || !u.password.equals(str(p, "password"))) {
				throw new Failure(AUTH_FAILED, "Wrong email or password");
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, u.id);
			return map("token", token, "userid", String.valueOf(u.id));
		}
		if (method.equals("User_register")) {
			String email = str(p, "email");
			if (byEmail(email) != null) {
				throw new Failure(DUPLICATE, "Email already registered");
			}
			User u = new User();
			u.id = ++userSeq;
			u.email = email;
			u.password = str(p, "password");
			u.name = str(p, "name");
			users.put(u.id, u);
			return Boolean.TRUE;
		}
		if (method.equals("getServerTime")) {
			return map("servertime", String.valueOf(now / 1000));
		}

		User me = caller(p);
		if (method.equals("User_getSubscription")) {
			return subscription(me, now);
		}
		if (method.equals("User_startTrial")) {
			if (me.trialUsed) {
				throw new Failure(FORBIDDEN, "Trial already used");
			}
			me.trialUsed = true;
			me.trialEnd = now + TRIAL_MILLIS;
			return Boolean.TRUE;
		}
		if (method.equals("User_validatePayment")) {
			// No store key exists here, so no receipt can be verified.
			return Boolean.FALSE;
		}
		if (method.equals("User_getUsers")) {
			Set<Long> seen = new LinkedHashSet<Long>();
			seen.add(me.id);
			for (Group g : groups.values()) {
				if (!g.deleted && (g.members.contains(me.id) || g.invited.contains(me.id))) {
					seen.addAll(g.members);
					seen.addAll(g.invited);
					if (g.members.contains(me.id)) {
						seen.addAll(g.former);
					}
				}
			}
			List<Object> result = new ArrayList<Object>();
			for (Long id : seen) {
				result.add(userRow(users.get(id)));
			}
			return result;
		}
		if (method.equals("User_getUserByMail")) {
			return userRow(knownEmail(str(p, "email")));
		}

		if (method.equals("Workgroup_getWorkgroups") || method.equals("Workgroup_getChangedWorkgroups")) {
			boolean changed = method.equals("Workgroup_getChangedWorkgroups");
			long since = changed ? num(p, "since") : 0;
			List<Object> result = new ArrayList<Object>();
			for (Group g : groups.values()) {
				boolean related = g.members.contains(me.id) || g.invited.contains(me.id);
				if (related && (changed ? g.updated / 1000 >= since : !g.deleted)) {
					String member = g.leader == me.id ? "leader" : g.invited.contains(me.id) ? "invited" : "member";
					result.add(map("_id", String.valueOf(g.id), "name", g.name, "member", member,
							"leader", String.valueOf(g.leader), "type", g.type, "deleted", g.deleted ? "1" : "0"));
				}
			}
			return result;
		}
		if (method.equals("Workgroup_getMemberOf") || method.equals("Workgroup_getInvitedTo")) {
			boolean memberOf = method.equals("Workgroup_getMemberOf");
			List<Object> result = new ArrayList<Object>();
			for (Group g : groups.values()) {
				if (g.deleted) {
					continue;
				}
				Set<Long> rows = memberOf ? g.members : g.invited;
				for (Long user : rows) {
					// Members see their workgroup's rows; the invited see their own invitation.
					if (g.members.contains(me.id) || user == me.id) {
						result.add(map("user", String.valueOf(user), "workgroup", String.valueOf(g.id)));
					}
				}
			}
			return result;
		}
		if (method.equals("Workgroup_createWorkgroup")) {
			if (subscription(me, now).equals("free")) {
				throw new Failure(SUBSCRIPTION_INSUFFICIENT, "Creating a workgroup needs a trial or PRO subscription");
			}
			Group g = new Group();
			g.id = ++groupSeq;
			g.name = str(p, "name");
			g.type = type(p);
			g.leader = me.id;
			g.members.add(me.id);
			g.updated = now;
			groups.put(g.id, g);
			return map("id", String.valueOf(g.id));
		}
		if (method.equals("Workgroup_updateWorkgroup")) {
			Group g = led(me, p);
			g.name = str(p, "name");
			String type = type(p);
			if (!type.equals(g.type)) {
				g.type = type;
				// Who sees which task changes with the type.
				touchTasks(g, now);
			}
			g.updated = now;
			return Boolean.TRUE;
		}
		if (method.equals("Workgroup_deleteWorkgroup")) {
			Group g = led(me, p);
			g.deleted = true;
			g.updated = now;
			for (Task t : tasks.values()) {
				if (t.workgroup == g.id && !t.deleted) {
					t.deleted = true;
					t.updated = now;
				}
			}
			for (Long user : union(g.members, g.invited)) {
				if (user != me.id) {
					note(user, "workgroup_deleted", null, null, g.id);
				}
			}
			return Boolean.TRUE;
		}
		if (method.equals("Workgroup_inviteMemberByMail")) {
			Group g = led(me, p);
			User u = knownEmail(str(p, "email"));
			if (g.members.contains(u.id) || g.invited.contains(u.id)) {
				throw new Failure(DUPLICATE, "Already a member or invited");
			}
			g.invited.add(u.id);
			g.updated = now;
			note(u.id, "invited_to_workgroup", null, me.id, g.id);
			return userRow(u);
		}
		if (method.equals("Workgroup_uninviteMember")) {
			Group g = led(me, p);
			long userId = num(p, "userId");
			if (userId == g.leader) {
				throw new Failure(FORBIDDEN, "The leader cannot be removed");
			}
			if (!g.invited.remove(userId)) {
				if (!g.members.remove(userId)) {
					throw new Failure(NOT_FOUND, "Neither member nor invited");
				}
				// A removed member's tasks in the workgroup are deleted.
				deleteTasksOf(g, userId, now);
			}
			g.updated = now;
			note(userId, "uninvited_from_workgroup", null, me.id, g.id);
			return userRow(users.get(userId));
		}
		if (method.equals("Workgroup_acceptInvitation") || method.equals("Workgroup_rejectInvitation")) {
			boolean accept = method.equals("Workgroup_acceptInvitation");
			Group g = group(num(p, "workgroupId"));
			if (!g.invited.remove(me.id)) {
				throw new Failure(NOT_FOUND, "No invitation");
			}
			if (accept) {
				g.members.add(me.id);
				// The new member gets the tasks already there with the next changes.
				touchTasks(g, now);
			} else {
				g.former.add(me.id);
			}
			g.updated = now;
			note(g.leader, accept ? "invitation_to_workgroup_accepted" : "invitation_to_workgroup_rejected", null, me.id, g.id);
			return Boolean.TRUE;
		}
		if (method.equals("Workgroup_leaveWorkgroup")) {
			Group g = group(num(p, "workgroupId"));
			if (!g.members.contains(me.id)) {
				throw new Failure(NOT_FOUND, "Not a member");
			}
			if (g.leader == me.id) {
				throw new Failure(FORBIDDEN, "The leader cannot leave; delete the workgroup instead");
			}
			g.members.remove(me.id);
			g.former.add(me.id);
			deleteTasksOf(g, me.id, now);
			g.updated = now;
			note(g.leader, "workgroup_left", null, me.id, g.id);
			return Boolean.TRUE;
		}

		if (method.equals("Push_register")) {
			pushRegistrations.put(str(p, "registration_id"), me.id);
			return Boolean.TRUE;
		}
		if (method.equals("Push_unregister")) {
			String registrationId = str(p, "registration_id");
			Long owner = pushRegistrations.get(registrationId);
			if (owner == null || owner != me.id) {
				throw new Failure(NOT_FOUND, "No such registration");
			}
			pushRegistrations.remove(registrationId);
			return Boolean.TRUE;
		}
		if (method.equals("Notification_remove")) {
			Note n = notes.get(num(p, "notification"));
			if (n == null || n.user != me.id) {
				throw new Failure(NOT_FOUND, "No such notification");
			}
			notes.remove(num(p, "notification"));
			return Boolean.TRUE;
		}

		if (method.equals("Task_getTasks") || method.equals("Task_getChangedTasks")) {
			boolean changed = method.equals("Task_getChangedTasks");
			long since = changed ? num(p, "since") : 0;
			List<Object> result = new ArrayList<Object>();
			for (Task t : tasks.values()) {
				Group g = groups.get(t.workgroup);
				if (!g.members.contains(me.id)) {
					continue;
				}
				boolean visible = sees(me, g, t);
				if (changed && t.updated / 1000 >= since) {
					// A task the caller no longer sees comes back deleted, without its text.
					result.add(taskRow(t, visible));
				} else if (!changed && visible && !t.deleted && !g.deleted) {
					result.add(taskRow(t, true));
				}
			}
			return result;
		}
		if (method.equals("Task_addTask")) {
			Group g = group(num(p, "workgroup"));
			if (!g.members.contains(me.id)) {
				throw new Failure(NOT_FOUND, "Not a member");
			}
			Object userParam = p.get("user");
			long user = userParam == null ? me.id : num(p, "user");
			if (!g.members.contains(user)) {
				throw new Failure(NOT_FOUND, "No such member");
			}
			if (user != me.id && !mayEditAll(me, g)) {
				throw new Failure(FORBIDDEN, "Only the leader adds tasks for others in a boss workgroup");
			}
			Task t = new Task();
			t.id = ++taskSeq;
			t.workgroup = g.id;
			t.user = user;
			t.assignedFrom = user == me.id ? null : me.id;
			t.category = (int) num(p, "category");
			t.summary = str(p, "summary");
			t.description = optStr(p, "description");
			// New tasks go on top: the app orders by taskorder descending and sets it to the id.
			t.order = t.id;
			t.updated = now;
			tasks.put(t.id, t);
			return map("id", String.valueOf(t.id));
		}
		if (method.equals("Task_clearDone")) {
			Group g = group(num(p, "workgroup"));
			long user = num(p, "user");
			if (!g.members.contains(me.id)) {
				throw new Failure(NOT_FOUND, "Not a member");
			}
			if (user != me.id && !mayEditAll(me, g)) {
				throw new Failure(FORBIDDEN, "Only the leader edits others' tasks in a boss workgroup");
			}
			for (Task t : tasks.values()) {
				if (t.workgroup == g.id && t.user == user && t.done && !t.deleted) {
					t.deleted = true;
					t.updated = now;
				}
			}
			return Boolean.TRUE;
		}

		Task t = editable(me, num(p, "id"));
		if (method.equals("Task_editTask")) {
			t.category = (int) num(p, "category");
			t.summary = str(p, "summary");
			t.description = optStr(p, "description");
		} else if (method.equals("Task_moveTo")) {
			t.category = (int) num(p, "category");
		} else if (method.equals("Task_setDone")) {
			Object done = p.get("done");
			if (!(done instanceof Boolean)) {
				throw invalid("done");
			}
			t.done = (Boolean) done;
		} else if (method.equals("Task_deleteTask")) {
			t.deleted = true;
		} else if (method.equals("Task_assignTask")) {
			long user = num(p, "userid");
			if (!groups.get(t.workgroup).members.contains(user)) {
				throw new Failure(NOT_FOUND, "No such member");
			}
			t.user = user;
			t.assignedFrom = me.id;
			if (user != me.id) {
				note(user, "assigned_to_task", t.id, me.id, t.workgroup);
			}
		} else if (method.equals("Task_orderTask")) {
			long afterId = num(p, "afterId");
			// Ordering a task against itself leaves it where it is.
			if (afterId != t.id) {
				Task after = tasks.get(afterId);
				if (after == null || after.deleted || after.workgroup != t.workgroup || after.user != t.user) {
					throw new Failure(NOT_FOUND, "No such task in the same list");
				}
				// The list is ordered by taskorder descending: the task goes just above afterId.
				Double next = null;
				for (Task o : tasks.values()) {
					if (o != t && !o.deleted && o.workgroup == t.workgroup && o.user == t.user
							&& o.order > after.order && (next == null || o.order < next)) {
						next = o.order;
					}
				}
				t.order = next == null ? after.order + 1 : (after.order + next) / 2;
			}
			t.updated = now;
			return String.valueOf(t.order);
		}
		t.updated = now;
		return Boolean.TRUE;
	}

	// ---- rules ----

	private User caller(Map<String, Object> p) throws Failure {
		Object token = p.get("token");
		Long id = token == null ? null : tokens.get(token.toString());
		if (id == null || !users.containsKey(id)) {
			throw new Failure(AUTH_FAILED, "Invalid token");
		}
		return users.get(id);
	}

	private String subscription(User u, long now) {
		return u.trialUsed && now < u.trialEnd ? "trial" : "free";
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private User knownEmail(String email) throws Failure {
		User u = byEmail(email);
		if (u == null) {
			throw new Failure(NOT_FOUND, "Unknown email");
		}
		return u;
	}

	private Group group(long id) throws Failure {
		Group g = groups.get(id);
		if (g == null || g.deleted) {
			throw new Failure(NOT_FOUND, "No such workgroup");
		}
		return g;
	}

	/** A workgroup the caller leads: others get -32, non-members -44. */
	private Group led(User me, Map<String, Object> p) throws Failure {
		Group g = group(num(p, "workgroupId"));
		if (!g.members.contains(me.id)) {
			throw new Failure(NOT_FOUND, "Not a member");
		}
		if (g.leader != me.id) {
			throw new Failure(FORBIDDEN, "Only the leader changes the workgroup");
		}
		return g;
	}

	private boolean mayEditAll(User me, Group g) {
		return g.type.equals("team") || g.leader == me.id;
	}

	/** In a team everyone sees and edits every task; in a boss workgroup the leader does. */
	private boolean sees(User me, Group g, Task t) {
		return g.members.contains(me.id) && (t.user == me.id || mayEditAll(me, g));
	}

	private Task editable(User me, long id) throws Failure {
		Task t = tasks.get(id);
		Group g = t == null ? null : groups.get(t.workgroup);
		if (t == null || t.deleted || g.deleted || !g.members.contains(me.id)) {
			throw new Failure(NOT_FOUND, "No such task");
		}
		if (!sees(me, g, t)) {
			throw new Failure(FORBIDDEN, "Only the leader edits others' tasks in a boss workgroup");
		}
		return t;
	}

	private void touchTasks(Group g, long now) {
		for (Task t : tasks.values()) {
			if (t.workgroup == g.id && !t.deleted) {
				t.updated = now;
			}
		}
	}

	private void deleteTasksOf(Group g, long user, long now) {
		for (Task t : tasks.values()) {
			if (t.workgroup == g.id && t.user == user && !t.deleted) {
				t.deleted = true;
				t.updated = now;
			}
		}
	}

	private void note(long user, String collapseKey, Long task, Long fromUser, long workgroup) {
		Note n = new Note();
		n.user = user;
		long id = ++noteSeq;
		n.message.put("notification", String.valueOf(id));
		n.message.put("collapse_key", collapseKey);
		if (task != null) {
			n.message.put("task", String.valueOf(task));
		}
		if (fromUser != null) {
			n.message.put("from_user", String.valueOf(fromUser));
		}
		n.message.put("workgroup", String.valueOf(workgroup));
		notes.put(id, n);
	}

	// ---- rows and parameters ----

	private static Map<String, Object> map(String... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> userRow(User u) {
		return map("_id", String.valueOf(u.id), "email", u.email, "name", u.name);
	}

	private static Map<String, Object> taskRow(Task t, boolean visible) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Map<String, Object> m = map("_id", String.valueOf(t.id), "updated", format.format(new Date(t.updated)),
				"done", t.done ? "1" : "0", "user", String.valueOf(t.user), "workgroup", String.valueOf(t.workgroup),
				"category", String.valueOf(t.category), "taskorder", String.valueOf(t.order),
				"summary", visible ? t.summary : "", "description", visible ? t.description : "",
				"deleted", t.deleted || !visible ? "1" : "0");
		if (t.assignedFrom != null) {
			m.put("assignedfrom", String.valueOf(t.assignedFrom));
		}
		return m;
	}

	private static Set<Long> union(Set<Long> a, Set<Long> b) {
		Set<Long> all = new LinkedHashSet<Long>(a);
		all.addAll(b);
		return all;
	}

	private static String type(Map<String, Object> p) throws Failure {
		String type = str(p, "type");
		if (!type.equals("team") && !type.equals("boss")) {
			throw invalid("type");
		}
		return type;
	}

	private static Failure invalid(String name) {
		return new Failure(JSONRPC2Error.INVALID_PARAMS.getCode(), "Invalid parameter: " + name);
	}

	private static String str(Map<String, Object> p, String name) throws Failure {
		Object v = p.get(name);
		if (!(v instanceof String)) {
			throw invalid(name);
		}
		return (String) v;
	}

	private static String optStr(Map<String, Object> p, String name) throws Failure {
		return p.get(name) == null ? "" : str(p, name);
	}

	private static long num(Map<String, Object> p, String name) throws Failure {
		Object v = p.get(name);
		if (!(v instanceof Number)) {
			throw invalid(name);
		}
		return ((Number) v).longValue();
	}
}
