/*
 * Holds a version 2 calendar's settings as an XML "settings" element: locale, start year and
 * month, the holidays flag, the design id and a list of per-page design styles. Each design style
 * entry pairs a group id, kept as its string form, with a style name. The setters on the style
 * list update the entry whose group matches, add a new one, or rebuild the whole list. copy makes
 * an independent instance with new entries, which the document's getSettings relies on.
 */
package de.brilaro.cewe.calendar.migration.modelv2;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Root(name = "settings")
public class V2CalendariumSettings implements Hashable {

	/**
	 * Month ids run 0 to 11 and match the stored startMonth value.
	 */
	public static enum Month {

		JANUARY(0), FEBRURARY(1), MARCH(2), APRIL(3), MAY(4), JUNE(5), JULY(6), AUGUST(7), SEPTEMBER(8), OCTOBER(9),
		NOVEMBER(
				10), DECEMBER(11);

		private final int no;

		Month(int no) {
			this.no = no;
		}

		public int getId() {
			return no;
		}

		/**
		 * Returns null for any id outside 0..11, for example 12.
		 */
		static Month getById(int id) {
			for (Month m : Month.values()) {
				if (m.no == id) {
					return m;
				}
			}
			return null;
		}
	}

	@Attribute
	private String  locale;
	@Attribute
	private int     startYear;
	// the first month is 0
	@Attribute
	private int     startMonth;
	@Attribute
	private boolean holidays;
	@ElementList(entry = "styles")
	private List<PageDesignStyle> designStyles = new ArrayList<PageDesignStyle>();
	@Attribute
	private String  designStyleId;

	/**
	 * Builds a new instance field by field; the locale and start month pass through
	 * getLocale/setLocale(Locale) and getStartMonth/setStartMonth, so the stored start month must
	 * be 0..11. Each style entry gets a new PageDesignStyle, so the two lists share no entries.
	 */
	public static V2CalendariumSettings copy(V2CalendariumSettings settings) {
		V2CalendariumSettings sNew = new V2CalendariumSettings();

		sNew.setLocale(settings.getLocale());
		sNew.setStartYear(settings.getStartYear());
		sNew.setStartMonth(settings.getStartMonth());
		sNew.setHolidays(settings.hasHolidays());
		sNew.setDesignId(settings.getDesignId());

		// A null source list leaves the new instance with its own empty list.
		if (settings.designStyles != null) {
			sNew.designStyles = new ArrayList<PageDesignStyle>(settings.designStyles.size());
			for (int i = 0; i < settings.designStyles.size(); ++i) {
				sNew.designStyles.add(new PageDesignStyle(settings.designStyles.get(i)));
			}
		}

		return sNew;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter these settings.
	 */
	List<PageDesignStyle> getDesignStylesInternal() {
		return designStyles;
	}

	/**
	 * Exchanges the group ids of the first entry for groupA and the first entry for groupB; when
	 * either group has no entry, nothing changes.
	 */
	void swapDesignStyleGroupsInternal(GroupId groupA, GroupId groupB) {
		PageDesignStyle a = null, b = null;
		for (PageDesignStyle pd : designStyles) {
			if (pd.getGroupId() == groupA) {
				a = pd;
				break;
			}
		}

		if (a != null) {
			for (PageDesignStyle pd: designStyles) {
				if (pd.getGroupId() == groupB) {
					b = pd;

					break;
				}
			}

			if (b != null) {
				a.groupId = groupB.toString();
				b.groupId = groupA.toString();
			}
		}
	}

	/**
	 * Matches on the group's string form and returns the first match, or null when the group has
	 * no entry.
	 */
	public PageDesignStyle getDesignStyle(GroupId groupId) {
		for (PageDesignStyle pd : designStyles) {
			if (pd.groupId.equals(groupId.toString())) {
				return pd;
			}
		}
		return null;
	}

	/**
	 * Updates the existing entry for the group in place or appends a new one, so calling it twice
	 * for the same group still leaves one entry.
	 */
	public void setDesignStyle(GroupId groupId, String styleId) {
		PageDesignStyle pd = getDesignStyle(groupId);
		if (pd != null) {
			pd.setStyleId(styleId);
		} else {
			pd = new PageDesignStyle();
			pd.setGroupId(groupId);
			pd.setStyleId(styleId);
			designStyles.add(pd);
		}
	}

	/**
	 * Replaces every existing entry with exactly 13: the cover followed by months 1 through 12,
	 * all with the same style name.
	 */
	public void setDesignStyleForAll(String styleId) {
		this.designStyles.clear();

		PageDesignStyle pd = new PageDesignStyle();
		pd.setGroupId(GroupId.Cover);
		pd.setStyleId(styleId);
		this.designStyles.add(pd);

		for (int i = 1; i <= 12; i++) {
			GroupId groupId = GroupId.getMonth(i);

			pd = new PageDesignStyle();
			pd.setGroupId(groupId);
			pd.setStyleId(styleId);

			this.designStyles.add(pd);
		}

	}

	public void setDesignId(String designspaceId) {
		this.designStyleId = designspaceId;
	}

	public String getDesignId() {
		return this.designStyleId;
	}

	public Locale getLocale() {
		return UtilI8N.getLocaleFromString(locale);
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * A null locale clears the stored string; otherwise the Locale's toString form is stored, for
	 * example "de_DE" for Locale.GERMANY.
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			this.locale = null;
		} else {
			this.locale = locale.toString();
		}
	}

