/*
 * Holds a parsed XML document together with the path it was read from, so save writes it back to
 * the same path within a given transaction.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class XMLDoc {
	private final XMLDocument mDoc;
	private final Path        mPath;

	private XMLDoc(XMLDocument doc, Path path) {
		mDoc = doc;
		mPath = path;
	}

	/**
	 * Parse failures are wrapped in an IOException inside the read callback. Any error is logged
	 * and null is returned.
	 */
	public static XMLDoc parse(DataSourceTransaction transaction, Path path) {
		Result<XMLDocument, DSErr> doc = DS.read(transaction, path, src -> {
			try {
				return Result.ok(XML.load(src));
			}
			catch(Exception e) {
				throw new IOException(e);
			}
		});

		doc.logErr();

		if (doc.isOk()) {
			return new XMLDoc(doc.get(), path);
		}
		return null;
	}

	/**
	 * Tries project.ppm before prints.xml and parses the first one that exists. A failed existence
	 * check counts as absent, and null means neither was found.
	 */
	public static XMLDoc parse(DataSourceTransaction transaction) {
		Path[] paths = new Path[] {
				Path.create("project.ppm"),
				Path.create("prints.xml"),
		};

		for (Path path : paths) {
			Result<Boolean, DSErr> exists = DS.exists(transaction, path);
			if (exists.isOk() && exists.get()) {
				return parse(transaction, path);
			}
		}

		return null;
	}

	public Result<None, DSErr> save(DataSourceTransaction transaction) {
		return DS.write(transaction, mPath, out -> {
			XML.write(mDoc, out);
			return Result.none();
		});
	}

	public XMLDocument getDocument() {
		return mDoc;
	}

	public List<XMLElement> match(String xpath) {
		return mDoc.match(xpath);
	}

}
