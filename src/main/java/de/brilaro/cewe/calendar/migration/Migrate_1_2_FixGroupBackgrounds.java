/*
 * Migrates a calendar project by reading project.ppm twice, once as the version 1 model and once
 * as the version 2 model. Each version 1 background colour is mapped, through the calendar design
 * named by the version 2 settings, to a design style for one page group. The first colour goes to
 * the cover and each later one to the month of the same index. The settings copy is applied
 * through a V2CalendarEditor, and its document is serialized back over project.ppm in the same
 * transaction.
 */
package de.brilaro.cewe.calendar.migration;

import de.brilaro.cewe.calendar.migration.modelv1.V1ProjectDocumentCalendar;
import de.brilaro.cewe.calendar.migration.modelv2.V2CalendarEditor;
import de.brilaro.cewe.calendar.migration.modelv2.V2CalendariumSettings;
import de.brilaro.cewe.calendar.migration.modelv2.V2ProjectDocumentCalendar;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.InnerElementString;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Takes all the custom set backgrounds from the original (modelv1) project and
 * sets the corresponding designstyles for the respective pages.
 */
public class Migrate_1_2_FixGroupBackgrounds implements ProjectProcessor<None> {
	private final CWResources mResources;

	public Migrate_1_2_FixGroupBackgrounds(CWResources resources) {
		mResources = resources;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {
		// Both reads parse the same file; any parsing or unmarshalling failure is wrapped in an
		// IOException inside the callback.
		Result<V1ProjectDocumentCalendar, DSErr> v1DocRes =
				DS.read(transaction, Path.create("project.ppm"), inputStream -> {
					try {
						Document doc = XMLHelper.load(inputStream);
						XMLUnmarshaller reader = new XMLUnmarshaller();
						return Result.ok(reader.unmarshal(doc.getDocumentElement(), V1ProjectDocumentCalendar.class));
					} catch (Exception e) {
						throw new IOException(e);
					}
				});

		// An error in either read ends the migration before anything is written.
		if (v1DocRes.hasErr()) {
			return Result.castErr(v1DocRes);
		}

		Result<V2ProjectDocumentCalendar, DSErr> docRes =
				DS.read(transaction, Path.create("project.ppm"), inputStream -> {
					try {
						Document doc = XMLHelper.load(inputStream);
						XMLUnmarshaller reader = new XMLUnmarshaller();
						return Result.ok(reader.unmarshal(doc.getDocumentElement(), V2ProjectDocumentCalendar.class));
					} catch (Exception e) {
						throw new IOException(e);
					}
				});

		if (docRes.hasErr()) {
			return Result.castErr(docRes);
		}

		// getSettings returns a deep copy, so the edits below do not reach the parsed document
		// until they are passed to updateCalendar.
		V2CalendariumSettings settings = docRes.get().getSettings();

		DS_CalendarV1 designStyleCalendar;
		try {
			// The design id kept in the version 2 settings selects which calendar design the
			// background colours are looked up in.
			designStyleCalendar = mResources.getStyleProvider().getDesignStyleCalendar(settings.getDesignId());
		} catch (EntityNotFoundException e) {
			// A missing design is turned into a DSErr rather than thrown.
			return Result.err(DSErr.auto(e));
		}

		int idx = 0;
		// The list position decides the group: with three colours, index 0 sets Cover, 1 sets
		// GroupId.getMonth(1) and 2 sets GroupId.getMonth(2).
		for (InnerElementString background : v1DocRes.get().getSettings().getBackgroundColors()) {

			DS_CalendarStyleV1 style = designStyleCalendar.getStyleBySelectedBackground(background.getValue());


			settings.setDesignStyle(idx == 0 ? GroupId.Cover : GroupId.getMonth(idx), style.getName());
			idx++;
		}

		V2CalendarEditor editor = V2CalendarEditor.edit(mResources, docRes.get());

		// This must run before the write, because the write serializes editor.getDocument() rather
		// than docRes.get().
		editor.updateCalendar(transaction, settings, true);

		// The output root element is named "document" and is filled by marshalling the edited
		// document into it.
		return DS.write(transaction, Path.create("project.ppm"), outputStream -> {
			try {
				XMLMarshaller writer = new XMLMarshaller();
				Document doc = XMLHelper.createDocument("document");
				writer.marshal(doc.getDocumentElement(), editor.getDocument());
				XMLHelper.transform(doc, outputStream);
				return Result.none();
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
