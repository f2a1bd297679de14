/*
 * Keeps the pages of a Dropbox folder listing and fetches more pages on demand. The first page
 * comes from listFolder or the public constructor. Iterating returns the stored pages in order.
 * Past the last one, it posts the last page's cursor to list_folder/continue and appends the
 * reply; update() polls the same way to pick up changes. As each page is parsed, it drops entries
 * with the same lower-case path from earlier pages. The iterator and update() call the listener
 * when a fetched page replaced or deleted a known path, and pages round-trip through toJson and
 * fromJson.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import std.Lang;
import std.Result;

/**
 * mPages holds pages in fetch order, and the last page's cursor is the one sent for both
 * continuation and polling.
 */
public class DbxEntryPager implements Iterable<Result<DbxEntryPager.DbxPage, DBXErr>>{
	private final DbxSession              mSession;
	private final List<DbxPage>           mPages;
	private       RevalidationListener    mNotifyCallback;

	/**
	 * One reply of list_folder, list_folder/continue or a search, parsed into entries plus the
	 * cursor and more-flag needed to continue.
	 */
	public static class DbxPage{
		private final String         mCursor;
		/**
		 * True when the reply held any file, folder or deleted item; update() keeps a polled page
		 * only then.
		 */
		private final boolean        mUpdatedPages;
		private final boolean        mShouldNotify;
		private final List<DbxEntry> mEntries;
		private       boolean        mSearchResult;
		/**
		 * Not final because update() sets it on the previous last page when it appends a non-empty
		 * page.
		 */
		private       boolean        mHasMore;
		private final DbxEntryPager  mParent;

		DbxPage(DbxEntryPager parent, JSONObject o){
			this(parent,o,false);
		}
		DbxPage(DbxEntryPager parent, JSONObject o, boolean searchResult){
			mSearchResult = searchResult;
			mParent = parent;
			JSONArray items = o.optJSONArray("entries");
			// Search replies list hits under matches, and each hit wraps its entry in a metadata
			// object.
			if(searchResult){
				items = o.optJSONArray("matches");
			}
			// A missing array is treated as an empty page, so the loop below adds nothing.
			if(items == null){
				items = new JSONArray();
			}
			if(!searchResult) {
				mHasMore = o.getBoolean("has_more");
				mCursor = o.getString("cursor");
			} else {
				// search results have no cursor, use the offset of the next match instead
				mCursor = "" + (items.length()+o.getInt("start"));
				// Example for the cursor above: start 20 with 10 matches gives "30". Search
				// replies carry more in place of has_more.
				mHasMore = o.getBoolean("more");
			}

			boolean updated = false;
			boolean shouldNotify = false;
			List<DbxEntry> tmpEntries = new ArrayList<>();
			// The page being built is not yet in mParent.mPages, so the lookups below only see
			// earlier pages.
			for(int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				if(searchResult){
					item = item.getJSONObject("metadata");
				}

				final DbxEntry.Tag  tag = DbxEntry.Tag.fromText(item.getString(".tag"));
				final String pathLower = item.getString("path_lower");
				// A file or folder whose path is already held replaces the older entry. A deleted
				// item removes it. Both cases set shouldNotify.
				switch(tag){
					case File  :
						updated = true;
						tmpEntries.add(new DbxEntry.DbxFile(item));
						if(mParent.getPathLower(pathLower) != null){
							mParent.removePathLower(pathLower);
							updated = true;
							shouldNotify = true;
						}
						break;

					case Folder:
						updated = true;
						tmpEntries.add(new DbxEntry.DbxFolder(mParent.mSession, item));
						if(mParent.getPathLower(pathLower) != null){
							mParent.removePathLower(pathLower);
							updated = true;
							shouldNotify = true;
						}
						break;

					case Deleted:
						// Deleted items are not kept in this page; an unknown path removes nothing
						// but still sets shouldNotify.
						mParent.removePathLower(pathLower);
						updated = true;
						shouldNotify = true;
						break;
				}
			}
			mUpdatedPages = updated;
			// The pager informs the listener once the new page has been added to the parent's
			// list.
			mShouldNotify = shouldNotify;
			mEntries = tmpEntries;
		}

		public boolean isSearchResult(){
			return mSearchResult;
		}

