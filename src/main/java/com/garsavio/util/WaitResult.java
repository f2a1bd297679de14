package com.garsavio.util;

public enum WaitResult
{
	TIMEOUT, CONDITION_MATCH
}
