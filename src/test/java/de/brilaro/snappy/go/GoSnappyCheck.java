package de.brilaro.snappy.go;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.compression.Snappy;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.pack.Reader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Run in a JVM whose java.library.path holds libGoSnappy.so: the app's start sets GoSnappy as the
 * store's codec; a blob written with it reads back with the pure Java codec and with itself.
 */
public class GoSnappyCheck {
    public static void main(String[] args) throws Exception {
        Snappy.CompDecomp java = Snappy.getSnappy();
        Snappy.setSnappy(new GoSnappy());

        Options options = Options.OptionsBuilder.createDefaultV1().setValidateBlobChecksums(true).create();
        Map<Hash, Node> nodes = new HashMap<>();
        byte[] text = "a photo book page, a photo book page, ".repeat(5000).getBytes(StandardCharsets.UTF_8);
        BlobWriter.StreamInfo<Void> written = new BlobWriter(options, n -> nodes.put(n.getHash(), n)).write(out -> {
            out.write(text);
            return null;
        });
        Reader reader = new Reader() {
            @Override
            public Node readNode(Hash hash) {
                return nodes.get(hash);
            }
        };
        long stored = 0;
        for (Node n : nodes.values()) {
            if (n instanceof NodeBlock) {
                stored += ((NodeBlock) n).bufferSize();
            }
        }
        byte[] viaGo = new BlobReader(options, reader).readStream(written.getHash(), in -> in.readAllBytes()).getValue();
        Snappy.setSnappy(java);
        byte[] viaJava = new BlobReader(options, reader).readStream(written.getHash(), in -> in.readAllBytes()).getValue();

        byte[] bad = "not snappy at all".getBytes(StandardCharsets.UTF_8);
        String badResult;
        try {
            new GoSnappy().uncompress(bad, 0, bad.length);
            badResult = "accepted";
        } catch (java.io.IOException e) {
            badResult = e.getMessage();
        }
        System.out.println("compressed " + text.length + " to " + stored);
        System.out.println("go " + Arrays.equals(text, viaGo) + " java " + Arrays.equals(text, viaJava));
        System.out.println("bad input: " + badResult);
    }
}
