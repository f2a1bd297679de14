package de.brilaro.cewe.book.DesignStyleV2;

import com.brilaro.wiz.profiler.ProfilerFactory;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.designstyle.V2.model.Color;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec4f;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.BinaryFunction;
import std.Result;
import std.concurrent.LockSet;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class SVGUtil {

	/**
	 * Matches "#" followed by 3, 6 or 8 hex digits; group 1 is the whole color.
	 */
	protected static Pattern sHtmlColor = Pattern.compile(
			"(#[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]([0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]([0-9a-fA-F][0-9a-fA-F])?)?)",
			Pattern.DOTALL);

	static BinaryFunction<Boolean, Vec4f, Vec4f> sVectorComparator = new BinaryFunction<Boolean, Vec4f, Vec4f>() {
		@NotNull @Override public Boolean apply(@NotNull Vec4f v1, Vec4f v2) {
			return v1.r == v2.r && v1.g == v2.g && v1.b == v2.b && v1.a == v2.a;
		}
	};

	/**
	 * Expects "#" plus 3, 4, 6 or 8 hex digits; other lengths throw IllegalArgumentException.
	 * Short forms multiply by 17, so "#f80" gives (255,136,0,255). The eight-digit form puts alpha
	 * first: "#80ff0000" gives a=128, r=255.
	 */
	static Vec4f translateHtmlColor(String html) {
		Vec4f v = new Vec4f(0, 0, 0, 255);
		switch (html.length()) {
			case 4:
				v.r = Integer.parseInt(html.substring(1, 2), 16) * 17;
				v.g = Integer.parseInt(html.substring(2, 3), 16) * 17;
				v.b = Integer.parseInt(html.substring(3, 4), 16) * 17;
				break;
			case 7:
				v.r = Integer.parseInt(html.substring(1, 3), 16);
				v.g = Integer.parseInt(html.substring(3, 5), 16);
				v.b = Integer.parseInt(html.substring(5, 7), 16);
				break;
			case 9:
				v.a = Integer.parseInt(html.substring(1, 3), 16);
				v.r = Integer.parseInt(html.substring(3, 5), 16);
				v.g = Integer.parseInt(html.substring(5, 7), 16);
				v.b = Integer.parseInt(html.substring(7, 9), 16);
				break;
			case 5:
				v.a = Integer.parseInt(html.substring(1, 2), 16) * 17;
				v.r = Integer.parseInt(html.substring(2, 3), 16) * 17;
				v.g = Integer.parseInt(html.substring(3, 4), 16) * 17;
				v.b = Integer.parseInt(html.substring(4, 5), 16) * 17;
				break;
			default:
				throw new IllegalArgumentException("unknown format");
		}
		return v;
	}

	public static Vec4f styleV2ColorToVec4f(Color c) {
		return new Vec4f(com.brilaro.wdg.Color.red(c.getColor()), com.brilaro.wdg.Color.green(c.getColor()),
				com.brilaro.wdg.Color.blue(c.getColor()), com.brilaro.wdg.Color.alpha(c.getColor()));
	}

	/**
	 * Fully opaque colors print as lowercase hex, e.g. (255,128,0,255) gives "#ff8000". Otherwise
	 * alpha is printed as a fraction of 255: (255,0,0,128) gives "rgba(255,0,0,0.5019608)".
	 */
	static String printColor(Vec4f c) {
		if (c.a >= 255.0f) {
			return String.format("#%02x%02x%02x", (int) c.r, (int) c.g, (int) c.b);
		} else {
			return String.format("rgba(%d,%d,%d,%s)", (int) c.r, (int) c.g, (int) c.b, Float.toString(c.a / 255.0f));
		}
	}


	interface xmlProcessor {
		boolean process(Element element);
	}

	public enum SvgType {
		Clipart, Mask
	}

	public static class RuntimeData {
		private LockSet<Id> sLockedId = LockSet.createLockHashSet();
		private DataSourcePool pool;


		public RuntimeData(DataSourcePool pool) {
			this.pool = pool;
		}

		public void lockSvg(Id id) throws InterruptedException {
			this.sLockedId.lock(id);
		}

		public void unlockSvg(Id id) {
			sLockedId.unlock(id);
		}

		public DataSourcePool getPool()
		{
			return pool;
		}
	}

	/**
	 * Return the id of the SVG file in a color mapped variant.
	 * Goes off to look for the base file, if not yet existing, to replicate the svg file
	 * replacing the given color mappings
	 * @param runtime
	 * @param type
	 * @param baseName
	 * @param mappings
	 * @param book
	 * @return id of the svg file
	 */
	public static Id instantiateSVG(RuntimeData runtime, SvgType type, String baseName,
			DesignElement.ColorMapping[] mappings, CWProjectBook book) throws IOException, InterruptedException {
		if (book == null)
			return SVGUtil.findClipartSVG(runtime.getPool(), baseName, type);

		/**
		 * The generated file will be based on the name of the original svg, the svg type and the hash of the color mappings
		 */
		String newSvgFileName = baseName + "_" + type.name() + "_" + DesignElement.ColorMapping.hashCodeOf(mappings) + ".svg";
		Id newSvgId = Id.create(book.getData().getId(), Path.create("clipart", newSvgFileName));

		// Locking before the existence check makes concurrent calls for the same mappings wait, so
		// the file is generated once and later callers take the cached copy at 150; the finally
		// block always releases the lock, including on the early returns.
		runtime.lockSvg(newSvgId);
		try {

			try {
				ProfilerFactory.getThreadLocalProfiler().start(SVGUtil.class, "getDTO");
				if (DS.get(book.getData(), newSvgId).isOk()) //caching of the new svg - just return its id
					return newSvgId;
			} finally {
				ProfilerFactory.getThreadLocalProfiler().stop();
			}

			/**
			 *For the creation of the new svg file we need the original file
			 */
			ProfilerFactory.getThreadLocalProfiler().start(SVGUtil.class, "findSVG");
			Id svgId;
			try {
				svgId = SVGUtil.findClipartSVG(runtime.getPool(), baseName, type);
			} finally {
				ProfilerFactory.getThreadLocalProfiler().stop();
			}

			if (svgId == null)
				return null;
			if (book == null)
				return svgId;

			/**
			 * get the contents of the svgFile as string
			 */
			String svgContent = null;
			try {
				ProfilerFactory.getThreadLocalProfiler().start(SVGUtil.class, "read");
				try {
					final Id finalSvgId = svgId;
					svgContent = runtime.getPool().execute(svgId, (transaction) -> {
						return DS.readText(transaction, finalSvgId, "UTF-8");
					}).assertOk().get();
				} finally {
					ProfilerFactory.getThreadLocalProfiler().stop();
				}

				/**
				 * with the help of the color mappings the new file has to be created
				 */
				ProfilerFactory.getThreadLocalProfiler().start(SVGUtil.class, "substitute " + baseName);
				String sub;
				try {
					final StringBuilder s = new StringBuilder();
					s.ensureCapacity(svgContent.length() * 3 / 2);
					final Matcher m = sHtmlColor.matcher(svgContent);
					int prevpos = 0;
					// A color with no matching mapping is left in place: prevpos does not move, so
					// that text is copied with the next replaced color or with the tail. The first
					// matching mapping wins.
					while (m.find()) {
						int color_start = m.start(1);
						int color_end = m.end(1);
						final Vec4f v = translateHtmlColor(svgContent.substring(color_start, color_end));

						for (DesignElement.ColorMapping mapping : mappings) {
							// Comparison is exact on all four channels. Three- and six-digit
							// colors carry alpha 255, so a source color with any other alpha
							// matches only eight-digit colors.
							if (sVectorComparator.apply(v, styleV2ColorToVec4f(mapping.getSource()))) {
								// copy interval from last end until new start of the matched result
								s.append(svgContent, prevpos, color_start);
								prevpos = color_end;
								//insert the new color
								s.append(printColor(styleV2ColorToVec4f(mapping.getTarget())));
								break;
							}
						}

						m.region(color_end, svgContent.length());
					}
					// Copies the text after the last replaced color.
					if (prevpos < svgContent.length()) {
						s.append(svgContent, prevpos, svgContent.length());
					}

					sub = s.toString();
				} finally {
					ProfilerFactory.getThreadLocalProfiler().stop();
				}



				/**
				 * store the new svg file in this folder
				 */
				ProfilerFactory.getThreadLocalProfiler().start(SVGUtil.class, "write");
				try {
					DS.writeBytes(book.getData(), newSvgId, sub.getBytes(StandardCharsets.UTF_8)).assertOk();
				} finally {
					ProfilerFactory.getThreadLocalProfiler().stop();
				}
			} catch (Throwable e) {
				// Every failure from reading, substituting or writing, including failed assertOk
				// calls, reaches the caller as IOException.
				throw new IOException(e);
			}
		}finally {
			runtime.unlockSvg(newSvgId);
			Log.d(SVGUtil.class,ProfilerFactory.getThreadLocalProfiler().toString());
		}

		return newSvgId;
	}


	/**
	 * Depth-first, parent before children, visiting element nodes only. Stops at the first element
	 * for which the processor returns true and reports whether that happened.
	 */
	public static boolean recurseXMLElements(Element element, xmlProcessor processor) {
		if (processor.process(element))
			return true;

		for (Node e = element.getFirstChild(); e != null; e = e.getNextSibling()) {
			if (e.getNodeType() == Node.ELEMENT_NODE) {
				if (recurseXMLElements((Element) e, processor))
					return true;
			}
		}

		return false;
	}

	/**
	 * Scans each subfolder of cw/cliparts/elements/<clipartId> for .xml files and returns the
	 * "file" attribute of the first matching element, resolved against that XML's folder. Returns
	 * null if nothing matches.
	 */
	public static Id findClipartSVG(DataSourcePool dsPool, String clipartId, SvgType type) throws IOException {
		Id sClipArtBase = Id.create("cw", "cliparts", "elements", clipartId);

		// A holder lets the lambda pass its result out, since a lambda cannot assign a local
		// variable.
		final AtomicReference<Id> svgId = new AtomicReference<>();

		// Only a failure to list the base folder throws; subfolders that cannot be listed and XML
		// that cannot be read are skipped.
		Result<List<DTO>, DSErr> listResult = DS.list(dsPool, sClipArtBase);
		if (listResult.hasErr())
			throw new IOException(listResult.getErr().asException());

		for (DTO dto : listResult.get()) {
			Result<List<DTO>, DSErr> clipartList = DS.list(dsPool, dto.get(DTId.class).get());
			if (clipartList.hasErr())
				continue;

			for (DTO clipartDTO : clipartList.get()) {
				Id dtoId = clipartDTO.get(DTId.class).get();
				if (dtoId.getSegment(dtoId.getSegmentCount() - 1).toLowerCase().endsWith(".xml")) {
					Result<Document, DSErr> xmlResult = DS.read(dsPool, dtoId,
							(inputStream) -> {
								try {
									return Result.ok(XMLHelper.load(inputStream));
								} catch (Exception e) {
									return Result.err(DSErr.auto(e));
								}
							});

					if (xmlResult.hasErr())
						continue;

					Document xml = xmlResult.get();
					recurseXMLElements(xml.getDocumentElement(), (element) -> {
						String designElementType = element.getAttribute("designElementType");
						switch (type) {
							case Mask:
								if (designElementType.equalsIgnoreCase("passepartout")) {
									Id useOne = null;
									useOne = Id.createChild(clipartDTO.get(DTParentId.class).get(), element.getAttribute("file"));
									svgId.set(useOne);
									return true;
								}
								break;
							case Clipart:
								if (designElementType.equalsIgnoreCase("clipart")) {
									Id useOne = null;
									useOne = Id.createChild(clipartDTO.get(DTParentId.class).get(), element.getAttribute("file"));
									svgId.set(useOne);
									return true;
								}
						}
						return false;
					});
				}
				if (svgId.get() != null)
					return svgId.get();
			}
		}
		return null;
	}


}
