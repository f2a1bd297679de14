package com.garsavio.android;

/**
 * The element tree as the RPC methods and the watchers reach it. The short names the callers use
 * (findElement, getElement, findElementAt, refresh, getApplication, getElementAt, getTopElement, isWithin) lead
 * to the tree's own members.
 */
public interface ViewRegistry
{
	UiElement findAt(float x, float y);

	UiElement findById(int id);

	boolean isSameOrAncestor(UiElement element, UiElement ancestor);

	UiElement getElementTree();

	void refreshTree();

	/** The topmost window element shown. */
	UiElement getRootElement();

	default UiElement findElement(int id)
	{
		return findById(id);
	}

	default UiElement getElement(int id)
	{
		return findById(id);
	}

	default UiElement findElementAt(float x, float y)
	{
		return findAt(x, y);
	}

	default void refresh()
	{
		refreshTree();
	}

	default UiElement getApplication()
	{
		return getElementTree();
	}

	default UiElement getElementAt(float x, float y)
	{
		return findAt(x, y);
	}

	default UiElement getTopElement()
	{
		return getRootElement();
	}

	default boolean isWithin(UiElement element, UiElement ancestor)
	{
		return isSameOrAncestor(element, ancestor);
	}
}
