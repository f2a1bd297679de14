/*
 * Exposes photo-event years as directory DTOs under the data source root, and can add one extra
 * entry for undated photos. The constructor wraps the given callable so that each successful call
 * also appends a PhotoEventYear_NoDate marker when includeNoDataFolder is set. asDTO maps that
 * marker to the fixed orphaned-photos DTO. Every other year gets an id that PhotoEventIterator
 * also uses as its events' parent.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.PhotoEventYear;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;

public class PhotoEventYearIterator extends CMPBaseIterator<PhotoEventYear> {

	public PhotoEventYearIterator(boolean includeNoDataFolder, Callable<Result<List<PhotoEventYear>, DSErr>> getData){
		super(new Callable<Result<List<PhotoEventYear>, DSErr>>() {
			@Override
			public Result<List<PhotoEventYear>, DSErr> call() {
				Result<List<PhotoEventYear>, DSErr> result = getData.call();

				// An error result is passed through untouched, and no marker is added to it.
				if (result.hasErr()) {
					return result;
				}

				if (includeNoDataFolder) {
					// The marker is appended to the list object that getData returned, so that
					// list must accept add.
					result.get().add(new PhotoEventYear_NoDate());
				}

				return result;
			}
		});

	}

	@Override
	protected Result<DTO, DSErr> asDTO(PhotoEventYear e) {
		// The marker has no real year, so it is checked first and never reaches the calendar code.
		if (e instanceof PhotoEventYear_NoDate) {
			return Result.ok(DataSourceCeweMyPhotos.createFakeDTOForFixedId(DataSourceCeweMyPhotos.ORPHANED_PHOTOS_ID));
		}

		final DTOBuilder dto = DTO.define("cwcloud");
		final Calendar cal = Calendar.getInstance();
		// Month 0 is January, and day 0 rolls back under a lenient Calendar. For year 2020 this
		// gives 31 Dec 2019 00:00:00 in the default zone.
		cal.set(e.getYear(), 0, 0, 0, 0, 0);
		// set() does not touch the milliseconds that getInstance took from the current time.
		// Clearing them keeps the timestamp, and so the revision, identical between calls.
		cal.set(Calendar.MILLISECOND, 0);
		dto.put(DTId.class, new DTId(Id.create("cwcloud", PhotoEventYear.class.getSimpleName(), String.valueOf(e
				.getYear()))));
		dto.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
		dto.put(DTLastMod.class, new DTLastMod(cal.getTimeInMillis()));

		dto.put(DTParentId.class, new DTParentId(DataSourceCeweMyPhotos.ROOT_ID));

		dto.put(DTRevision.class, new DTRevision(String.valueOf(cal.getTimeInMillis())));

		final List<String> representativePhotoIds = e.getRepresentativePhotoIds();
		if (representativePhotoIds != null && representativePhotoIds.size() > 0) {
			List<Id> repIds = new ArrayList<>(representativePhotoIds.size());
			for (String id : representativePhotoIds) {
				repIds.add(Id.create("cwcloud", Photo.class.getSimpleName(), id));
			}
			dto.put(DTRepresentatives.class, new DTRepresentatives(repIds));
		}
		return Result.ok(dto.create());
	}

	// Marker entry standing for the folder of photos without a date
	static class PhotoEventYear_NoDate extends PhotoEventYear {
	}
}
