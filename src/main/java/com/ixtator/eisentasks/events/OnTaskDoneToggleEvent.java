package com.ixtator.eisentasks.events;

/**
 * A task "done" toggle has occurred, either case.
 * 
 * Does not mean the task is definitely done/undone.
 *
 */
public class OnTaskDoneToggleEvent {
	private long taskId;
	/**
	 * The state the checkbox reported, not a confirmed stored state.
	 */
	private boolean isChecked;

	/**
	 * TaskListAdapter builds this from the checkbox listener with the row's task id.
	 */
	public OnTaskDoneToggleEvent(long taskId, boolean isChecked) {
		this.taskId = taskId;
		this.isChecked = isChecked;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
