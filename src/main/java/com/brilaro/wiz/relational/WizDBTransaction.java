package com.brilaro.wiz.relational;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.pack.Reader;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.tree.Tree;
import com.brilaro.wiz.tree.TreeEntryType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The relational view of a transaction: the tables of the base commit's relational tree. That tree
 * holds one tree per table; a table holds one blob per row, named by the row's primary key, whose
 * content is the row's columns in java.util.Properties text form.
 */
public class WizDBTransaction {
    private interface Predicate {
        boolean test(Entry e);
    }

    private final UnionStage stage;
    private final Reader reader;
    private final Hash relationalTree;

    private WizDBTransaction(UnionStage stage) {
        this.stage = stage;
        this.reader = stage.getStage().getReader();
        NodeCommit.Commit base = stage.getBaseCommit();
        this.relationalTree = base == null ? null : base.getRelationalTree();
    }

    public static WizDBTransaction create(UnionStage stage) throws IOException {
        return new WizDBTransaction(stage);
    }

    public Select select() {
        return new Select();
    }

    /**
     * The rows of the statement's table that match it, mapped by fn, in primary key order.
     */
    public <R> List<R> query(Statement statement, Function<R, Entry> fn) throws IOException {
        List<R> out = new ArrayList<>();
        Hash table = findTable(statement.table.name);
        if (table == null) {
            return out;
        }
        Node node = reader.readNode(table);
        if (!(node instanceof NodeTree)) {
            throw new IOException("table " + statement.table.name + " is damaged");
        }
        BlobReader blobs = new BlobReader(stage.getStage().getOptions(), reader);
        for (Tree.Entry row : ((NodeTree) node).getTree().getEntries()) {
            if (row.getType() != TreeEntryType.Blob) {
                continue;
            }
            Properties p = blobs.readStream(row.getObject(), in -> {
                Properties props = new Properties();
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                return props;
            }).getValue();
            Map<String, String> values = new HashMap<>();
            for (String k : p.stringPropertyNames()) {
                values.put(k, p.getProperty(k));
            }
            Entry e = new Entry(row.getName(), values);
            if (statement.predicate.test(e)) {
                out.add(fn.apply(e));
            }
        }
        return out;
    }

    private Hash findTable(String name) throws IOException {
        if (relationalTree == null) {
            return null;
        }
        Node node = reader.readNode(relationalTree);
        if (!(node instanceof NodeTree)) {
            throw new IOException("relational tree " + relationalTree + " not found");
        }
        for (Tree.Entry e : ((NodeTree) node).getTree().getEntries()) {
            if (e.getName().equals(name) && e.getType() == TreeEntryType.Tree) {
                return e.getObject();
            }
        }
        return null;
    }

    public class Select {
        public Table from(String table) {
            return new Table(table);
        }
    }

    public class Table {
        private final String name;

        private Table(String name) {
            this.name = name;
        }

        public Condition where(String column) {
            return new Condition(this, null, column);
        }

        public Statement all() {
            return new Statement(this, e -> true);
        }
    }

    /**
     * A column test; combined with the statement it was started from by "or", or by "and" when
     * started with and().
     */
    public class Condition {
        private final Table table;
        private final Predicate previous;
        private final String column;
        private final boolean and;

        private Condition(Table table, Predicate previous, String column) {
            this(table, previous, column, false);
        }

        private Condition(Table table, Predicate previous, String column, boolean and) {
            this.table = table;
            this.previous = previous;
            this.column = column;
            this.and = and;
        }

        private Statement with(Predicate p) {
            Predicate prev = previous;
            if (prev != null && and) {
                return new Statement(table, e -> prev.test(e) && p.test(e));
            }
            return new Statement(table, prev == null ? p : e -> prev.test(e) || p.test(e));
        }

        public Statement is(Object value) {
            String v = String.valueOf(value);
            return with(e -> v.equals(e.getString(column)));
        }

        /**
         * Matches numeric column values from min to max, both included.
         */
        public Statement isInRange(double min, double max) {
            return with(e -> {
                String s = e.getString(column);
                if (s == null) {
                    return false;
                }
                try {
                    double d = Double.parseDouble(s.trim());
                    return d >= min && d <= max;
                } catch (NumberFormatException nfe) {
                    return false;
                }
            });
        }
    }

    public class Statement {
        private final Table table;
        private final Predicate predicate;

        private Statement(Table table, Predicate predicate) {
            this.table = table;
            this.predicate = predicate;
        }

        public Condition or(String column) {
            return new Condition(table, predicate, column);
        }

        public Condition and(String column) {
            return new Condition(table, predicate, column, true);
        }
    }
}
