/*
 * Holds the shape of a filter (its comparator, field type and connector) without any value, so
 * filter directives can be compared by kind. The package-private constructor pulls these three
 * parts out of a DSQuery.FilterDirective.
 */
package std.datasource.cts;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

public class PrototypeFiltering<T extends Field> {

	private final DSQuery.FilterComparator	mComparator;
	private final Class<T>					mType;
	private final DSQuery.FilterConnector				mConnector;

	public PrototypeFiltering(DSQuery.FilterComparator pComparator, Class<T> pType, DSQuery.FilterConnector pConnector) {
		mComparator = pComparator;
		mType = pType;
		mConnector = pConnector;
	}

	PrototypeFiltering(DSQuery.FilterDirective<T, ?> pDirective) {
		this(pDirective.getComparator(), pDirective.getType(), pDirective.getConnector());
	}

	public DSQuery.FilterComparator getComparator() {
		return mComparator;
	}

	public DSQuery.FilterConnector getConnector() {
		return mConnector;
	}

	public Class<T> getType() {
		return mType;
	}

	@Override
	public boolean equals(Object pO) {
		if (this == pO) return true;
		if (pO == null || getClass() != pO.getClass()) return false;

		PrototypeFiltering<?> that = (PrototypeFiltering<?>)pO;

		// All three parts take part in equality and hashing. The type check is null-safe, while
		// comparator and connector compare by identity, where null equals only null.
		if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;
		if (mComparator != that.mComparator) return false;
		return mConnector == that.mConnector;
	}

	@Override
	public int hashCode() {
		int result = mType != null ? mType.hashCode() : 0;
		result = 31 * result + (mComparator != null ? mComparator.hashCode() : 0);
		result = 31 * result + (mConnector != null ? mConnector.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "PrototypeFiltering{" +
						"mComparator=" + mComparator +
						", mType=" + mType +
						", mConnector=" + mConnector +
						'}';
	}

}
