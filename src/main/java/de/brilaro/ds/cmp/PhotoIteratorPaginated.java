/*
 * Iterates photos from a paginator, fetching a page only when an element on it is read and caching
 * it in an array indexed by page number. revalidate gets a fresh paginator, moves the cursor to
 * before the first element and sizes the cache. move clamps the cursor within the photo count.
 * getCurrent loads the photo at the cursor and maps the paginator's checked exceptions to DSErr
 * types. The constructor calls revalidate, so the cache is set up whenever the first fetch
 * succeeds.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.ObjectNotFoundException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;

import java.util.List;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public class PhotoIteratorPaginated implements Iterator<DTO> {
	private List<Photo>[] pages;
	private Session.PhotoPaginator paginator;
	private int size = 0;
	/**
	 * -1 means the cursor sits before the first element, which is the state after revalidate.
	 */
	private long position = -1;
	private Callable<Result<Session.PhotoPaginator, DSErr>> dataCallable;

	public PhotoIteratorPaginated(Callable<Result<Session.PhotoPaginator, DSErr>> dataCallable) {
		this.dataCallable = dataCallable;
		revalidate();
	}

	protected Result<DTO, DSErr> asDTO(Photo photo) {
		return DetailedPhotoIterator.photoAsDTO(photo);
	}

	@Override
	public Result<Long, DSErr> getSizeHint() {
		return Result.ok((long) size);
	}

	@Override
	public Result<DTO, DSErr> getCurrent() {
		try {
			return asDTO(getPhoto((int) position));
		} catch (PermissionDeniedException e) {
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied));
		} catch (NetworkException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ChannelError));
		} catch (ObjectNotFoundException e) {
			return Result.err(new DSErr(DSErr.DSErrType.NoData));
		}
	}

	@Override
	public Result<Long, DSErr> move(long count) {
		long i = 0;
		if (count > 0) {
			long oldPos = position;
			// Forward moves stop at the last index and return the distance actually moved. With
			// size 10, position -1 and count 20, position becomes 9 and 10 is returned. With size
			// 0, position stays -1 and 0 is returned.
			if (oldPos + count >= size) {
				position = size - 1;
			} else {
				position += count;
			}
			i = position - oldPos;
		}
		if (count < 0) {
			long oldPos = position;
			// Backward moves stop at index 0, or stay before the first element.
			if (oldPos + count <= 0) {
				// With position 3 and count -5, position becomes 0 and -3 is returned. From -1,
				// the cursor stays at -1 and 0 is returned.
				position = Math.min(oldPos, 0);
			} else {
				position += count;
			}
			i = position - oldPos;
		}
		return Result.ok(i);
	}

	@Override
	public Result<Iterator<DTO>, DSErr> revalidate() {
		// The state is reset before fetching, so a failed fetch leaves size at 0. getCurrent then
		// reports NoData.
		position = -1;
		paginator = null;
		size = 0;

		Result<Session.PhotoPaginator, DSErr> result = dataCallable.call();
		if (result.isOk()) {
			paginator = result.get();
			size = paginator.getPhotosCount();

			// The page count is rounded up. With 45 photos and a page size of 20, there are 2 full
			// pages plus a remainder of 5, giving 3 slots.
			int pageCount = size / paginator.getPageSize();
			pages = new List[size % paginator.getPageSize() > 0 ? pageCount + 1 : pageCount];
			return Result.ok(this);
		} else
			return Result.err(result.getErr());
	}

	// Loads the page containing the position lazily and caches it
	private Photo getPhoto(int pos)
			throws PermissionDeniedException, NetworkException,
			ObjectNotFoundException {
		// An empty result, including one left by a failed revalidate, is reported as not found
		// before any page index is computed.
		if (size == 0) {
			throw new ObjectNotFoundException();
		}

		int ps = paginator.getPageSize();
		// With page size 20, position 45 maps to page 2, index 5.
		int pageNum = pos / ps;
		int pagePos = pos % ps;

		List<Photo> page = pages[pageNum];
		if (page == null) {
			page = paginator.getPage(pageNum);
			pages[pageNum] = page;
		}

		// A page shorter than expected is reported as not found instead of raising an index error.
		if (pagePos >= page.size()) {
			throw new ObjectNotFoundException();
		}
		Photo photo = page.get(pagePos);

		return photo;
	}
}
