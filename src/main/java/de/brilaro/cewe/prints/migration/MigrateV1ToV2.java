/*
 * Moves a project's prints from the old prints.xml layout into the layout written by PrintsEditor,
 * inside one data source transaction. apply reads every print element, saves the collected prints,
 * and only then deletes prints.xml, so a failed save leaves the old file in place.
 */
package de.brilaro.cewe.prints.migration;

import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class MigrateV1ToV2 implements ProjectProcessor<None>
{

    private final CWResources resources;

    public MigrateV1ToV2(CWResources cwResources)
    {
        this.resources=cwResources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx)
    {
        try
        {
            XMLDoc doc = XMLDoc.parse(tx);
            if (doc == null)
            {
                // Nothing to parse counts as success and leaves the transaction unchanged.
                return Result.none();
            }

            PrintsEditor editor = PrintsEditor.createNew(resources);
            for (XMLElement printsV1Elem : doc.getDocument().getDocumentElement().getChildElements("print"))
            {
                String articleId = printsV1Elem.getAttribute("articleId");
                // A missing quantity attribute defaults to 1.
                int quantity = printsV1Elem.getAttributeAsInt("quantity", 1);
                Id resource = Id.parse(printsV1Elem.getAttribute("uri")).asNullable();
                // Entries without an articleId, or whose uri gives no Id, are skipped rather than
                // failing the migration.
                if (resource == null || articleId == null)
                    continue;
                editor.addPrint(resource, articleId, quantity);

            }

            Result<None, DSErr> res = editor.save(tx);
            if (res.hasErr())
            {
                return res;
            }

            res = DS.delete(tx, Path.create("prints.xml"));
            if (res.hasErr())
            {
                return res;
            }

            return Result.none();
        }catch (Throwable t)
        {
            return Result.err(DSErr.auto(t));
        }
    }

    @Override
    public JSONObject describe()
    {
        // The migration takes no parameters, so its description is an empty object.
        return new JSONObject();
    }
}
