/*
 * Models a version 2 calendar project as a ProjectDocument with one extra settings element, used
 * when reading and rewriting project.ppm. Public access to the settings returns a deep copy, so
 * callers change a copy and hand it back, for example through the editor. createCopy duplicates
 * both the base document and the settings, while set adopts the source's settings object.
 */
package de.brilaro.cewe.calendar.migration.modelv2;

import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "calendar")
public class V2ProjectDocumentCalendar extends ProjectDocument {

	@Element
	private V2CalendariumSettings settings;

	protected V2ProjectDocumentCalendar() {
	}

	/**
	 * The base fields are copied by createCopyInternal; the settings are then deep-copied so the
	 * copy shares no settings with document.
	 */
	public static V2ProjectDocumentCalendar createCopy(V2ProjectDocumentCalendar document) {
		V2ProjectDocumentCalendar dNew = new V2ProjectDocumentCalendar();
		dNew = createCopyInternal(document, dNew);

		dNew.settings = V2CalendariumSettings.copy(document.settings);

		return dNew;
	}

	List<Group> getGroupsInternal() {
		return groups;
	}


	V2CalendariumSettings getSettingsInternal() {
		return settings;
	}


	/**
	 * The returned document has null settings until setSettings is called.
	 */
	public static V2ProjectDocumentCalendar createEmpty() {
		V2ProjectDocumentCalendar document = new V2ProjectDocumentCalendar();
		return document;
	}

	/**
	 * Each call returns a new copy, so changes to the result are not seen by this document.
	 */
	public V2CalendariumSettings getSettings() {
		return V2CalendariumSettings.copy(settings);
	}

	void setSettings(V2CalendariumSettings settings) {
		this.settings = settings;
	}


	@Override
	public void hash(HashCalculator calculator) {
		super.hash(calculator);
		calculator.update(settings);
	}

	/**
	 * Takes src's settings instance itself, not a copy, so both documents then share it.
	 */
	public void set(V2ProjectDocumentCalendar src) {
		super.set(src);

		this.settings = src.settings;
	}

	/**
	 * Equality needs the same class, equal base fields and equal settings.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		V2ProjectDocumentCalendar that = (V2ProjectDocumentCalendar) o;

		if (settings != null ? !settings.equals(that.settings) : that.settings != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (settings != null ? settings.hashCode() : 0);
		return result;
	}
}
