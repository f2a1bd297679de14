/*
 * Extracts a shallow tree of PDF objects and their dictionary entries from a file by reading it
 * line by line as text. The constructor checks the "%PDF" header. parse then walks the lines,
 * opening a PDFElement under the current one for each "N G obj" line and filling its Dictionary
 * through parseDictionary, which skips stream bodies with consumeStream. topElement is the shared
 * cursor: parse moves it down on "obj" and back up on "endobj". Callers must call close after
 * parse to release both file handles.
 */
package de.brilaro.cewe.ppm.checker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import std.Function;

public class PDFParser {

	private final String PDF1_4 = "%PDF-1.4";
	private final byte[] HEADER = new byte[]{'%', 'P', 'D', 'F'};

	private BufferedReader reader;
	private RandomAccessFile raf;
	/**
	 * Starts as the root element named "pdf"; during parse it points at the object being read.
	 */
	private PDFElement topElement;

	/**
	 * Opens two handles on the same file. The RandomAccessFile checks the first four bytes and the
	 * reader does the line scan. Both stay open until close(), except when the header cannot be
	 * read or does not match, where they are closed here.
	 */
	public PDFParser(File file) throws FileNotFoundException, IOException {
		reader = new BufferedReader(new FileReader(file));
		byte[] b = new byte[4];
		try {
			raf = new RandomAccessFile(file, "r");
			raf.readFully(b);
		} catch (IOException e) {
			reader.close();
			if (raf != null) {
				raf.close();
			}
			throw e;
		}

		// A file shorter than four bytes fails readFully above and never reaches this comparison.
		if (!Arrays.equals(HEADER, b)) {
			close();
			throw new IOException("not a pdf");
		}
		topElement = new PDFElement(null, "pdf");
	}

	public PDFElement parse() throws IOException {
		while (true) {
			String line = reader.readLine();

			if (line == null) {
				break;
			} else {
				String[] parts = line.split(Pattern.quote(" "));

				// For example "12 0 obj" splits into three parts and opens a new object element.
				if (parts.length == 3 && parts[2].equals("obj")) {
					topElement = new PDFElement(topElement, "object");
					parseDictionary(topElement);
				}
				// The parent check keeps the cursor on the root if an "endobj" appears without a
				// matching "obj".
				if (line.equals("endobj") && topElement.parent != null) {
					topElement = topElement.parent;
				}

			}
		}

		System.out.println(topElement);
		return topElement;
	}

	public void close() throws IOException {
		reader.close();
		raf.close();
	}

	private void parseDictionary(PDFElement top) throws IOException {

		Dictionary top_d = new Dictionary(null);
		top.dictionary = top_d;

		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}

			// A line beginning with ">>" closes the innermost dictionary; when that was the
			// outermost one, the object's dictionary is complete.
			if (line.startsWith(">>")) {
				// A closing line such as ">> stream" means a stream body follows, and it is
				// skipped so its bytes are not read as entries.
				if (line.contains("stream")) {
					consumeStream(top, top_d);
				}

				top_d = top_d.parent;

				if (top_d == null) {
					break;
				} else {
					continue;
				}
			}

			if (line.startsWith("<<")) {
				line = line.substring("<<".length());
			}

			// Only the first two space-separated tokens are kept, so "/FontName /X extra" stores
			// "/FontName" mapped to "/X".
			String[] parts = line.split(Pattern.quote(" "));
			if (parts.length > 1) {
				//check if a nested dictionary starts
				if (parts[1].startsWith("<<") && !line.contains(">>")) {
					Dictionary tmp = new Dictionary(top_d);
					top_d.entries.put(parts[0], tmp);
					top_d = tmp;
				} else {
					top_d.entries.put(parts[0], parts[1]);
				}

			}
		}
	}

	/**
	 * Lines are skipped up to one equal to "endstream" or the end of input.
	 */
	private void consumeStream(PDFElement element, Dictionary top_d) throws IOException {
		//skip until endstream
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			} else if (line.equals("endstream")) {
				break;
			}
		}
	}

	public static class PDFElement {
		public final List<PDFElement> children = new ArrayList<>();
		public final String name;
		@Nullable
		public final PDFElement parent;

		@Nullable
		public Dictionary dictionary;

		public PDFElement(@Nullable PDFElement parent, String name) {
			this.name = name;
			this.parent = parent;
			if (parent != null) {
				parent.children.add(this);
			}
		}

		@Override
		public String toString() {
			return "PDFElement{" +
					"name='" + name + '\'' +
					", children=" + children +
					", dictionary=" + dictionary +
					'}';
		}

		/**
		 * The result of f for a node decides whether its children are visited; false prunes that
		 * subtree.
		 */
		public void forEach(Function<Boolean, PDFElement> f) {
			if (f.apply(this)) {
				for (PDFElement e : children) {
					e.forEach(f);
				}
			}
		}
	}

	public static class Dictionary {
		/**
		 * A TreeMap keeps the keys sorted, so toString output is ordered by key.
		 */
		public final Map<String, Object> entries = new TreeMap<>();
		@Nullable
		public final Dictionary parent;

		public Dictionary(@Nullable Dictionary parent) {
			this.parent = parent;
		}

		@Override
		public String toString() {
			return "Dictionary{" +

					", entries=" + entries +
					'}';
		}
	}
}