		/**
		 * Writes the non-search layout, so a search page read back by fromJson is parsed as a
		 * listing with its offset as cursor.
		 */
		JSONObject toJson(){
			JSONObject o = new JSONObject();
			o.put("cursor", mCursor);
			o.put("has_more", mHasMore);
			JSONArray entries = new JSONArray();
			o.put("entries", entries);
			for(DbxEntry e : mEntries){
				entries.put(e.toJson());
			}
			return o;
		}

		public List<DbxEntry> getEntries(){
			// Read-only view for callers, while the pager itself edits mEntries directly when
			// paths are replaced or deleted.
			return Collections.unmodifiableList(mEntries);
		}

		private boolean hasNextPage(){
			// A page has a next one when a later page is already stored or the server reported
			// has_more for it.
			final int idx = mParent.mPages.indexOf(this);
			return idx < mParent.mPages.size() - 1 || mHasMore;
		}

		private String getCursor(){
			return mCursor;
		}
	}

	/**
	 * Empty pager for fromJson, which adds the pages itself.
	 */
	private DbxEntryPager(DbxSession session){
		mSession = session;
		mPages = new ArrayList<>();
	}

	/**
	 * Used by listFolder for a plain, non-search listing.
	 */
	private DbxEntryPager(DbxSession session, JSONObject o){
		this(session, o,  false);
	}

	/**
	 * Returns the live list, so changes made by the caller affect iteration and paging.
	 */
	public List<DbxPage> getPages() {
		return mPages;
	}

	public DbxEntryPager(DbxSession session, JSONObject o, boolean searchResult){
		mSession = session;
		mPages = new ArrayList<>();
		mPages.add(new DbxPage(this, o, searchResult));
	}

