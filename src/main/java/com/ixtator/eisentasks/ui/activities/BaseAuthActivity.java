/*
 * Base for screens tied to a user: the id comes from the currentuser_id intent extra and is
 * returned through AuthActivity.
 */
package com.ixtator.eisentasks.ui.activities;

import roboguice.inject.InjectExtra;

public abstract class BaseAuthActivity extends BaseActivity implements AuthActivity  {
	@InjectExtra("currentuser_id") private Long currentUserId;
	
	public BaseAuthActivity(int contentViewId, boolean updateBar) {
		super(contentViewId, updateBar);
	}
	
	@Override
	public Long getCurrentUserId() {
		return currentUserId;
	}
}
