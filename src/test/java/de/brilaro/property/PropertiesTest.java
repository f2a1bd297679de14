package de.brilaro.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.serializer.json.Json;

import org.junit.Test;

import std.datasource.abstractions.dao.Id;

public class PropertiesTest {

    public enum Finish {Matte, Glossy}

    public enum Binding {Soft, Hard}

    public interface Cover {
        Property<Binding> binding();
    }

    public interface Album {
        @DefineString("untitled")
        Property<String> title();

        @DefineInteger(value = 1, min = 1, max = 99)
        Property<Integer> copies();

        @DefineFloat(value = 1.5f, min = 0, max = 10)
        Property<Float> scale();

        @DefineEnum("Matte")
        Property<Finish> finish();

        Property<Long> id();

        Property<Id> cover();

        PropertyList<Page> pages();
    }

    public interface Page {
        @Postcondition(NonEmptyCaption.class)
        Property<String> caption();

        Property<Boolean> landscape();
    }

    public static class NonEmptyCaption implements Predicate<Page, Property<String>> {
        @Override
        public boolean apply(PropertiesContext context, Page page, Property<String> caption) {
            return caption.get() != null && !caption.get().isEmpty();
        }
    }

    private static Page page(String caption, boolean landscape) {
        Page p = Properties.create(Page.class);
        p.caption().set(caption);
        p.landscape().set(landscape);
        return p;
    }

    @Test
    public void modelRoundTripsThroughJson() {
        Album album = Properties.create(Album.class);
        assertEquals("untitled", album.title().get());
        assertEquals(Finish.Matte, album.finish().get());
        album.copies().set(3);
        album.scale().set(2.25f);
        album.finish().set(Finish.Glossy);
        album.id().set(42L);
        album.cover().set(Id.create("photos", "2024", "img1.jpg"));
        album.pages().add(page("first", true));
        album.pages().add(page("second", false));

        JSONObject json = Json.getInstance().toJson(album);
        // values equal to their defaults are left out
        assertFalse(json.toString(), json.has("title"));
        Album back = Json.getInstance().create(Album.class, new JSONObject(json.toString()));
        assertEquals("untitled", back.title().get());
        assertEquals(Integer.valueOf(3), back.copies().get());
        assertEquals(Float.valueOf(2.25f), back.scale().get());
        assertEquals(Finish.Glossy, back.finish().get());
        assertEquals(Long.valueOf(42), back.id().get());
        assertEquals(album.cover().get(), back.cover().get());
        assertEquals(2, back.pages().size());
        assertEquals("second", back.pages().get().get(1).caption().get());
        assertEquals(Boolean.TRUE, back.pages().get().get(0).landscape().get());

        // the string form is the JSON the properties registry stores and reads back
        Album fromString = Properties.readJson(Album.class, new JSONObject(album.toString()));
        assertEquals(Finish.Glossy, fromString.finish().get());
        assertEquals("first", fromString.pages().get().get(0).caption().get());
        assertEquals(album.cover().get(), fromString.cover().get());
    }

    @Test
    public void storesAModelWithAPropertyClearedFromItsDefault() {
        Album album = Properties.create(Album.class);
        album.copies().set(3);
        album.title().set(null);
        assertEquals(Integer.valueOf(3), Properties.readJson(Album.class, new JSONObject(album.toString())).copies().get());
    }

    @Test
    public void postconditionRefusesAndRollsBack() {
        PropertiesContext ctx = PropertiesContext.create();
        Page page = ctx.create(Page.class);
        page.caption().set("cover");
        try {
            page.caption().set("");
            fail("an empty caption violates the postcondition");
        } catch (PostconditionViolationException e) {
            assertEquals("cover", page.caption().get());
        }

        // inside execute only the final value is checked
        ctx.execute(() -> {
            page.caption().set("");
            page.caption().set("back");
            return null;
        });
        assertEquals("back", page.caption().get());
        try {
            ctx.execute(() -> {
                page.caption().set(null);
                return null;
            });
            fail("a null caption violates the postcondition");
        } catch (PostconditionViolationException e) {
            assertEquals("back", page.caption().get());
        }
    }

    @Test
    public void eachRefusedExecuteRollsBackToTheValuesBeforeIt() {
        PropertiesContext ctx = PropertiesContext.create();
        Page page = ctx.create(Page.class);
        page.caption().set("back");
        page.landscape().set(false);
        try {
            ctx.execute(() -> {
                page.landscape().set(true);
                page.caption().set("");
                return null;
            });
            fail("an empty caption violates the postcondition");
        } catch (PostconditionViolationException e) {
            assertEquals(Boolean.FALSE, page.landscape().get());
        }
        try {
            ctx.execute(() -> {
                page.caption().set("");
                return null;
            });
            fail("an empty caption violates the postcondition");
        } catch (PostconditionViolationException e) {
            // the first execute's rollback is not replayed here
            assertEquals(Boolean.FALSE, page.landscape().get());
        }
    }

    @Test
    public void interceptorAndRangeRefuseValues() {
        Album album = Properties.create(Album.class);
        try {
            album.copies().set(100);
            fail("100 is out of the defined range");
        } catch (OutOfRangeException e) {
            assertEquals(Integer.valueOf(1), album.copies().get());
        }

        album.title().addInterceptor((property, oldValue, newValue) ->
                newValue != null && newValue.contains("/") ? PropertyInterceptor.InterceptionResult.reject() : PropertyInterceptor.InterceptionResult.accept(newValue.trim()));
        album.title().set("  Summer ");
        assertEquals("Summer", album.title().get());
        try {
            album.title().set("a/b");
            fail("the interceptor refuses slashes");
        } catch (OutOfRangeException e) {
            assertEquals("Summer", album.title().get());
        }
        assertNull(album.id().get());
        assertTrue(Properties.isManaged(album));
    }

    @Test
    public void readsAnEnumNotWrittenBefore() {
        Cover cover = Json.getInstance().create(Cover.class, new JSONObject("{\"binding\": \"Hard\"}"));
        assertEquals(Binding.Hard, cover.binding().get());
    }
}
