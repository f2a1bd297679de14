/*
 * Presents Dropbox entries held by a DbxEntryPager as a position-based DTO iterator. No offsets
 * are stored: getCurrent and move walk the pager's pages from the start, counting entries, to find
 * the current or target position. The pager's revalidation listener and revalidate both set the
 * invalid flag, after which every Result-returning method fails with IteratorInvalidated. A null
 * pager acts as an empty source, and toJson and fromJson persist the index, flag and pager.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONObject;
import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxEntry;
import de.brilaro.dbx.DbxEntryPager;

import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

class DbxIterator implements Iterator<DTO> {
	private final DataSourceDropbox mParent;
	private final DbxEntryPager mPager;
	/**
	 * Nothing in this class resets the flag once it is set; only fromJson can restore a stored
	 * value.
	 */
	private boolean mInvalid;
	/**
	 * Zero-based position counted across all pages; -1 means before the first entry.
	 */
	private long mIndex;

	public DbxIterator( DataSourceDropbox parent,
			DbxEntryPager pager ) {
		mParent = parent;
		mPager = pager;
		mInvalid = false;
		mIndex = -1;

		if( mPager != null ) {
			// Only onInvalid reacts, by marking this iterator invalid; onValid does nothing.
			mPager.setDatasetRevalidationListener( new DbxEntryPager.RevalidationListener() {
				@Override
				public void onInvalid( DbxEntryPager pager ) {
					mInvalid = true;
				}

				@Override
				public void onValid( DbxEntryPager pager ) {
				}
			} );
		}
	}

	DataSourceDropbox getParent() {
		return mParent;
	}

	DbxEntryPager getPager() {
		return mPager;
	}

	@Override
	public Result<Long, DSErr> getSizeHint() {
		if( mInvalid ) {
			return Result.err( new DSErr( DSErr.DSErrType.IteratorInvalidated ) );
		}

		if( mPager == null ) {
			return Result.ok( 0L );
		}

		return Result.ok( mPager.getLeastAmountEntries() );
	}

	@Override
	public Result<DTO, DSErr> getCurrent() {
		if( mInvalid ) {
			return Result.err( new DSErr( DSErr.DSErrType.IteratorInvalidated ) );
		}

		if( mPager == null ) {
			return Result.err( new DSErr( DSErr.DSErrType.NoData ) );
		}

		// The counter runs across page boundaries. With pages of 3 and 2 entries and mIndex 4, it
		// matches the second entry of the second page.
		long counter = -1;
		java.util.Iterator<Result<DbxEntryPager.DbxPage, DBXErr>> it = mPager.iterator();
		while( it.hasNext() ) {
			final Result<DbxEntryPager.DbxPage, DBXErr> r = it.next();

			if( r.hasErr() ) {
				return Result.err( DataSourceDropbox.mapDbxErr( r ) );
			}

			final DbxEntryPager.DbxPage p = r.assertOk().get();

			for( DbxEntry e : p.getEntries() ) {
				counter++;

				if( counter == mIndex ) {
					return mParent.convert( Result.ok( e ) );
				}
			}
		}

		// entries exist but none matched the current index
		if( counter != -1 && mIndex != -1 ) {
			throw new Panic();
		}

		// Reached when the pager yields no entries or the position is still -1.
		return Result.err( new DSErr( DSErr.DSErrType.NoData ) );
	}

	@Override
	public Result<Long, DSErr> move( long step ) {
		if( mInvalid ) {
			return Result.err( new DSErr( DSErr.DSErrType.IteratorInvalidated ) );
		}

		if( mPager == null ) {
			return Result.ok( 0L );
		}

		// The target may lie past the last entry; the walk below then clamps it.
		final long target = mIndex + step;

		long counter = -1;
		final java.util.Iterator<Result<DbxEntryPager.DbxPage, DBXErr>> iterator = mPager.iterator();
		pages:
		while( iterator.hasNext() ) {
			// Rechecked before each page, so an invalidation reported during the walk stops it.
			if( mInvalid ) {
				return Result.err( new DSErr( DSErr.DSErrType.IteratorInvalidated ) );
			}

			final Result<DbxEntryPager.DbxPage, DBXErr> result = iterator.next();

			if( result.hasErr() ) {
				return Result.err( DataSourceDropbox.mapDbxErr( result ) );
			}

			final DbxEntryPager.DbxPage dbxPage = result.assertOk().get();


			for( DbxEntry e : dbxPage.getEntries() ) {
				counter++;

				if( counter == target ) {
					// Leaves both loops with counter equal to target. Without a match, counter
					// ends at the last entry's index, or at -1 if there are none.
					break pages;
				}
			}
		}

		// Reports the distance actually moved. With 5 entries, mIndex 3 and step 5, the target is
		// 8, counter ends at 4, and 1 is returned.
		step = counter - mIndex;
		mIndex = counter;

		return Result.ok( step );
	}

	@Override
	public Result<Iterator<DTO>, DSErr> revalidate() {
		if( mInvalid ) {
			return Result.err( new DSErr( DSErr.DSErrType.IteratorInvalidated ) );
		}

		// This iterator is marked invalid before the update, so it stays unusable even if the
		// update fails.
		mInvalid = true;

		if( mPager == null ) {
			return Result.ok( new DbxIterator( mParent, null ) );
		}

		final Result<Boolean, DBXErr> r = mPager.update();
		// The Boolean from update is ignored. The new iterator shares the same pager and starts at
		// -1.
		return DataSourceDropbox.mapDbxErr(
				r.ifOk( b -> Result.ok( new DbxIterator( mParent, mPager ) ) ) );
	}

	public JSONObject toJson() {
		final JSONObject flat = new JSONObject();
		flat.put( "index", mIndex );
		flat.put( "invalid", mInvalid );
		if( mPager != null ) {
			flat.put( "pager", mPager.toJson() );
		}

		return flat;
	}

	public static DbxIterator fromJson( DataSourceDropbox parent, JSONObject dbx ) {
		final DbxEntryPager pager = DbxEntryPager
				.fromJson( parent.getSession(), dbx.optJSONObject( "pager" ) );
		final DbxIterator instance = new DbxIterator( parent, pager );
		instance.mInvalid = dbx.getBoolean( "invalid" );
		instance.mIndex = dbx.getLong( "index" );

		return instance;
	}
}
