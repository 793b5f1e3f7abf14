/*
 * A plain mutable holder for one category's id, titles and tile view id, with no checks on any
 * value.
 */
package com.ixtator.eisentasks.core;

/**
 * One quadrant of the matrix, or the done box. res is the id of its tile view in the
 * categories layout.
 */
public class Category {

    /**
     * Defaults to 0 until set, as res does; both titles stay null until set.
     */
    private int id;
    private String title;
    private String shortTitle;
    private int res;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public int getRes() {
        return res;
    }

    public void setRes(int res) {
        this.res = res;
    }
}
