/*
 * Represents a filter holding one paper attribute, with equality and hashing based only on that
 * value so that equal filters behave alike as map keys.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "filter")
public class Filter implements Serializable
{
	@Attribute(name = "paper")
	private String papear;

	public String getPapear()
	{
		return papear;
	}

	public void setPapear(String papear)
	{
		this.papear = papear;
	}

	/**
	 * Evaluates to 31 plus the hash of the paper, or 31 when the paper is null, which is
	 * consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((papear == null) ? 0 : papear.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a Filter, even with the same
		// paper.
		if (getClass() != obj.getClass())
			return false;
		Filter other = (Filter) obj;
		if (papear == null)
		{
			if (other.papear != null)
				return false;
		}
		else if (!papear.equals(other.papear))
			return false;
		return true;
	}
}
