/*
 * Keeps a PrintCollection model together with the property context that creates and changes its
 * entries, and with a counter that hands out print ids. Editors come from wrap, which reuses the
 * editor stored on the model under the "editor" key when that editor belongs to this exact model
 * instance; from createNew, which builds an empty model; or from load, which fills a fresh model
 * from prints.json in a data source transaction. Every add, remove, relink and grouping runs
 * inside context.execute. The id counter is seeded from the highest existing print id, so it must
 * be reseeded whenever prints arrive by another route, as load does after reading JSON.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.MetaObject;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.PropertiesContext;
import de.brilaro.property.serializer.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class PrintsEditor {
    private static final String KEY_EDITOR = "editor";
    private static final Path PROJECT_NAME = Path.create("prints.json");
    /**
     * Holds one less than the next id to hand out, because addPrint calls incrementAndGet before
     * using the value.
     */
    private final AtomicLong idGen = new AtomicLong();
    private final PrintCollection model;
    private final PropertiesContext context;

    private PrintsEditor(PropertiesContext context, PrintCollection model) {
        this.model = model;
        this.context = context;
        ((MetaObject) model).put(KEY_EDITOR, this);
        resetIdGen();
    }

    /**
     * Sets the counter to the highest print id plus one, which makes the first new print get that
     * value plus one. For example, with ids 0 and 3 the counter becomes 4 and the next print gets
     * id 5; with no prints it becomes 0 and the first print gets id 1.
     */
    private void resetIdGen() {
        long maxId = -1;
        for (Print print : model.prints()) {
            maxId = Math.max(print.id().get(), maxId);
        }
        idGen.set(maxId + 1);
    }

    /**
     * The new context is built and given the resources on every call, but it is thrown away
     * whenever a stored editor is returned.
     */
    public static PrintsEditor wrap(CWResources resources, PrintCollection model) {
        PropertiesContext context = PropertiesContext.wrap(model);
        context.put(resources);

        PrintsEditor editor = (PrintsEditor) ((MetaObject) model).get(KEY_EDITOR);
        if (editor != null) {
            // A stored editor that belongs to a different model is not reused; building a new
            // editor also overwrites the stored entry, because the constructor puts itself on the
            // model.
            if (editor.getModel() != model) {
                return new PrintsEditor(context, model);
            }
            return editor;
        }

        return new PrintsEditor(context, model);
    }

    /**
     * A null resources argument is only logged, so the context then holds no resources. The new
     * model also gets a fresh LastUsedSettings object, so that field is set before any other use.
     */
    public static PrintsEditor createNew(CWResources resources) {
        PropertiesContext context = PropertiesContext.create(PropertiesContext.DefaultBarrier.LOCK);
        if (resources == null) {
            LoggerFactory.getLogger(PrintsEditor.class).warn("cwresources is null, as of today this may work, but you should not do that!");
        } else {
            context.put(resources);
        }
        PrintCollection model = context.create(PrintCollection.class);
        model.lastUsedSettings().set(context.create(LastUsedSettings.class));
        PrintsEditor editor = new PrintsEditor(context, model);

        return editor;
    }

    public static PrintsEditor createNew(CWResources resources, List<Id> ids, String articleId) {
        PrintsEditor editor = createNew(resources);
        editor.addPrints(ids, articleId);
        return editor;
    }

    /**
     * Reads prints.json as UTF-8, parses it into a JSONObject and copies it into the model of a
     * freshly created editor. A read error is returned as the same DSErr type, and in that case
     * the new editor is discarded.
     */
    public static Result<PrintsEditor, DSErr> load(CWResources resources, DataSourceTransaction tx) {
        PrintsEditor editor = createNew(resources);
        Result<JSONObject, DSErr> result = DS.readUTF8(tx, PROJECT_NAME).ifOk(text -> Result.ok(new JSONObject(text)));
        if (result.isOk()) {
            Json.getInstance().fromJson(result.get(), (PropertiesAccessor) editor.getModel());
            // The constructor seeded the counter while the model was still empty, so it must be
            // reseeded from the loaded prints. Otherwise new ids could repeat ones already in the
            // file.
            editor.resetIdGen();
            return Result.ok(editor);
        }
        return Result.castErr(result);
    }

    public Result<None, DSErr> save(DataSourceTransaction tx) {
        return save(model, tx);
    }

    /**
     * Needs only the model, so a collection can be written to prints.json without building an
     * editor first.
     */
    public static Result<None, DSErr> save(PrintCollection model, DataSourceTransaction tx) {
        return Json.getInstance().write(tx, PROJECT_NAME, model);
    }

    public PrintCollection getModel() {
        return model;
    }

    /**
     * Appends one new print at the end of the list and gives it a fresh id from the counter.
     */
    public Print addPrint(Id id, String articleId, int quantity) {
        return context.execute((Callable<Print>) () -> {
            final Print print = context.create(Print.class);

            print.id().set(idGen.incrementAndGet());
            print.resource().set(id);
            print.quantity().set(quantity);
            print.articleId().set(articleId);
            model.prints().add(print);

            return print;
        });
    }

    public Print addPrintToPosition(Id id, String articleId, int quantity, int pos) {
        return context.execute((Callable<Print>) () -> {
            final Print print = context.create(Print.class);

            print.id().set(idGen.incrementAndGet());
            print.resource().set(id);
            print.quantity().set(quantity);
            print.articleId().set(articleId);
            // Any position at or past the end appends instead of inserting. For example, with 3
            // prints and pos 5 the print goes to index 3.
            if( pos < model.prints().size()) {
                model.prints().get().add(pos, print);
            } else {
                model.prints().add(print);
            }


            return print;
        });
    }
    public List<Print> addPrints(List<Id> ids, String articleId) {
        return context.execute((Callable<List<Print>>) () -> {
            final List<Print> newEntries = new ArrayList<>();
            for (Id id : ids) {
                // Each addPrint opens its own execute inside the outer one, and every print gets
                // quantity 1, in the order of the ids.
                newEntries.add(addPrint(id, articleId, 1));
            }

            return newEntries;
        });
    }

    /**
     * Returns the first print whose id matches. Returns null when no print has that id, or when
     * removing the matching print returns false.
     */
    public @Nullable
    Print removePrint(long id) {
        return context.execute((Callable<Print>) () -> {
            for (Print print : model.prints()) {
                if (print.id().get().equals(id)) {
                    if (model.prints().remove(print)) {
                        return print;
                    } else {
                        return null;
                    }
                }
            }
            return null;
        });
    }

    public List<Print> removePrints(Id id) {
        return context.execute((Callable<List<Print>>) () -> {
            final List<Print> copies = new ArrayList<>();
            for (Print print : model.prints()) {
                // Removes every print that uses this resource, whatever its article, and returns
                // them in model order.
                if (print.resource().get().equals(id)) {
                    if (model.prints().remove(print)) {
                        copies.add(print);
                    }
                }
            }
            return copies;
        });
    }

    public List<Print> removePrints(Id image, String articleId) {
        return context.execute((Callable<List<Print>>) () -> {
            final List<Print> copies = new ArrayList<>();
            for (Print print : model.prints()) {
                // Only prints that match both the image and the article id are removed.
                if (print.resource().get().equals(image) &&
                        print.articleId().get().equals(articleId)) {
                    if (model.prints().remove(print)) {
                        copies.add(print);
                    }
                }
            }
            return copies;
        });
    }

    public Set<Id> getResources() {
        return context.execute((Callable<Set<Id>>) () -> {
            // The TreeSet collapses repeated resources and keeps the ids in their natural order.
            final Set<Id> set = new TreeSet<>();
            for (Print print : model.prints()) {
                set.add(print.resource().get());
            }
            return set;
        });
    }

    public List<Print> replaceResource(Id from, Id to) {
        return context.execute((Callable<List<Print>>) () -> {
            final List<Print> list = new ArrayList<>();
            for (Print print : model.prints()) {
                if (print.resource().get().equals(from)) {
                    // Each matching print gets the new resource, and its width and matrix are
                    // cleared to null, inside its own nested execute. The prints are changed in
                    // place and returned in model order.
                    list.add(context.execute((Callable<Print>) () -> {
                        print.resource().set(to);
                        print.width().set(null);
                        print.matrix().set(null);
                        return print;
                    }));
                }
            }
            return list;
        });
    }

    public Map<Id, List<Print>> groupById() {
        return context.execute((Callable<Map<Id, List<Print>>>) () -> {
            // Keys are kept in sorted order, and each list keeps the model order of its prints.
            Map<Id, List<Print>> result = new TreeMap<>();
            for (Print print : model.prints()) {
                List<Print> list = result.get(print.resource().get());
                if (list == null) {
                    list = new ArrayList<>();
                    result.put(print.resource().get(), list);
                }
                list.add(print);
            }
            return result;
        });
    }

    public Map<String, List<Print>> groupByArticleId() {
        return context.execute((Callable<Map<String, List<Print>>>) () -> {
            // The same grouping as groupById, keyed by the article id string instead of the
            // resource.
            Map<String, List<Print>> result = new TreeMap<>();
            for (Print print : model.prints()) {
                List<Print> list = result.get(print.articleId().get());
                if (list == null) {
                    list = new ArrayList<>();
                    result.put(print.articleId().get(), list);
                }
                list.add(print);
            }
            return result;
        });
    }

}
