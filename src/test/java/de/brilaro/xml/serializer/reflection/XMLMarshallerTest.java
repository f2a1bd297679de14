package de.brilaro.xml.serializer.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class XMLMarshallerTest {

    @Root(name = "order")
    static class Order {
        @Attribute(name = "id", required = true)
        String id;
        @Attribute(name = "created", datePattern = "yyyy-MM-dd")
        Date created;
        @Attribute(boolNumber = true)
        boolean express;
        @Attribute
        int quantity;
        @Element(name = "note", order = 2)
        Note note;
        @ElementList(entry = "position", order = 1)
        List<Position> positions;
    }

    @Root(name = "note")
    static class Note {
        @CDATA
        String text;
    }

    @Root(name = "position")
    static class Position {
        @Attribute(name = "article")
        String article;
        @Text
        String label;
    }

    private static Position position(String article, String label) {
        Position p = new Position();
        p.article = article;
        p.label = label;
        return p;
    }

    @Test
    public void objectTreeRoundTrips() throws Exception {
        Order order = new Order();
        order.id = "A-17";
        order.created = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-09");
        order.express = true;
        order.quantity = 3;
        order.note = new Note();
        order.note.text = "fragile <glass> & more";
        order.positions = new ArrayList<>();
        order.positions.add(position("101", "book"));
        order.positions.add(position("202", "poster"));

        Document doc = XMLHelper.createDocument(XMLMarshaller.getRootName(order));
        new XMLMarshaller().marshal(doc.getDocumentElement(), order);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLHelper.transform(doc, out);
        String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("created=\"2024-03-09\"") && xml.contains("express=\"1\"") && xml.contains("<![CDATA[fragile <glass> & more]]>"));
        // the element list (order 1) is written before the note (order 2)
        assertTrue(xml, xml.indexOf("<position") < xml.indexOf("<note"));

        Order back = new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), Order.class);
        assertEquals(order.id, back.id);
        assertEquals(order.created, back.created);
        assertEquals(order.express, back.express);
        assertEquals(order.quantity, back.quantity);
        assertEquals(order.note.text, back.note.text);
        assertEquals(2, back.positions.size());
        assertEquals("202", back.positions.get(1).article);
        assertEquals("poster", back.positions.get(1).label);
    }

    @Root(name = "stamp")
    static class Stamp {
        @Text
        Date at;
    }

    @Test
    public void dateTextRoundTrips() throws Exception {
        Stamp stamp = new Stamp();
        stamp.at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2024-03-09T10:15:30");

        Document doc = XMLHelper.createDocument("stamp");
        new XMLMarshaller().marshal(doc.getDocumentElement(), stamp);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLHelper.transform(doc, out);
        String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains(">2024-03-09T10:15:30<"));
        assertEquals(stamp.at, new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), Stamp.class).at);
    }

    @Root(name = "album")
    static class Album {
        List<Object> items;
    }

    @Test
    public void mashedListRoundTripsInOrder() throws Exception {
        // no annotation declares a mashed list, so its information is added to the scanned class
        Map<String, Class<?>> entries = new HashMap<>();
        entries.put("position", Position.class);
        entries.put("note", Note.class);
        ReflectionCache.getInstance().getFieldInformation(Album.class).getFields()
                .add(new AnnotationScanProvider.AMashedElementListInformation(Album.class.getDeclaredField("items"), entries, -1));
        Album album = new Album();
        Note note = new Note();
        note.text = "between";
        album.items = Arrays.asList(position("101", "book"), note, position("202", "poster"));

        Document doc = XMLHelper.createDocument("album");
        new XMLMarshaller().marshal(doc.getDocumentElement(), album);
        Album back = new XMLUnmarshaller().unmarshallTarget(doc.getDocumentElement(), new Album());
        assertEquals(3, back.items.size());
        assertEquals("book", ((Position) back.items.get(0)).label);
        assertEquals("between", ((Note) back.items.get(1)).text);
        assertEquals("202", ((Position) back.items.get(2)).article);
    }

    @Test
    public void missingRequiredAttributeIsReported() throws Exception {
        Order order = new Order();
        Document doc = XMLHelper.createDocument("order");
        try {
            new XMLMarshaller().marshal(doc.getDocumentElement(), order);
            fail("a null required attribute must be reported");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("required") && e.getMessage().endsWith(".id"));
        }
    }

    @Test
    public void customUnmarshallingFillsItself() throws Exception {
        SelfFilled s = new XMLUnmarshaller().unmarshal(XMLHelper.load("<s><a>x</a><a>y</a></s>").getDocumentElement(), SelfFilled.class);
        assertEquals(2, s.count);
    }

    @Test
    public void loadReadsNoDtdNamedByADoctype() throws Exception {
        Path dtd = Files.createTempFile("order", ".dtd");
        Files.write(dtd, "<!ENTITY id \"A-17\">".getBytes(StandardCharsets.UTF_8));
        try {
            XMLHelper.load("<!DOCTYPE order SYSTEM \"" + dtd.toUri() + "\"><order id=\"&id;\"/>");
            fail("a DOCTYPE must be refused");
        } catch (SAXParseException expected) {
        } finally {
            Files.delete(dtd);
        }
    }

    @Root(name = "s")
    static class SelfFilled implements CustomUnmarshalling {
        int count;

        @Override
        public void unmarshal(org.w3c.dom.Element element) {
            count = XMLHelper.getImmediateChilds(element, "a").length;
        }
    }
}
