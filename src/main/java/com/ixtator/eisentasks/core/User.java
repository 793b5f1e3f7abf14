/*
 * Serializable view exposing only a user's id and name.
 */
package com.ixtator.eisentasks.core;

import java.io.Serializable;

public interface User extends Serializable {

    public Long getId();
    public String getName();
}
