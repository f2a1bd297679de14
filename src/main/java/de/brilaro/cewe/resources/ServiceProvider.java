/*
 * Gives a key account's number, name, locale and logo id for a chosen logo type. Each lookup may
 * throw EntityNotFoundException.
 */
package de.brilaro.cewe.resources;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.Locale;

import std.datasource.abstractions.dao.Id;

/**
 * Provides service provider of specific articles
 *
 */
public interface ServiceProvider {

	int getKeyaccount() throws EntityNotFoundException;

	String getKeyaccountName() throws EntityNotFoundException;

	Locale getLocale() throws EntityNotFoundException;

	Id getKeyaccountLogo(LogoType logoType) throws EntityNotFoundException;

	enum LogoType {
		Landscape(1), Square(2), Menubar(3);

		private final int id;

		LogoType(int id) {
			this.id = id;
		}

		/**
		 * Maps 1, 2 and 3 to Landscape, Square and Menubar, for example fromId(2) gives Square.
		 * Any other id returns null, so callers must check.
		 */
		public static LogoType fromId(int id) {
			if (id == Landscape.id) {
				return Landscape;
			} else if (id == Square.id) {
				return Square;
			} else if (id == Menubar.id) {
				return Menubar;
			}

			return null;
		}

		public int getId() {
			return id;
		}
	}
}
