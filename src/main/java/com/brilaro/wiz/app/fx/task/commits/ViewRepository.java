package com.brilaro.wiz.app.fx.task.commits;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.fx.Util;
import com.brilaro.wiz.app.fx.WizApp;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.tree.Tree;
import com.brilaro.wiz.tree.TreeEntryStatus;
import com.brilaro.wiz.tree.TreeEntryType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import std.Panic;

/**
 * One repository: its refs, the history of the chosen ref and the changes of the chosen commit
 * against its first parent.
 */
public class ViewRepository extends VBox {
    private final WizApp app;
    private final Wiz wiz;
    private final ComboBox<String> refs = new ComboBox<>();
    private final ListView<CommitItem> commits = new ListView<>();
    private final ListView<String> changes = new ListView<>();

    public ViewRepository(WizApp app, Wiz wiz) {
        this.app = app;
        this.wiz = wiz;
        setSpacing(4);
        setPadding(new Insets(28, 4, 4, 4));
        VBox.setVgrow(commits, Priority.ALWAYS);
        VBox.setVgrow(changes, Priority.ALWAYS);
        refs.setOnAction(e -> showHistory());
        commits.getSelectionModel().selectedItemProperty().addListener((p, o, n) -> showChanges(n));
        getChildren().addAll(new Label(wiz.getFolder().getAbsolutePath()), refs, commits, changes);
        refresh();
    }

    public ListView<CommitItem> getCommits() {
        return commits;
    }

    public ListView<String> getChanges() {
        return changes;
    }

    /**
     * Reloads the refs when the window gains focus, since other programs may have committed.
     */
    public void onStageFocusChanged(boolean focused) {
        if (focused) {
            refresh();
        }
    }

    private void refresh() {
        String selected = refs.getValue();
        List<String> names = new ArrayList<>();
        for (String h : wiz.getHeads()) {
            names.add("refs/heads/" + h);
        }
        for (String t : wiz.getTags()) {
            names.add("refs/tags/" + t);
        }
        refs.getItems().setAll(names);
        if (selected != null && names.contains(selected)) {
            refs.setValue(selected);
        } else if (!names.isEmpty()) {
            refs.setValue(names.get(0));
        }
        showHistory();
    }

    private Hash resolve(String ref) throws IOException {
        if (ref == null) {
            return null;
        }
        if (ref.startsWith("refs/heads/")) {
            Head h = wiz.getHead(ref.substring("refs/heads/".length()));
            return h == null ? null : h.getCommit();
        }
        Tag t = wiz.getTag(ref.substring("refs/tags/".length()));
        return t == null ? null : t.getCommit();
    }

    /**
     * Lists the first-parent history of the chosen ref, newest first.
     */
    private void showHistory() {
        List<CommitItem> items = new ArrayList<>();
        try {
            Hash h = resolve(refs.getValue());
            Set<Hash> seen = new HashSet<>();
            while (h != null && seen.add(h)) {
                NodeCommit.Commit c = wiz.getReader().getCommit(h);
                if (c == null) {
                    break;
                }
                items.add(new CommitItem(h, c));
                h = c.getParents().isEmpty() ? null : c.getParents().get(0);
            }
        } catch (IOException e) {
            throw new Panic(e);
        }
        commits.getItems().setAll(items);
        changes.getItems().clear();
    }

    private void showChanges(CommitItem item) {
        List<String> lines = new ArrayList<>();
        if (item != null) {
            try {
                NodeCommit.Commit parent = item.commit.getParents().isEmpty() ? null : wiz.getReader().getCommit(item.commit.getParents().get(0));
                diff("", parent == null ? null : parent.getTree(), item.commit.getTree(), lines);
            } catch (IOException e) {
                throw new Panic(e);
            }
        }
        changes.getItems().setAll(lines);
    }

    private Map<String, Tree.Entry> entries(Hash tree) throws IOException {
        Map<String, Tree.Entry> m = new TreeMap<>();
        if (tree == null) {
            return m;
        }
        Node n = wiz.getReader().readNode(tree);
        if (n instanceof NodeTree) {
            for (Tree.Entry e : ((NodeTree) n).getTree().getEntries()) {
                m.put(e.getName(), e);
            }
        }
        return m;
    }

    /**
     * Adds one line per changed file: the status symbol and the path.
     */
    private void diff(String prefix, Hash oldTree, Hash newTree, List<String> out) throws IOException {
        Map<String, Tree.Entry> olds = entries(oldTree);
        Map<String, Tree.Entry> news = entries(newTree);
        Set<String> names = new java.util.TreeSet<>(olds.keySet());
        names.addAll(news.keySet());
        for (String name : names) {
            Tree.Entry o = olds.get(name);
            Tree.Entry n = news.get(name);
            boolean oDir = o != null && o.getType() == TreeEntryType.Tree;
            boolean nDir = n != null && n.getType() == TreeEntryType.Tree;
            if (oDir || nDir) {
                if (o != null && n != null && o.getObject().equals(n.getObject())) {
                    continue;
                }
                diff(prefix + name + "/", oDir ? o.getObject() : null, nDir ? n.getObject() : null, out);
                if (o != null && !oDir) {
                    out.add(Util.getActionSymbol(TreeEntryStatus.Removed) + " " + prefix + name);
                }
                if (n != null && !nDir) {
                    out.add(Util.getActionSymbol(TreeEntryStatus.Added) + " " + prefix + name);
                }
                continue;
            }
            TreeEntryStatus status = o == null ? TreeEntryStatus.Added : n == null ? TreeEntryStatus.Removed
                    : o.getObject().equals(n.getObject()) ? TreeEntryStatus.Unchanged : TreeEntryStatus.Modified;
            if (status != TreeEntryStatus.Unchanged) {
                out.add(Util.getActionSymbol(status) + " " + prefix + name);
            }
        }
    }

    /**
     * A commit as shown in the history list.
     */
    public class CommitItem {
        private final Hash hash;
        private final NodeCommit.Commit commit;

        CommitItem(Hash hash, NodeCommit.Commit commit) {
            this.hash = hash;
            this.commit = commit;
        }

        public Hash getHash() {
            return hash;
        }

        @Override
        public String toString() {
            return app.getResources().shortId(hash) + "  " + app.getResources().formatTime(commit.getTime()) + "  " + commit.getMessage();
        }
    }
}
