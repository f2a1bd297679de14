package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

/**
 * Provides access to style definitions of specific articles.
 *
 */
public interface StyleProvider {


	/**
	 * Provides a list of layout ids for the given {@link ArticleCategory}
	 */
	List<String> getDesignLayout(ArticleCategory articleCategory);

	/**
	 * Provides access to the {@link DS_CalendarV1} for the given key
	 */
	DS_CalendarV1 getDesignStyleCalendar(String key) throws EntityNotFoundException;

	/**
	 * Provides access to the {@link DesignStyle} for the given key
	 */
	DesignStyle getDesignStylePhotobook(String key) throws EntityNotFoundException;
}
