package com.garsavio.communication;

import java.util.ArrayList;
import java.util.List;

/**
 * The argument types a method needs, in order. Further arguments beyond the contract are allowed
 * (optional ones read with GetParamOrDefault).
 */
public class ParameterContract
{
	private final List<Class> types = new ArrayList<Class>();

	public void AddContract(Class type)
	{
		types.add(type);
	}

	public void Validate(List parameters)
	{
		int given = parameters == null ? 0 : parameters.size();
		if (given < types.size())
			throw new IllegalArgumentException("Expected " + types.size() + " arguments but got " + given + ".");

		for (int i = 0; i < types.size(); i++)
		{
			Object p = parameters.get(i);
			if (p == null || !types.get(i).isInstance(p))
				throw new IllegalArgumentException("Argument " + i + " must be " + types.get(i).getSimpleName()
						+ " but is " + (p == null ? "nil" : p.getClass().getSimpleName()) + ".");
		}
	}
}
