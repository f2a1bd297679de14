package com.garsavio.android.events;

/**
 * The owner the name tables (EventTypes, EventFieldNames, ParamNames, TouchTypes) are made for.
 */
public interface EventOwner
{
}