	public int getStartYear() {
		return startYear;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	public Month getStartMonth() {
		return Month.getById(startMonth);
	}

	/**
	 * startMonth must be non-null, since its id is read directly.
	 */
	public void setStartMonth(Month startMonth) {
		this.startMonth = startMonth.getId();
	}

	public boolean hasHolidays() {
		return holidays;
	}

	public void setHolidays(boolean holidays) {
		this.holidays = holidays;
	}

	/**
	 * Equal settings compare holidays, start month, start year, the style list and the locale
	 * string.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof V2CalendariumSettings)) return false;

		V2CalendariumSettings that = (V2CalendariumSettings) o;

		if (holidays != that.holidays) return false;
		if (startMonth != that.startMonth) return false;
		if (startYear != that.startYear) return false;
		if (designStyles != null ? !designStyles.equals(that.designStyles) : that.designStyles != null) return false;
		if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;

		return true;
	}

	/**
	 * Combines the same fields as equals with the usual multiply-by-31 scheme, so equal settings
	 * give equal hash codes.
	 */
	@Override
	public int hashCode() {
		int result = locale != null ? locale.hashCode() : 0;
		result = 31 * result + startYear;
		result = 31 * result + startMonth;
		result = 31 * result + (holidays ? 1 : 0);
		result = 31 * result + (designStyles != null ? designStyles.hashCode() : 0);
		return result;
	}

	@Override
	public void hash(HashCalculator calculator) {
		calculator.update(designStyles);
		calculator.update(designStyleId);
		calculator.update(holidays);
		calculator.update(locale);
		calculator.update(startMonth);
		calculator.update(startYear);
	}

	/**
	 * Serialized as a "pds" element with groupId and styleName attributes.
	 */
	@Root(name = "pds")
	public static class PageDesignStyle implements Hashable {

		@Attribute
		private String groupId;

		@Attribute
		private String styleName;

		/**
		 * Copies both strings, giving an entry independent of old.
		 */
		public PageDesignStyle(PageDesignStyle old) {
			this.groupId = old.groupId;
			this.styleName = old.styleName;
		}

		public PageDesignStyle() {
		}

		/**
		 * The group id is stored as text and converted back with GroupId.fromString on each call.
		 */
		public GroupId getGroupId() {
			return GroupId.fromString(groupId);
		}

		public void setGroupId(GroupId groupId) {
			this.groupId = groupId.toString();
		}

		public String getStyleId() {
			return styleName;
		}

		public void setStyleId(String styleId) {
			this.styleName = styleId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			PageDesignStyle that = (PageDesignStyle) o;

			if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
			if (styleName != null ? !styleName.equals(that.styleName) : that.styleName != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = groupId != null ? groupId.hashCode() : 0;
			result = 31 * result + (styleName != null ? styleName.hashCode() : 0);
			return result;
		}

		@Override
		public void hash(HashCalculator calculator) {
			calculator.update(styleName);
			calculator.update(groupId);
		}
	}
}
