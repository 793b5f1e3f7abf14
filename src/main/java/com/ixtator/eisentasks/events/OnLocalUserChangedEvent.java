/*
 * Carries no data; its type alone marks that a local user changed.
 */
package com.ixtator.eisentasks.events;

public class OnLocalUserChangedEvent {
	// nothing really
	public OnLocalUserChangedEvent() {	
	}
}
