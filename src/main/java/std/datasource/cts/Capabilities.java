/*
 * Describes what a data source supports as four sets of capabilities: projection field classes,
 * query masters, abstraction classes and isolation levels. Each entry is tagged as guaranteed or
 * optional. Instances are assembled through CapabilitiesBuilder and queried by category with the
 * has* and getProjections methods. They are compared with another instance, or with a data
 * source's declared capabilities, through CompatibilityTestSuite.
 */
package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import std.Optional;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Field;
import std.datasource.cts.queries.Queries;

/**
 * Holds the capabilities of a datasource: projections, queries, abstractions and isolation levels.
 */
public final class Capabilities {


	public enum AvailabilityCategory {

		Guaranteed,
		Optional,

	}

	/**
	 * Wraps one capability value with its availability category. Only optional entries carry a
	 * comment.
	 */
	public static final class Cap<T> {

		private final AvailabilityCategory		mAvailability;
		private final Optional<String>			mComment;
		private final T							mValue;

		private Cap(AvailabilityCategory pAvailability, Optional<String> pComment, T pValue) {
			mAvailability = pAvailability;
			mComment = pComment;
			mValue = pValue;
		}

		public static <T> Cap<T> guaranteed(T pValue) {
			return new Cap<>(AvailabilityCategory.Guaranteed, Optional.none(), pValue);
		}

		public static <T> Cap<T> optional(T pValue, String pComment) {
			return new Cap<>(AvailabilityCategory.Optional, Optional.some(pComment), pValue);
		}

		public AvailabilityCategory getAvailability() {
			return mAvailability;
		}

		public Optional<String> getComment() {
			return mComment;
		}

		public T get() {
			return mValue;
		}

		@Override
		public boolean equals(Object pO) {
			if (this == pO) return true;
			if (pO == null || getClass() != pO.getClass()) return false;

			Cap<?> cap = (Cap<?>)pO;

			// The comment is left out of equality and hash code. In a HashSet, two caps that
			// differ only in comment count as one, and the later add is ignored.
			if (mAvailability != cap.mAvailability) return false;
			return mValue.equals(cap.mValue);

		}

		@Override
		public int hashCode() {
			int result = mAvailability.hashCode();
			result = 31 * result + mValue.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return "Cap{" +
						"mAvailability=" + mAvailability +
						", mComment=" + mComment +
						", mValue=" + mValue +
						'}';
		}

	}

	private final Set<Cap<Class<?>>>						mAbstractions;
	private final Set<Cap<Class<? extends Field<?>>>>		mProjections;
	private final Set<Cap<? extends QueryMaster>>			mQueries;
	private final Set<Cap<DataSource.IsolationLevel>>		mIsolations;

	private Capabilities(	Set<Cap<Class<?>>> pAbstractions,
							Set<Cap<Class<? extends Field<?>>>> pProjections,
							Set<Cap<? extends QueryMaster>> pQueries,
							Set<Cap<DataSource.IsolationLevel>> pIsolations) {
		mAbstractions = pAbstractions;
		mProjections = pProjections;
		mQueries = pQueries;
		mIsolations = pIsolations;
	}

	/**
	 * Parameters come in a different order from the private constructor. The sets are stored as
	 * given, so a caller that keeps changing them also changes this instance.
	 */
	public static Capabilities create(	Set<Cap<Class<? extends Field<?>>>> pProjections,
										Set<Cap<? extends QueryMaster>> pQueries,
										Set<Cap<Class<?>>> pAbstractions,
										Set<Cap<DataSource.IsolationLevel>> pIsolations) {
		return new Capabilities(pAbstractions, pProjections, pQueries, pIsolations);
	}

	public Set<Cap<Class<? extends Field<?>>>> getProjections() {
		return mProjections;
	}

	/**
	 * List of supported query types
	 */
	public Set<Cap<? extends QueryMaster>> getQueries() {
		return mQueries;
	}

	/**
	 * List of abstractions
	 */
	public Set<Cap<Class<?>>> getDataSourceAbstractions() {
		return mAbstractions;
	}

	public Set<Cap<DataSource.IsolationLevel>> getIsolationLevels() {
		return mIsolations;
	}

	public boolean isSubSetOf(Capabilities pCapabilities) {
		return CompatibilityTestSuite.subsetOf(this, pCapabilities);
	}

