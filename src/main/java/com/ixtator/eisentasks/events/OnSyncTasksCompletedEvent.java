/*
 * Marks finished task syncing; getNewCategory returns null unless the constructor was given a
 * category number.
 */
package com.ixtator.eisentasks.events;

/**
 * Fired when tasks have been synced.
 *
 */
public class OnSyncTasksCompletedEvent {
	private Integer newCategory = null;
	
	public OnSyncTasksCompletedEvent() {
	}
	
	public OnSyncTasksCompletedEvent(Integer newCategory) {
		this.newCategory = newCategory;
	}

	public Integer getNewCategory() {
		return newCategory;
	}
}
