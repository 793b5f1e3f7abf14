/*
 * Wraps the app's calls to a remote JSON-RPC server. Most public methods build a parameter map,
 * usually with a token from getToken, send it through sendRequest, and turn the untyped result
 * maps into RemoteTask, Workgroup, RemoteUser, MemberOf and InvitedTo objects. sendRequest is the
 * single path to the session: it numbers requests, maps server error codes to the nested exception
 * types, and after a successful call may run a throttled GCM registration check. The token field
 * is shared state: getToken refreshes it from the ApiKeyProvider, sendRequest renews it after an
 * auth error, and the GCM check only runs once it is set.
 */
package com.ixtator.eisentasks.api;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.ixtator.eisentasks.GCMUtils;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

/**
 * Represents a remote service which acts as /the/ communication endpoint between this application and the remote JSON-RPC server.
 * 
 *   One instance is kept per context by the roboguice framework.
 */
@ContextSingleton
public class ApiService {

	/**
	 * Minimum gap, in seconds, between two GCM registration checks; it is compared against
	 * differences of System.currentTimeMillis()/1000 values.
	 */
	private static final int frequencyGcmCheck = 60; // check GCM every 60 secs
	/**
	 * Epoch seconds of the last GCM check, null until the first one runs, so the first successful
	 * request with a token always triggers a check.
	 */
	private Long lastGcmCheck;

	@Inject
	private ApiKeyProvider keyProvider;

	@Inject
	private Context context;

    @Inject
	private EisentasksJsonSession session;

    /**
     * Static, so one counter is shared by every ApiService instance across contexts; it supplies
     * the JSON-RPC request id and wraps so that ids stay within 0 to 40.
     */
    private static int requestCount = 0;

    /**
     * Last token obtained through getToken; while it is null sendRequest skips the GCM check, and
     * sendRequest replaces it after an auth error.
     */
    private String token;

	/**
	 * Send a request to the server
	 * @param method is the appropriate remote RPC function name
	 * @param params is a JSON construct of additional parameters
	 * @throws JSONRPC2SessionException organized based on the different error codes
	 * @return a JSONRPC2Response object which contains the session results or error information
	 */
	protected JSONRPC2Response sendRequest(String method, Map<String, Object> params)
			throws JSONRPC2SessionException {
        // Reset before use so ids cycle: with the counter at 40 the request gets id 40 and the
        // counter becomes 41, and the next call resets it to 0 and sends id 0.
        if (requestCount > 40) requestCount = 0;
        JSONRPC2Request request = new JSONRPC2Request(method, requestCount++);
        // A null params map is sent as an empty object, which lets callers such as getServerTime
        // pass null.
        request.setParams((params == null) ? new HashMap<String, Object>() : params);

        // Exceptions thrown inside this block, including the custom ones below and any from
        // getToken, all extend JSONRPC2SessionException and so reach the handler at the bottom;
        // only network causes are converted there, and the rest are logged and rethrown unchanged.
        try {
            JSONRPC2Response response = session.send(request);

            // On success the GCM check runs only once a token exists and never for the two push
            // methods; registerPush and unregisterPush send through here themselves, and skipping
            // them keeps those calls from starting a nested check.
            if(response.indicatesSuccess()){
                // assure that we check the GCM registration ( only if token has been initialized ! )
                if (token != null && !method.equals("Push_unregister") && !method.equals("Push_register")) checkGCMRegistration();
                return response;
            }

            JSONRPC2Error error = response.getError();

            // User not authenticated
            if (!method.equals("authenticate") && error.getCode() == ApiConstants.ERROR_AUTH_FAILED) {

                // For any call except authenticate, this code means the stored token was rejected:
                // it is invalidated in the provider when known, a fresh one is fetched, and the
                // exception below reports that the call can be repeated; the original request is
                // not resent here.
                Ln.w("Got error Auth Failed");

                if(token != null){
					Ln.w("Tried to invalidate auth token");
                    keyProvider.invalidateAuthToken(token);
                    token = getToken();
                } else {
                    Ln.w("Auth Token == null -> internal error. Try to get a new auth token");
                    token = getToken();
                }

                // Thrown even when getToken succeeded, so the caller always learns the call
                // failed; if getToken itself fails, its exception propagates instead of this one.
                throw new LoginConfirmedException();
            }

            // Invalid Credentials
            if (error.getCode() == ApiConstants.ERROR_AUTH_FAILED) {
				// Only authenticate still reaches this with the auth-failed code, because every
				// other method was handled above, so here it means the email or password was
				// rejected.
				throw new LoginFailedException();
            }

			// Each remaining recognised code maps to its own exception type, so callers can catch
			// the specific case by type.
			if (error.getCode() == ApiConstants.ERROR_NOT_FOUND) {
				throw new NotFoundException();
			}

			if (error.getCode() == ApiConstants.ERROR_FORBIDDEN) {
				throw new ForbiddenException();
			}

			if (error.getCode() == ApiConstants.ERROR_DUPLICATE) {
				throw new DuplicateException();
			}

			if (error.getCode() == -60) {
				throw new SubscriptionInsufficientException();
			}

            // Any other error code becomes a generic session exception carrying the server's
            // message.
            throw new JSONRPC2SessionException("Error: " + error.getMessage());


        } catch (JSONRPC2SessionException e) {
            // cause type 1: network failure
            if (e.getCauseType() == JSONRPC2SessionException.NETWORK_EXCEPTION) {

                Ln.e(e, "Network exception");
                // The original exception is not attached to the replacement; only the log line
                // above keeps its stack trace.
                throw new NetworkFailException();


            } else {
                Ln.e(e, "Unknown json exception");
                // Rethrown as is, which lets the specific exceptions thrown above reach the caller
                // with their type intact.
                throw e;
            }
        }
	}

