package com.ixtator.eisentasks.ui.activities;

/**
 * Implement this in authenticated activities
 *
 */
public interface AuthActivity {

	/**
	 * id of current user.
	 */
	public Long getCurrentUserId();
}
