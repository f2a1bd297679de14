/*
 * Holds one record read from a data source: the id of that source plus a map from field class to a
 * Result holding the field or the error from producing it. Lookups by class either unwrap the
 * field's value or hand back the stored Result, and a missing class becomes an
 * AbstractionNotAvailable error or a caller default. replaceFieldValue and both removeField
 * variants copy the map into a new DTO and leave this one's map untouched.
 */
package std.datasource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import std.Collections;
import std.Function;
import std.Panic;
import std.Result;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public final class DTO
{

	private final String mDataSourceId;
	/**
	 * Each key maps to an ok field or to the error from producing it. The constructor stores the
	 * given map as is.
	 */
	private final Map<Class<? extends Field>, Result<? extends Field, DSErr>> mAbstractions;

	DTO(String dataSourceId, Map<Class<? extends Field>, Result<? extends Field, DSErr>> abstractions)
	{
		mDataSourceId = dataSourceId;
		mAbstractions = abstractions;
	}

	public static DTOBuilder define(String dataSourceId)
	{
		return DTOBuilder.define(dataSourceId);
	}

	public String getDataSourceId()
	{
		return mDataSourceId;
	}

	/**
	 * Builds a new set on each call holding only the ok entries, so errored fields are skipped.
	 * The values are the unwrapped field objects, not their getValue().
	 */
	public Set<Map.Entry<Class<? extends Field>, ?>> getAbstractions()
	{
		Set<Map.Entry<Class<? extends Field>, ?>> set = new HashSet<>();
		for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> entry : mAbstractions.entrySet())
		{
			if (entry.getValue()
					 .isOk())
			{
				set.add(new Map.Entry<Class<? extends Field>, Object>()
				{
					@Override
					public Class<? extends Field> getKey()
					{
						return entry.getKey();
					}

					@Override
					public Object getValue()
					{
						return entry.getValue()
									.get();
					}

					// read-only view: the given value is ignored
					@Override
					public Object setValue(Object value)
					{
						return getValue();
					}
				});
			}
		}
		return set;
	}

	/**
	 * Returns the live map, errored entries included.
	 */
	Map<Class<? extends Field>, Result<? extends Field, DSErr>> getInternalFields()
	{
		return mAbstractions;
	}

	/**
	 * A missing class and a stored error both collapse to defaultValue, so the caller cannot tell
	 * them apart. get(Class) keeps the difference.
	 */
	public <X, T extends Field<X>> X get(Class<T> clazz, X defaultValue)
	{
		Result<T, DSErr> res = (Result<T, DSErr>) mAbstractions.get(clazz);
		if (res == null)
		{
			return defaultValue;
		}
		if (res.hasErr())
		{
			return defaultValue;
		}
		return res.get()
				  .getValue();
	}

	/**
	 * Returns the stored Result unchanged, error included. Only a missing key is turned into an
	 * error, naming the class and this data source id.
	 */
	public <T extends Field> Result<T, DSErr> getAbstraction(Class<T> clazz)
	{
		Result<T, DSErr> res = (Result<T, DSErr>) mAbstractions.get(clazz);
		if (res == null)
		{
			return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, clazz.getName() + " for entry of '" + mDataSourceId + "'",
										false));
		}
		return res;
	}

	/**
	 * Unlike getAbstraction, this unwraps the field's value. A stored error is passed through by a
	 * cast, since its ok side is never read.
	 */
	public <X, T extends Field<X>> Result<X, DSErr> get(Class<T> clazz)
	{
		Result<T, DSErr> res = (Result<T, DSErr>) mAbstractions.get(clazz);
		if (res == null)
		{
			return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, clazz.getName() + " for entry of '" + mDataSourceId + "'",
										false));
		}
		if (res.hasErr())
		{
			// Safe to cast here because the Result holds only an error.
			return (Result<X, DSErr>) res;
		}
		return Result.ok(res.get()
							.getValue());
	}

	/**
	 * The new DTO takes the given dataSourceId, not this one's. A missing or errored field leaves
	 * the copy unchanged, and an ok field that is not an ImmutableDataTransfer throws Panic.
	 * Example: a field holding 3 with fn x -> x + 1 gives a copy holding setValue(4), while this
	 * DTO still holds 3.
	 */
	public <T, F extends Field<T>> DTO replaceFieldValue(String dataSourceId, Class<F> clazz, Function<T, T> fn)
	{
		Map<Class<? extends Field>, Result<? extends Field, DSErr>> map = new HashMap<>(mAbstractions);
		if (map.containsKey(clazz))
		{
			Result res = map.get(clazz);
			if (res.isOk())
			{
				Field fv = map.get(clazz)
							  .get();
				if (fv instanceof ImmutableDataTransfer)
				{
					map.put(clazz, Result.ok(((ImmutableDataTransfer) fv).setValue(fn.apply((T) fv.getValue()))));
				}
				else
				{
					throw new Panic("only supporting ImmutableDataTransfer, but got: " + fv);
				}
			}
		}
		return new DTO(dataSourceId, map);
	}

	/**
	 * Returns this when the class is absent, so no copy is made.
	 */
	public <T, F extends Field<T>> DTO removeField(Class<F> cls)
	{
		if (!mAbstractions.containsKey(cls))
		{
			return this;
		}
		Map<Class<? extends Field>, Result<? extends Field, DSErr>> map = new HashMap<>(mAbstractions);
		map.remove(cls);
		return new DTO(mDataSourceId, map);
	}

	/**
	 * Always copies, even when none of the classes is present. Absent classes are ignored.
	 */
	@SafeVarargs
	public final DTO removeField(Class<? extends Field<?>>... clss)
	{
		Map<Class<? extends Field>, Result<? extends Field, DSErr>> map = new HashMap<>(mAbstractions);
		for (Class<? extends Field<?>> cls : clss)
		{
			map.remove(cls);
		}
		return new DTO(mDataSourceId, map);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		DTO dto = (DTO) o;

		if (!mDataSourceId.equals(dto.mDataSourceId))
		{
			return false;
		}
		return Collections.equals(mAbstractions, dto.mAbstractions);
	}

	@Override
	public int hashCode()
	{
		int result = mDataSourceId.hashCode();
		result = 31 * result + mAbstractions.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		// Renders each entry as "SimpleName -> 'result', ", trailing separator included. An empty
		// map gives "".
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> entry : mAbstractions.entrySet())
		{
			builder.append(entry.getKey()
								.getSimpleName());
			builder.append(" -> '");
			builder.append(entry.getValue());
			builder.append("', ");
		}
		return builder.toString();
	}
}
