/*
 * An immutable value for one two-line list entry, keyed by id.
 */
package com.ixtator.eisentasks.core;

/**
 * A list entry of two lines for a user: line1 is the shown name, line2 the email. The toggle is
 * true for an invitation and false for a member.
 */
public class TwoLine {

    private long id;
    private String line1;
    private String line2;
    /**
     * Set only through the constructor; no setter can change it later.
     */
    private boolean toggle;

    public TwoLine(long id, String line1, String line2) {
        // A shorthand that creates the entry as a member, with toggle false.
        this(id, line1, line2, false);
    }

    public TwoLine(long id, String line1, String line2, boolean toggle) {
        this.id = id;
        this.line1 = line1;
        this.line2 = line2;
        this.toggle = toggle;
    }

    public long getId() {
        return id;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public boolean getToggle() {
        return toggle;
    }
}
