/*
 * Command-line entry point that passes the first argument to a subcommand, which prints repository
 * information to standard output. Every repository command first calls loadRepo. loadRepo walks up
 * from the working directory to find a .wiz entry, exits with status 1 if there is none, and opens
 * the repository into the wiz field that later calls read. show-ref lists heads, tags and tag-list
 * entries. ls-tree prints a tree's entries, resolving a commit to its tree first. fsck checks each
 * pack file and lists the heads.
 */
package com.brilaro.wiz.app.console;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Scandisk;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;

import io.Base16;
import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Main {
    /**
     * Set by loadRepo to the .wiz entry that was found; it stays null until a command loads the
     * repository.
     */
    private File repository;
    /**
     * Opened by loadRepo from repository; each repository command reads through it, so loadRepo
     * must run first.
     */
    private Wiz wiz;

    public static void main(String[] args) throws IOException {
        new Main().handleCMD(args);
    }

    /**
     * Only args[0] picks the command; further arguments are ignored, except the tree id that
     * ls-tree takes. Unknown commands fall through to the usage text, the same as help.
     */
    private void handleCMD(String[] args) throws IOException {
        if (args.length < 1) {
            printUsage();
        } else {
            switch (args[0]) {
                case "version":
                case "--version":
                    System.out.printf("wiz version %s (%s %s on %s %s/%s)\n",
                            "0.1.0 Alpha",
                            System.getProperty("java.vm.name"),
                            System.getProperty("java.version"),
                            System.getProperty("os.name"),
                            System.getProperty("os.version"),
                            System.getProperty("os.arch"));
                    break;

                case "status":
                    showStatus();
                    break;

                case "show-ref":
                    showRefs();
                    break;

                case "ls-tree":
                    // Without a second argument only the ls-tree usage line is printed, and no
                    // repository is opened.
                    if (args.length > 1) {
                        lsTree(args[1]);
                    } else {
                        System.out.printf("usage: wiz ls-tree <tree-ish>\n");
                    }
                    break;

                case "fsck":
                    fsck();
                    break;
                case "help":
                case "--help":
                default:
                    printUsage();
            }
        }
    }

    @Nullable
    private File getRepo() {
        File parent = new File(System.getProperty("user.dir"));
        File repo = null;
        while (parent != null) {
            repo = new File(parent,".wiz");
            if (repo.exists()) {
                //found
                break;
            }
            parent = parent.getParentFile();
        }

        // When nothing matched, repo still holds the last candidate tried (the one at the root),
        // so exists is tested again to tell found from not found.
        if (repo.exists()) {
            return repo;
        }

        System.out.printf("fatal: Not a wiz repository (or any of the parent directories): .wiz\n");

        return null;
    }

    private void loadRepo() throws IOException {
        repository = getRepo();
        if (repository == null) {
            // Ends the whole process, so no command goes on without a repository.
            System.exit(1);
        }
        wiz = Wiz.createOrOpen(repository);
    }

    private void showStatus() throws IOException {
        loadRepo();
    }

    private void showRefs() throws IOException {
        loadRepo();

        // Prints one line per ref as "<commit> refs/heads/<name>": heads first, then tags, then
        // the tag lists.
        for (String head : wiz.getHeads()) {
            Head h = wiz.getHead(head);
            System.out.printf("%s refs/heads/%s\n", h.getCommit(), h.getName());
        }

        for (String tagName : wiz.getTags()) {
            Tag h = wiz.getTag(tagName);
            System.out.printf("%s refs/tags/%s\n", h.getCommit(), h.getName());
        }

        for (String tagListName : wiz.getTagLists()) {
            // Each tag in each list gets its own line, labelled with the tag's name rather than
            // the list's name, so a list of three tags prints three lines.
            for (Tag tag : wiz.getTagList(tagListName).getTags()) {
                System.out.printf("%s refs/lists/%s\n", tag.getCommit(), tag.getName());
            }

        }
    }

    private void lsTree(String treeOid) throws IOException {
        loadRepo();
        // The argument is read as base-16 text and its bytes become the Hash used to look up the
        // node.
        Hash txId = new Hash(Base16.decode(treeOid));
        Node node = wiz.getReader().readNode(txId);
        // A commit id is accepted as well: its node is replaced by the node of the commit's tree.
        if (node instanceof NodeCommit) {
            node = wiz.getReader().readNode(((NodeCommit) node).getCommit().getTree());
        }
        // Rejects an id with no node (null) as well as ids that name any other node type.
        if (node == null || !(node instanceof NodeTree)) {
            System.out.printf("fatal: not a tree object\n");
            return;
        }
        NodeTree nodeTree = (NodeTree) node;
        // Prints each entry as type, object id, a tab, then the name; the visitor returns true for
        // every entry.
        nodeTree.getTree().visit(entry -> {
            System.out.printf("%s %s\t%s\n",
                    entry.getType(), entry.getObject(),
                    entry.getName());

            return true;
        });

    }

    private void fsck() throws IOException {
        loadRepo();
        // Lists everything below packs recursively. Directories are only counted, names starting
        // with a dot are skipped, and each remaining regular file is checked as a pack.
        List<File> scan = Files.listRecursive(new File(wiz.getFolder(),"packs"));
        List<File> packFiles = new ArrayList<>();
        int numDirs = 0;
        for (File file : scan) {
            if(!file.isFile() || file.getName().startsWith(".")){
                if(file.isDirectory()){
                    numDirs++;
                }
                continue;
            }

            packFiles.add(file);
        }

        System.out.printf("Checking pack directories: %d\n",numDirs);
        System.out.printf("Checking pack files: %d\n",packFiles.size());
        long sumSize = 0;
        long totalNodes = 0;
        for (File packFile : packFiles) {
            // The carriage returns let the result line overwrite the "Checking ..." progress text
            // on the same terminal row.
            System.out.printf("\r");

            String line = String.format("Checking %s...",packFile);
            System.out.print(line);

            // Bytes are summed for every pack, failed ones included, while nodes are counted only
            // from packs that pass.
            sumSize += packFile.length();
            Scandisk.Stats stats = Scandisk.fsck(wiz.getOptions(), packFile);
            System.out.printf("\r");
            if(stats.isOk()){
                totalNodes += stats.getNodesCount();
                System.out.printf("Ok: %s %6d Nodes\n",packFile,stats.getNodesCount());

            }else{
                System.out.printf("Failed: %s\n",packFile);
                System.out.println(stats.toString());
            }
        }

        System.out.printf("\n");
        System.out.printf("%10d Nodes\n",totalNodes);
        // MiB divides by 1024 twice; for example, 3145728 bytes prints as 3.00 MiB.
        System.out.printf("%10d Bytes (%.2f MiB)\n",sumSize,sumSize/1024f/1024f);

        // Heads here are read straight from refs/heads under the repository folder through Head,
        // not through wiz.getHeads as in show-ref.
        File headsDir = new File(wiz.getFolder(),"refs/heads");
        List<String> heads = Head.getHeads(headsDir);
        System.out.printf("\nChecking heads %d\n",heads.size());
        for (String next : heads) {
            Head head = Head.read(headsDir,next);

            System.out.println(next+" -> "+head.getCommit());
        }

    }


    /**
     * Command names are left-aligned in a 10-column field. Each description is longer than its
     * 20-column minimum width, so it is printed in full without padding.
     */
    private void printUsage() {
        System.out.printf("usage: wiz [--version] <command> [<args>]\n");
        System.out.printf("\n");
        System.out.printf("These are common Wiz commands used in various situations:\n");
        System.out.printf("\n");
        System.out.printf("examine the history and state\n");
        System.out.printf("   %-10s %-20s\n", "status", "Show the working tree status");
        System.out.printf("   %-10s %-20s\n", "show-ref", "Displays references available in a local repository along with the associated commit IDs.");
        System.out.printf("   %-10s %-20s\n", "ls-tree", "Lists the contents of a given tree object.");
        System.out.printf("   %-10s %-20s\n", "fsck", "Verifies the connectivity and validity of the objects in the database.");
    }
}