	/**
	 * Checks the provided peer id against the remote peer, and fix that if necessary
	 */
	private void checkGCMRegistration() {

		// Seconds since the epoch. For example, if the last check was at 1000, a call at 1060
		// skips it (60 is not greater than 60) and a call at 1061 runs it.
		long currTime = System.currentTimeMillis() / 1000;
		if (lastGcmCheck == null || currTime - lastGcmCheck > frequencyGcmCheck) {
			try {

				// checkDevice throws UnsupportedOperationException on a device that cannot use
				// GCM; the catch below turns that into a debug log instead of failing the request.
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);

				final String regId = GCMRegistrar.getRegistrationId(context);
				// An empty registration id means the device has no GCM id yet, so this pass only
				// starts GCM registration and does not contact the server.
				if (regId.equals("")) {
					Ln.d("Not yet registered => invoking GCMRegistrar.register");
					GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
				} else {

					// Device is already registered on GCM, check server.
					if (GCMRegistrar.isRegisteredOnServer(context)) {
						Ln.d("Device is already registered for GCM! Continue");
					} else {

						// Register on the server, unregister from GCM if that fails
						boolean success = GCMUtils.registerWithBackOff(this, context, regId);
						// If the server could not be told the id, the device is also unregistered
						// from GCM, so it does not keep an id the server does not know.
						if (!success){
							GCMRegistrar.unregister(context);
						}

					}
				}
			}catch (UnsupportedOperationException e){
				Ln.d(e, "UnsupportedOperationException - Probably unable to find GCM package. No push service available");
			}

			// Stamped after every attempt, including one that ended in
			// UnsupportedOperationException, so a device without GCM is probed at most once per
			// interval.
			lastGcmCheck = currTime;
		}
	}

	/**
	 * Prefers the id cached in the key provider; if none is stored, getToken runs first, giving
	 * the provider a chance to store one, and the id is read again, which can still yield null.
	 */
	public Long getUserId() throws JSONRPC2SessionException {
		Long userid = keyProvider.getUserId();
		if(userid == null){
			getToken();
			userid = keyProvider.getUserId();
		}
		return userid;
	}

	/**
	 * From an Activity the prompting variant is used so the user can be asked to log in, while
	 * other contexts use the non-interactive call; either way the shared token field is
	 * overwritten, a cancelled request becomes JSONCanceledException and a null token becomes a
	 * generic session exception.
	 */
	public String getToken() throws JSONRPC2SessionException {
		try {
			if(context instanceof Activity){
				token = keyProvider.getAuthTokenWithPromt((Activity) context);
			} else {
				token = keyProvider.getAuthToken(context);
			}

		} catch (OperationCanceledException e) {
			Ln.e("Token operation cancelled");
			throw new JSONCanceledException();
		}
		if(token == null){
			throw new JSONRPC2SessionException("Token == null -> error retrieving token");
		}
		return token;
	}

	/**
	 * Result of an authentication: the auth token and the user id
	 */
	public static class AuthResult {

		private String token;
		private Long userId;

		public AuthResult(String token, Long userId) {
			this.token = token;
			this.userId = userId;
		}

		public String getToken(){
			return this.token;
		}

		public Long getUserId(){
			return this.userId;
		}
	}

	/**
	 * Authenticates the user against the remote peer
	 */
	public AuthResult authenticate(String email, String password)
			throws JSONRPC2SessionException {
		// ANDROID_ID is sent as deviceId alongside the credentials to identify this device to the
		// server.
		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceId", android_id);
		params.put("email", email);
		params.put("password", password);

		// Sent under the name authenticate, so a rejected login becomes LoginFailedException
		// instead of taking the token-renewal path; no token is sent, and the returned token is
		// not stored in the token field.
		JSONRPC2Response response = sendRequest("authenticate", params);
		Map<String, String> result = (Map<String, String>) response.getResult();

		// Both keys must be present; a missing or non-numeric userid makes Long.parseLong throw
		// NumberFormatException.
		return new AuthResult(result.get("token"), Long.parseLong(result.get("userid")));

	}

	/**
	 * Get the remote server timestamp
	 */
	public Long getServerTime()
			throws JSONRPC2SessionException {
		// No token is sent for this call, and the null params become an empty map in sendRequest.
		JSONRPC2Response response = sendRequest("getServerTime", null);
		Map<String, String> result = (Map<String, String>) response.getResult();

		// The server returns the time as a string under servertime, hence the parse.
		return Long.parseLong(result.get("servertime"));

	}

	/**
	 * Remove a remote notification
	 * @param notificationId notification reference
	 */
	public void removeNotification(long notificationId)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("notification", notificationId);

		sendRequest("Notification_remove", params);
	}

	/**
	 * Register a remote device registration id for push notifications
	 * @param registrationId
	 */
	public void registerPush(String registrationId)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("registration_id", registrationId);

		// Because sendRequest excludes Push_register from the GCM check, a successful call here
		// never starts another registration check.
		sendRequest("Push_register", params);
	}

	/**
	 * Unregister a remote device registration id for push notifications
	 * @param registrationId reference
     * @param token of this application
	 */
	public void unregisterPush(String token, String registrationId)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Uses the caller's token instead of getToken, so it neither touches the key provider nor
		// overwrites the shared token field.
		params.put("token", token);
		params.put("registration_id", registrationId);

		sendRequest("Push_unregister", params);
	}

	/**
	 * Get all tasks to which the current user has access
	 * @return a list of Tasks
	 */
	public List<RemoteTask> getTasks() throws JSONRPC2SessionException {
		RemoteTask newTask;
		List<RemoteTask> resultList = new ArrayList<RemoteTask>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		JSONRPC2Response response = sendRequest("Task_getTasks", params);
		List<Map<String, String>> result = (List<Map<String, String>>) response
				.getResult();
		// Each row is a map of strings; a malformed number in any row throws NumberFormatException
		// and aborts the whole list.
		for (Map<String, String> task : result) {
			Long id = Long.parseLong(task.get("_id"));
			// Defaults to now and keeps that value when the updated string cannot be parsed, so a
			// bad date still yields a task.
			Date updated = new Date();
			// With no time zone set, SimpleDateFormat parses in the device's default zone; a new
			// formatter is built for each row.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				updated = formatter.parse(task.get("updated"));
			} catch (ParseException e) {
				Ln.e("DATE PARSE EXCEPTION");
			}
			boolean done;
			// Only the value 1 counts as done; 0 or any other integer means not done.
			if (Integer.parseInt(task.get("done")) == 1) {
				done = true;
			} else {
				done = false;
			}
			long user = Long.parseLong(task.get("user"));
			long workgroup = Long.parseLong(task.get("workgroup"));
			int category = Integer.parseInt(task.get("category"));
			double taskorder = Double.parseDouble(task.get("taskorder"));
			// assignedfrom is optional, so a missing key leaves it null instead of being parsed.
			Long assignedfrom = (task.get("assignedfrom") == null) ? null : Long.parseLong(task.get("assignedfrom"));
			String summary = (task.get("summary"));
			String description = (task.get("description"));
			// This full list never carries deletions, so deleted is always false here, unlike in
			// getChangedTasks.
			newTask = new RemoteTask(id, taskorder, updated,
					false, done, category, summary, description,
					user, workgroup, assignedfrom);
			resultList.add(newTask);
		}

		return resultList;
	}

	/**
	 * Get all tasks to which the current user has access since a certain date
	 * @param since the date for the earliest list of tasks possible
	 * @return a list of Tasks
	 */
	public List<RemoteTask> getChangedTasks(long since) throws JSONRPC2SessionException {
        RemoteTask newTask;
        List<RemoteTask> resultList = new ArrayList<RemoteTask>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", getToken());
        // since is passed through unchanged, and the server's reply can include tasks flagged
        // deleted.
        params.put("since", since);
        JSONRPC2Response response = sendRequest("Task_getChangedTasks", params);
        List<Map<String, String>> result = (List<Map<String, String>>) response
                .getResult();
        for (Map<String, String> item : result) {
            Long id = Long.parseLong(item.get("_id"));
            Date updated = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            try {
                updated = formatter.parse(item.get("updated"));
            } catch (ParseException e) {
                Ln.e("DATE PARSE EXCEPTION");
            }
            boolean done;
            if (Integer.parseInt(item.get("done")) == 1) {
                done = true;
            } else {
                done = false;
            }
            long user = Long.parseLong(item.get("user"));
            long workgroup = Long.parseLong(item.get("workgroup"));
            int category = Integer.parseInt(item.get("category"));
            double taskorder = Double.parseDouble(item.get("taskorder"));
            Long assignedfrom = null;
            if (item.get("assignedfrom") != null) {
                assignedfrom = Long.parseLong(item.get("assignedfrom"));
            }
            String summary = (item.get("summary"));
            String description = (item.get("description"));
            // Any non-zero value marks the task deleted: 0 gives false, and 1 or 2 gives true.
            boolean deleted = !(Integer.parseInt(item.get("deleted")) == 0);
            newTask = new RemoteTask(id, taskorder, updated, deleted, done, category,
                    summary, description, user, workgroup, assignedfrom);
            resultList.add(newTask);
        }

        return resultList;
    }

	/**
	 * Assign a certain task to a certain user
	 * @param taskId the referenced task id
     * @param userId the referenced user id which will be assigned
	 */
	public void assignTask(long taskId, long userId)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("id", taskId);
		params.put("userid", userId);
		sendRequest("Task_assignTask", params);
	}

	/**
	 * @return the remote id
	 */
	public Long addTask(long workgroupId, Long userId, int category, String summary, String description)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroup", workgroupId);
		// userId is a boxed Long and may be null; it is put into the params as given.
		params.put("user", userId);
		params.put("category", category);
		params.put("summary", summary);
		params.put("description", description);

		JSONRPC2Response response = sendRequest("Task_addTask", params);
		Map<String, String> result = (Map<String, String>) response.getResult();
		// The new server-side id comes back as a string under id and is parsed to a Long.
		return Long.parseLong(result.get("id"));
	}

	/**
	 * Permit moving the task from one category to another
	 */
	public void moveTo(long id, int category)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("id", id);
		params.put("category", category);
		sendRequest("Task_moveTo", params);
	}

	/**
	 * Method to set if a task it done or not done
	 * @param id remote id
	 * @param done
	 */
	public void setDone(long id, boolean done)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("id", id);
		params.put("done", done);
		sendRequest("Task_setDone", params);
	}

	/**
	 * Method to edit a remote task
	 * @param id remote id
	 */
	public void editTask(long id, int category, String summary, String description)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("id", id);
		params.put("category", category);
		params.put("summary", summary);
		params.put("description", description);
		sendRequest("Task_editTask", params);
	}

	/**
	 * This method permits to delete all done tasks in a workgroup
	 * @param workgroup will be filtered using the parameter
	 */
	public void clearDone(long workgroup, long user)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroup", workgroup);
		params.put("user", user);
		sendRequest("Task_clearDone", params);
	}

	/**
	 * This method permits the deletion of a task
	 * @param taskId of the specific task
	 */
	public void deleteTask(long taskId)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("id", taskId);
		sendRequest("Task_deleteTask", params);
	}

	/**
	 * This method permits to order the given task after another given task
	 * @param id of the task to order
	 * @param afterId to order the task against
	 */
	public Double orderTask(long id, long afterId)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("id", id);
		params.put("afterId", afterId);
		JSONRPC2Response response = sendRequest("Task_orderTask", params);
		// The server answers with the task's new order value as a string, for example "2.5", which
		// becomes the returned Double; a non-string result fails the cast.
		return Double.parseDouble((String) response.getResult());
	}

	/**
	 * This method permits to get all workgroups which have changed since the given time
	 */
	public List<Workgroup> getChangedWorkgroups(long since)
			throws JSONRPC2SessionException {
		Workgroup newWorkgroup;
		List<Workgroup> resultList = new ArrayList<Workgroup>();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("since", since);

		JSONRPC2Response response = sendRequest("Workgroup_getChangedWorkgroups",
				params);
		List<Map<String, String>> result = (List<Map<String, String>>) response
				.getResult();
		for (Map<String, String> workgroup : result) {
			Long id = Long.parseLong(workgroup.get("_id"));
			String name = workgroup.get("name");
			// invited is true only when member is exactly the string invited; any other value is
			// treated as membership.
			boolean invited = workgroup.get("member").equals("invited");
			Long leader = Long.parseLong(workgroup.get("leader"));
			// As with tasks, any non-zero deleted value marks the workgroup deleted.
			boolean deleted = !(Integer.parseInt(workgroup.get("deleted")) == 0);
			String type = workgroup.get("type");
			newWorkgroup = new Workgroup(id, name, invited, deleted, type,
					leader);
			resultList.add(newWorkgroup);
		}

		return resultList;
	}

	/**
	 * Fetch a list of workgroups from the remote peer
	 * @return a list of workgroups (@see Workgroup)
	 */
	public List<Workgroup> getWorkgroups()
			throws JSONRPC2SessionException {
		Workgroup newWorkgroup;
		List<Workgroup> resultList = new ArrayList<Workgroup>();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		JSONRPC2Response response = sendRequest("Workgroup_getWorkgroups",
				params);
		List<Map<String, String>> result = (List<Map<String, String>>) response
				.getResult();
		for (Map<String, String> workgroup : result) {
			Long id = Long.parseLong(workgroup.get("_id"));
			String name = workgroup.get("name");
			boolean invited = workgroup.get("member").equals("invited");
			Long leader = Long.parseLong(workgroup.get("leader"));
			String type = workgroup.get("type");
			// The full list never marks workgroups as deleted.
			newWorkgroup = new Workgroup(id, name, invited, false, type,
					leader);
			resultList.add(newWorkgroup);

		}

		return resultList;
	}

	/**
	 * Fetch list of valid memberOf mappings from the workgroups/users mapping
	 * @return a list of MemberOf instances which specify valid relationships between a user and a workgroup
     * @see MemberOf
	 */
	public List<MemberOf> getMemberOf()
			throws JSONRPC2SessionException {

		List<MemberOf> resultList = new ArrayList<MemberOf>();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		JSONRPC2Response response = sendRequest("Workgroup_getMemberOf", params);
		List<Map<String, String>> resultSet = (List<Map<String, String>>) response
				.getResult();
		for (Map<String, String> res : resultSet) {

			Long user = Long.parseLong(res.get("user"));
			Long workgroup = Long.parseLong(res.get("workgroup"));
			// Only user and workgroup come from the server; the first constructor argument is left
			// null.
			resultList.add(new MemberOf(null, user, workgroup));
		}

		return resultList;

	}

	/**
	 * Same row shape and parsing as getMemberOf, but the pairs describe pending invitations.
	 */
	public List<InvitedTo> getInvitedTo()
			throws JSONRPC2SessionException {
		List<InvitedTo> resultList = new ArrayList<InvitedTo>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		JSONRPC2Response response = sendRequest("Workgroup_getInvitedTo", params);
		List<Map<String, String>> resultSet = (List<Map<String, String>>) response
				.getResult();
		for (Map<String, String> res : resultSet) {

			Long user = Long.parseLong(res.get("user"));
			Long workgroup = Long.parseLong(res.get("workgroup"));
			resultList.add(new InvitedTo(null, user, workgroup));
		}

		return resultList;
	}

	/**
	 * Returns the id the server assigned to the new workgroup, parsed from the id string.
	 */
	public long createWorkgroup(String name, String type)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("name", name);
		params.put("type", type);

		JSONRPC2Response response = sendRequest("Workgroup_createWorkgroup", params);
		Map<String, String> result = (Map<String, String>) response.getResult();
		return Long.parseLong(result.get("id"));
	}

	public void updateWorkgroup(long workgroupId, String name, String type)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroupId", workgroupId);
		params.put("name", name);
		params.put("type", type);

		sendRequest("Workgroup_updateWorkgroup", params);

	}

	public void deleteWorkgroup(long workgroupId)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroupId", workgroupId);

		sendRequest("Workgroup_deleteWorkgroup", params);
	}

	public RemoteUser inviteMemberByMail(long workgroupId, String email)
			throws JSONRPC2SessionException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroupId", workgroupId);
		params.put("email", email);

		JSONRPC2Response response = sendRequest("Workgroup_inviteMemberByMail", params);
		Map<String, String> result = (Map<String, String>) response.getResult();
		// The RemoteUser is built from the response's _id, email and name, not from the email
		// argument.
		return new RemoteUser(Long.parseLong(result.get("_id")),result.get("email"), result.get("name"));

	}

	public RemoteUser uninviteMember(long workgroupId, long userId)
			throws JSONRPC2SessionException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroupId", workgroupId);
		params.put("userId", userId);

		JSONRPC2Response response = sendRequest("Workgroup_uninviteMember", params);
		Map<String, String> result = (Map<String, String>) response.getResult();
		// Returns the user as described in the server's response, parsed like inviteMemberByMail.
		return new RemoteUser(Long.parseLong(result.get("_id")),result.get("email"), result.get("name"));
	}

	public void acceptInvitation(long workgroupId)
			throws JSONRPC2SessionException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroupId", workgroupId);

		sendRequest("Workgroup_acceptInvitation", params);
	}

	public void rejectInvitation(long workgroupId)
			throws JSONRPC2SessionException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroupId", workgroupId);

		sendRequest("Workgroup_rejectInvitation", params);
	}

	public void leaveWorkgroup(long workgroupId) throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("workgroupId", workgroupId);

		sendRequest("Workgroup_leaveWorkgroup", params);
	}

	public String getSubscription()
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		JSONRPC2Response response = sendRequest("User_getSubscription", params);
		return (String) response.getResult();
	}

	/**
	 * Narrows a long to an int only when the value fits: 5L gives 5, while 2147483648L, one above
	 * Integer.MAX_VALUE, throws IllegalArgumentException instead of wrapping to a negative int.
	 */
	public static int safeLongToInt(long l) {
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
			throw new IllegalArgumentException
					(l + " cannot be cast to int without changing its value.");
		}
		return (int) l;
	}

	public boolean startTrial() throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		JSONRPC2Response response = sendRequest("User_startTrial",
				params);

		// The result must be a JSON boolean: any other type fails the cast with
		// ClassCastException, and a null result throws NullPointerException on unboxing.
		return ((Boolean) response.getResult()).booleanValue();

	}

	public boolean validatePayment(String itemId, String signedData, String signature)
			throws JSONRPC2SessionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("itemId", itemId);
		params.put("signedData", signedData);
		params.put("signature", signature);
		JSONRPC2Response response = sendRequest("User_validatePayment",
				params);

		// Same boolean contract as startTrial: the server's verdict on the signed purchase data is
		// returned directly.
		return ((Boolean) response.getResult()).booleanValue();
	}

	public void register(String email, String password, String name)
			throws JSONRPC2SessionException {
		//Note: no token
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("password", password);
		params.put("name", name);
		// Since only authenticate is exempted in sendRequest, an auth-failed error here takes the
		// token-renewal path and surfaces as LoginConfirmedException.
		sendRequest("User_register", params);
	}

	public List<RemoteUser> getUsers() throws JSONRPC2SessionException {
		RemoteUser newUser;
		List<RemoteUser> resultList = new ArrayList<RemoteUser>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		JSONRPC2Response response = sendRequest("User_getUsers", params);
		List<Map<String, String>> result = (List<Map<String, String>>) response
				.getResult();
		// Each row must carry a numeric _id, while email and name are passed through as strings
		// and may be null.
		for (Map<String, String> user : result) {
			Long id = Long.parseLong(user.get("_id"));
			String email = user.get("email");

			String name = user.get("name");
			newUser = new RemoteUser(id, email,name);
			resultList.add(newUser);
		}

		return resultList;
	}

	public RemoteUser getUserByMail(String email)
			throws JSONRPC2SessionException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", getToken());
		params.put("email", email);

		JSONRPC2Response response = sendRequest("User_getUserByMail", params);
		Map<String, String> result = (Map<String, String>) response.getResult();
		Long id = Long.parseLong(result.get("_id"));
		String name = result.get("name");
		// The returned user carries the email that was passed in, not one read from the response.
		return new RemoteUser(id, email,name);
	}

	/**
	 * Thrown by sendRequest after an auth error on any call other than authenticate, once a fresh
	 * token has been fetched. Like the other nested exceptions it is an inner class, so each
	 * instance is tied to an ApiService instance.
	 */
	class LoginConfirmedException extends JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public LoginConfirmedException() {
			super("Login confirmed. Please try again.");
		}

	}

	/**
	 * Thrown by sendRequest when authenticate itself receives the auth-failed code.
	 */
	class LoginFailedException extends JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public LoginFailedException() {
			super("Login failed. Wrong credentials.");
		}

	}

	/**
	 * Replaces any JSONRPC2SessionException whose cause type is a network exception, without
	 * keeping the original as its cause.
	 */
	class NetworkFailException extends JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public NetworkFailException() {
			super("Network Exception");
		}

	}

	/**
	 * Thrown when the server reports its not-found error code.
	 */
	class NotFoundException extends JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public NotFoundException() {
			super("Not found");
		}

	}

	/**
	 * The only public exception among these, so code outside this package can catch it by type.
	 */
	public class ForbiddenException extends JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public ForbiddenException() {
			super("Permission denied");
		}

	}

	/**
	 * Thrown when the server reports its duplicate error code.
	 */
	class DuplicateException extends JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public DuplicateException() {
			super("Duplicate item");
		}

	}

	/**
	 * Thrown by sendRequest for error code -60.
	 */
	class SubscriptionInsufficientException extends
			JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public SubscriptionInsufficientException() {
			super("Subscription Insufficient Exception");
		}

	}

	/**
	 * Thrown by getToken when the token request or login prompt is cancelled.
	 */
	class JSONCanceledException extends JSONRPC2SessionException {

		private static final long serialVersionUID = -8260645895136521146L;

		public JSONCanceledException() {
			super("Operation cancelled");
		}

	}

}
