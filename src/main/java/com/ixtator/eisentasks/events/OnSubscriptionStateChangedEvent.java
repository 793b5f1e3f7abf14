package com.ixtator.eisentasks.events;

/**
 * The subscription state has changed.
 *
 */
public class OnSubscriptionStateChangedEvent {
	// nothing really
	public OnSubscriptionStateChangedEvent() {
	}
}
