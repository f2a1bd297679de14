package com.garsavio.core;

/**
 * Told when a MessageDispatchThread ends.
 */
public interface DispatcherCloseListener
{
	void OnDispatcherClose();
}
