package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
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
 * Base of the book migrations: the stored book document (project.ppm) is read, changed by
 * {@link #migrate(ProjectDocumentBook)} and written back only when something changed.
 */
abstract class AbsBookMigration implements ProjectProcessor<None> {

	/**
	 * Changes the book in place; true when anything changed.
	 */
	protected abstract boolean migrate(ProjectDocumentBook book);

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {
		Path path = Path.create(CWProjectBook.PROJECT_NAME);
		Result<Boolean, DSErr> exists = DS.exists(tx, path);
		if (exists.hasErr()) {
			return Result.castErr(exists);
		}
		if (!exists.get()) {
			return Result.none();
		}
		Result<ProjectDocumentBook, DSErr> book = DS.read(tx, path, in -> {
			try {
				Document d = XMLHelper.load(in);
				return Result.ok(new XMLUnmarshaller().unmarshal(d.getDocumentElement(), ProjectDocumentBook.class));
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		if (book.hasErr()) {
			return Result.castErr(book);
		}
		if (!migrate(book.get())) {
			return Result.none();
		}
		return DS.write(tx, path, os -> {
			try {
				Document doc = XMLHelper.createDocument("document");
				new XMLMarshaller().marshal(doc.getDocumentElement(), book.get());
				XMLHelper.transform(doc, os);
				return Result.none();
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
	}
}
