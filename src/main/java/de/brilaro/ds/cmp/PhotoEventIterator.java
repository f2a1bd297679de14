/*
 * Turns each PhotoEvent supplied by the data callable into a directory DTO in the "cwcloud"
 * namespace. Each event is parented under the id of its year, so events appear as folders inside
 * the year folders that PhotoEventYearIterator produces. The callable is handed to the base class
 * unchanged.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.PhotoEvent;
import de.brilaro.cewe.cmp.PhotoEventYear;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;

public class PhotoEventIterator extends CMPBaseIterator<PhotoEvent> {
	public PhotoEventIterator(Callable<Result<List<PhotoEvent>, DSErr>> dataCallable) {
		super(dataCallable);
	}

	@Override
	protected Result<DTO, DSErr> asDTO(PhotoEvent e) {
		final DTOBuilder dto = DTO.define("cwcloud");
		dto.put(DTId.class, new DTId(Id.create("cwcloud",
				PhotoEvent.class.getSimpleName(), String.valueOf(e.getId()))));
		dto.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
		// The start date, converted with the default time zone, feeds both the last-modified time
		// and the revision string. A revision therefore changes only when the event's start date,
		// or the default zone, changes.
		dto.put(DTLastMod.class, new DTLastMod(e.getStartDate().getMilliseconds(TimeZone.getDefault())));

		// The parent id is built from the same type name and year string that
		// PhotoEventYearIterator uses for its own ids, so each event's parent matches its year
		// entry.
		dto.put(DTParentId.class, new DTParentId(Id.create("cwcloud",
				PhotoEventYear.class.getSimpleName(), String.valueOf(e.getYear()))));

		dto.put(DTRevision.class, new DTRevision(
				String.valueOf(e.getStartDate().getMilliseconds(TimeZone.getDefault()))));
		dto.put(DTDisplayName.class, new DTDisplayName(e.getName()));
		final List<String> representativePhotoIds = e.getRepresentativePhotoIds();
		// A null or empty list adds no DTRepresentatives at all, rather than an empty one.
		if (representativePhotoIds != null && representativePhotoIds.size() > 0) {
			List<Id> repIds = new ArrayList<>(representativePhotoIds.size());
			for (String id : representativePhotoIds) {
				repIds.add(Id.create("cwcloud", Photo.class.getSimpleName(), id));
			}
			dto.put(DTRepresentatives.class, new DTRepresentatives(repIds));
		}
		return Result.ok(dto.create());
	}
}
