/*
 * Holds a single nullable id for one NOTIFICATION row; with no session field it has no relations
 * or self-saving methods.
 */
package com.ixtator.eisentasks.daogen;

import java.io.Serializable;

/**
 * Entity mapped to table NOTIFICATION. The app keeps no notification rows; only its DAO is
 * registered in the session.
 */
public class Notification implements Serializable {
    private Long id;

    public Notification(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
