/*
 * Marks a completed full sync; the current user id stays null unless the long-taking constructor
 * supplied it.
 */
package com.ixtator.eisentasks.events;

/**
 * Full sync process completed.
 *
 */
public class OnSyncAllCompletedEvent {

	private Long currentUser = null;
	
	public OnSyncAllCompletedEvent() {
	}
	
	public OnSyncAllCompletedEvent(long currentUser) {
		this.currentUser = currentUser;
	}
	
	public Long getCurrentUser() {
		return currentUser;
	}
}
