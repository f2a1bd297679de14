package com.brilaro.wiz.root;

import io.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Strings;

/**
 * Ref files: one file per name under refs/heads, refs/tags or refs/lists (named by file()), written atomically.
 */
final class Refs {
    private Refs() {
    }

    static List<String> list(File dir) {
        List<String> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    out.add(name(f.getName()));
                }
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * The file of a ref: its name Base64-encoded (URL-safe) from its modified UTF-8 bytes, as the
     * project index reads refs/heads.
     */
    static File file(File dir, String name) {
        return new File(dir, Base64.encode(Strings.toModifiedUTF8(name)));
    }

    private static String name(String fileName) {
        byte[] utf = java.util.Base64.getUrlDecoder().decode(fileName);
        byte[] buf = new byte[utf.length + 2];
        buf[0] = (byte) (utf.length >> 8);
        buf[1] = (byte) utf.length;
        System.arraycopy(utf, 0, buf, 2, utf.length);
        try {
            return new DataInputStream(new ByteArrayInputStream(buf)).readUTF();
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid ref file name " + fileName, e);
        }
    }

    static String read(File dir, String name) throws IOException {
        File f = file(dir, name);
        if (!f.isFile()) {
            return null;
        }
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File dir, String name, String content) throws IOException {
        File f = file(dir, name);
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(parent, "." + f.getName() + ".tmp");
        java.nio.file.Files.write(tmp.toPath(), content.getBytes(StandardCharsets.UTF_8));
        try {
            java.nio.file.Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            java.nio.file.Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static boolean delete(File dir, String name) {
        return file(dir, name).delete();
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
