package com.garsavio.android.helpers;

/**
 * The phase of one generated gesture step.
 */
public enum TouchAction
{
	Start, Move, End
}