	/**
	 * Rebuilds pages in stored order; each page still drops matching paths from earlier pages as
	 * it is parsed, and no listener is called.
	 */
	public static DbxEntryPager fromJson(DbxSession session, JSONObject o) {
		if (o == null) return null;
		DbxEntryPager entries = new DbxEntryPager(session);
		JSONArray pages = o.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			DbxPage page = new DbxPage(entries, pages.getJSONObject(i));
			entries.mPages.add(page);
		}
		return entries;
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		JSONArray pages = new JSONArray();
		for (DbxPage page : mPages) {
			pages.put(page.toJson());
		}
		o.put("pages", pages);
		return o;
	}

	@Override
	public Iterator<Result<DbxPage, DBXErr>> iterator() {
		return new Iterator<Result<DbxPage, DBXErr>>() {
			// Counts pages handed out, and grows past the stored pages only once next() starts
			// fetching.
			private int mIdx = 0;
			// Starts true so the first next() returns the first page even when nothing follows it.
			private boolean mHasNext = true;

			@Override
			public boolean hasNext() {
				return mHasNext;
			}

			@Override
			public Result<DbxPage, DBXErr> next() {
				// Stored pages are served first, without a request.
				if (mPages.size() > mIdx) {
					final DbxPage entry = mPages.get(mIdx);
					mIdx++;
					mHasNext = entry.hasNextPage();
					return Result.ok(entry);
				}
				// Past the stored pages, the last page's cursor asks for the next one. On error
				// mIdx and mHasNext stay unchanged, so another next() repeats the request.
				final Result<DbxPage, DBXErr> next = continuePage(mPages.get(mPages.size() - 1).getCursor());
				if (next.isOk()) {
					mIdx++;
					mPages.add(next.get());
					mHasNext = next.get().hasNextPage();
					if (next.get().mShouldNotify) {
						notifyDatasetValid();
					}
				}
				return next;
			}
		};
	}

	/**
	 * Poll by cursor for changes. Informs the {@link RevalidationListener} if any known items changed
	 *
	 * @return an error (if any) or whether the polled page reported changes
	 */
	public Result<Boolean, DBXErr> update(){
		// Polls with the newest cursor. A reply with no items leaves the pager unchanged and
		// returns false, so the same cursor is polled next time.
		final Result<DbxPage, DBXErr> next = continuePage(mPages.get(mPages.size() - 1).getCursor());

		if(next.isOk()){
			if(next.get().mUpdatedPages){
				final int size = next.get().getEntries().size();
				// Pages with no entries are appended as well, so their newer cursor becomes the
				// last one. An empty page is dropped again once a later page follows it.
				if(size > 0){
					// Marks the old last page as followed, matching the page appended after it.
					mPages.get(mPages.size() - 1).mHasMore = true;
					mPages.add(next.get());
					removeEmptyPages();

				} else {
					mPages.add(next.get());
					removeEmptyPages();
				}
				if(next.get().mShouldNotify){
					notifyDatasetValid();
				}
				return Result.ok(true);
			}
			return Result.ok(false);
		}
		// The request error is carried over into the Boolean result type.
		return Result.err(next);
	}

	/**
	 * Posts the cursor and parses the reply as a non-search page. Callers append the page
	 * themselves.
	 */
	private Result<DbxPage, DBXErr> continuePage(String cursor){
		final JSONObject o = new JSONObject();
		o.put("cursor", cursor);
		Lang.println("!!!!! yeah did some paging");
		return DbxService.parseJSON(
				mSession
						.reqJson()
						.setURL(new URLBuilder("https://api.dropboxapi.com/2/").addPath("files", "list_folder", "continue").removeSeparator())
						.setMethod(Method.POST)
						.setBody(HTTPBody.createFromJSON(o.toString()))
						.prepare())
		                 .ifOk(json -> Result.ok(new DbxPage(this, json)));
	}

	/**
	 * Removes every entry with this path from all pages. After each removal the scan of that page
	 * restarts with a fresh iterator, and break leaves the page once a full pass finds no match.
	 */
	private void removePathLower(String pathLower){
		for(DbxPage page : mPages){
			retry:
			do{
				final Iterator<DbxEntry> iterator = page.mEntries.iterator();
				//do a ugly retry here. Not sure how i can get rid of it here atm.
				while(iterator.hasNext()){
					final DbxEntry entry = iterator.next();
					if(entry.getPathLower().equals(pathLower)){
						iterator.remove();
						continue retry;
					}
				}
				break;
			}while(true);
		}
		removeEmptyPages();
	}

	//TODO index this for performance
	private DbxEntry getPathLower(String pathLower){
		for(DbxPage page : mPages){
			for(DbxEntry entry : page.mEntries){
				if(entry.getPathLower().equals(pathLower)){
					return entry;
				}
			}
		}
		return null;
	}

	public void removeEmptyPages(){
		// Walks backward from the second-to-last page so removals do not shift unvisited indices.
		// The last page is kept even when empty because its cursor is needed for the next request.
		for(int i = mPages.size() - 2; i >= 0; i--){
			if(mPages.get(i).getEntries().isEmpty()){
				mPages.remove(i);
			}
		}
	}

	/**
	 * Set via this method the callback which should be fired if the content has changed by {@link #update()}
	 * @param notifyCallback callback listener to be notified. May be set to null if not necessary anymore
	 */
	public void setDatasetRevalidationListener(RevalidationListener notifyCallback){
		mNotifyCallback = notifyCallback;
	}

	private void notifyDatasetValid(){
		if(mNotifyCallback != null){
			mNotifyCallback.onValid(this);
		}
	}
	private void notifyDatasetInValid(){
		if(mNotifyCallback != null){
			mNotifyCallback.onInvalid(this);
		}
	}

	//TODO eventually move this as a factory method into dbxentry
	static Result<DbxEntryPager, DBXErr> listFolder(
                                                       DbxSession session,
                                                       String path,
                                                       boolean includeMediaInfo){
		// Null and "/" both mean the root, which is sent as an empty path.
		path = (path == null || path.equals("/")) ? "" : path;
		JSONObject query = new JSONObject();
		query.put("path", path);
		// Only the folder's direct children are listed.
		query.put("recursive", false);
		query.put("include_media_info", includeMediaInfo);

		return DbxService.parseJSON(
				session
						.reqJson()
						.setURL(new URLBuilder("https://api.dropboxapi.com/2/").addPath("files", "list_folder").removeSeparator())
						.setMethod(Method.POST)
						.setBody(HTTPBody.createFromJSON(query.toString())).prepare())
		                 .ifOk(json -> Result.ok(new DbxEntryPager(session, json)));
	}

	/**
	 * Counts stored entries plus one when another page can follow, as a lower bound. Example:
	 * pages with 3 and 2 entries whose last reports more give 6.
	 */
	public long getLeastAmountEntries() {
		int pages = mPages.get(mPages.size() - 1).hasNextPage() ? 1 : 0;
		for (DbxPage page : mPages) pages += page.mEntries.size();
		return pages;
	}

	/**
	 * onValid is called by iteration and update() once a fetched page that replaced or deleted
	 * known entries is stored.
	 */
	public interface RevalidationListener{
		void onValid(DbxEntryPager entries);
		void onInvalid(DbxEntryPager entries);
	}





}
