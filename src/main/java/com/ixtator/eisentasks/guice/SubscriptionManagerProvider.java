/*
 * Guice provider for SubscriptionManager whose get() returns null, so injection through it yields
 * no instance.
 */
package com.ixtator.eisentasks.guice;

import com.google.inject.Provider;
import com.ixtator.eisentasks.billing.SubscriptionManager;

public class SubscriptionManagerProvider implements Provider<SubscriptionManager> {

	@Override
	public SubscriptionManager get() {
		return null;
	}

}
