/*
 * Read-only accessors for a task's id, summary, description, category, ordering value and done
 * flag.
 */
package com.ixtator.eisentasks.core;

public interface Task {
    public Long getId();
    public String getSummary();
    public String getDescription();
    public int getCategory();
    public double getTaskorder();
    public boolean getDone();
}