	/**
	 * Looks up the data source's declared capabilities through DS and checks this instance against
	 * them.
	 */
	public boolean isSubSetOf(DataSource pDataSource) {
		return isSubSetOf(DS.getCapabilities(pDataSource).get());
	}

	/**
	 * Class objects are compared by identity, and the category must match exactly. A projection
	 * declared Optional does not satisfy a Guaranteed lookup.
	 */
	public boolean hasProjection(AvailabilityCategory pAvailability, Class<? extends Field> pClass) {
		for (Cap<Class<? extends Field<?>>> pProjCap : mProjections) {
			if (pProjCap.get() == pClass && pProjCap.getAvailability() == pAvailability ) {
				return true;
			}
		}
		return false;
	}

	public boolean hasDataSourceAbstraction(AvailabilityCategory pAvailability, Class<?> pClass) {
		for (Cap<Class<?>> pProjCap : mAbstractions) {
			if (pProjCap.get() == pClass && pProjCap.getAvailability() == pAvailability ) {
				return true;
			}
		}
		return false;
	}

	public boolean hasQuery(AvailabilityCategory pAvailability, Class<? extends QueryMaster> pQuery) {
		// The query class is first mapped to its QueryMaster, which is what the set stores. The
		// match is by identity with that master.
		QueryMaster master = Queries.getMaster(pQuery);
		for (Cap<? extends QueryMaster> pCap : mQueries) {
			if (pCap.get() == master && pCap.getAvailability() == pAvailability) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new list on each call, so changes to it don't reach the capability set. An empty
	 * list means no projection in that category.
	 */
	public List<Class<? extends Field<?>>> getProjections(AvailabilityCategory pAvailability) {
		List<Class<? extends Field<?>>> rst = new ArrayList<>();
		for (Cap<Class<? extends Field<?>>> pCap : mProjections) {
			if (pCap.getAvailability() == pAvailability) {
				rst.add(pCap.get());
			}
		}
		return rst;
	}

	public static class CapabilitiesBuilder {

		private Set<Cap<Class<? extends Field<?>>>> mProjections;
		private Set<Cap<? extends QueryMaster>> mQueries;
		private Set<Cap<Class<?>>> mAbstractions;
		private Set<Cap<DataSource.IsolationLevel>> mIsolations;

		private CapabilitiesBuilder() {
			init();
		}

		/**
		 * Gives the builder fresh empty sets. It runs at construction and again after each create.
		 */
		private void init() {
			mProjections = new HashSet<>();
			mQueries = new HashSet<>();
			mAbstractions = new HashSet<>();
			mIsolations = new HashSet<>();
		}

		public static CapabilitiesBuilder declare() {
			return new CapabilitiesBuilder();
		}

		/**
		 * Copies every entry of an existing instance, so it can be extended without changing that
		 * instance.
		 */
		public static CapabilitiesBuilder from(Capabilities pCaps) {
			CapabilitiesBuilder rst = new CapabilitiesBuilder();
			rst.mProjections.addAll(pCaps.getProjections());
			rst.mQueries.addAll(pCaps.getQueries());
			rst.mAbstractions.addAll(pCaps.getDataSourceAbstractions());
			rst.mIsolations.addAll(pCaps.getIsolationLevels());
			return rst;
		}

		public CapabilitiesBuilder addProjection(Cap<Class<? extends Field<?>>> pProjection) {
			mProjections.add(pProjection);
			return this;
		}

		public CapabilitiesBuilder addQuery(Cap<? extends QueryMaster> pQuery) {
			mQueries.add(pQuery);
			return this;
		}

		public CapabilitiesBuilder addAbstraction(Cap<Class<?>> pOp) {
			mAbstractions.add(pOp);
			return this;
		}

		public CapabilitiesBuilder addIsolation(Cap<DataSource.IsolationLevel> pIsol) {
			mIsolations.add(pIsol);
			return this;
		}

		public Capabilities create() {
			Capabilities rst = Capabilities.create(	wrap(mProjections),
													wrap(mQueries),
													wrap(mAbstractions),
													wrap(mIsolations));
			// The built instance's fields are unmodifiable views over the old sets, so later adds
			// on this builder would otherwise show through them. Replacing the sets keeps the
			// built instance fixed, and the builder starts empty again.
			init();
			return rst;
		}

		/**
		 * Returns a read-only view, not a copy. It stays stable only because create drops the
		 * builder's references afterward.
		 */
		private <T> Set<T> wrap(Set<T> pSet) {
			return Collections.unmodifiableSet(pSet);
		}

	}

}
