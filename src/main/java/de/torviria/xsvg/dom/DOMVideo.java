/*
 * Builds a video description from an XML element by reading two attributes that name images by
 * content id, looking them up in the composed document, and marking every image found as
 * application controlled. The QR-code image, when found, carries the video file: getVideoFile and
 * setVideoFile pass through to it and do nothing without one. Ids are resolved relative to the
 * nearest embed id on the element or its ancestors, and merge appends another video's frames.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.Video;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMVideo implements Video {
	private List<SVGImage> videoFrames = new ArrayList<SVGImage>(1);
	private SVGImage qrCode;
	private String clickId;

	public DOMVideo(Element element, String clickId,
			DOMCeWeSVGDocument composedSVG) {
		this.clickId = clickId;
		// Computed once and reused for the QR code and every frame id; it is null when no element
		// up the tree carries an embed id, and then ids are looked up unchanged.
		String prefix = getEmbedPrefix(element);

		String identifierString = DOMUtil.getAttributeString(element,
				CeWeAttribute.VIDEO_QRCODE);
		if (UtilText.isNotBlank(identifierString)) {
			qrCode = composedSVG
					.getImageByContentId(prependEmbedId(prefix,
							identifierString));
			if (qrCode != null) {
				qrCode.setImageType(SVGImage.ImageType.APPLICATION_CONTROLLED);
			}
		}

		String framesString = DOMUtil.getAttributeString(element,
				CeWeAttribute.VIDEO_FRAMES);
		if (UtilText.isNotBlank(framesString)) {
			// Runs of commas and spaces split the list, so "a, b" gives "a" and "b"; a leading
			// separator yields an empty first token, which the blank check skips. Ids not found in
			// the composed document are dropped without notice.
			for (String frame : framesString.split("[, ]+")) {
				if (UtilText.isNotBlank(frame)) {
					SVGImage frameRef = composedSVG
							.getImageByContentId(prependEmbedId(prefix,
									frame.trim()));
					if (frameRef != null) {
						videoFrames.add(frameRef);
						frameRef.setImageType(SVGImage.ImageType.APPLICATION_CONTROLLED);
					}
				}
			}
		}
	}

	private String prependEmbedId(String prefix, String identifier) {
		if (prefix == null) {
			return identifier;
		} else {
			return prefix + identifier;
		}
	}

	/**
	 * Walks up through element parents recursively and stops at the first element with an embed
	 * id; with embed id "e1" and frame "f2" the looked-up id becomes "e1.f2". Reaching the
	 * document node returns null.
	 */
	private String getEmbedPrefix(Element element) {
		if (DOMUtil.hasAttribute(element, CeWeAttribute.EMBEDID)) {
			return DOMUtil.getAttributeString(element, CeWeAttribute.EMBEDID)
					+ ".";
		} else {
			Node parent = element.getParentNode();
			if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
				return getEmbedPrefix((Element) parent);
			} else {
				return null;
			}
		}
	}

	@Override
	public List<SVGImage> getVideoFrames() {
		return Collections.unmodifiableList(videoFrames);
	}

	@Override
	public String getClickId() {
		return clickId;
	}

	@Override
	public SVGImage getQrCode() {
		return qrCode;
	}

	@Override
	public boolean isQrCodeEnabled() {
		return qrCode != null;
	}

	@Override
	public void setQrCodeEnabled(boolean enabled) {
		throw new UnsupportedOperationException(
				"This method is not implemented yet!");
	}

	/**
	 * Frames are appended after this video's own ones; the other QR code is taken only when this
	 * video has none.
	 */
	public void merge(Video video) {
		videoFrames.addAll(video.getVideoFrames());
		if (qrCode == null) {
			qrCode = video.getQrCode();
		}
	}

	@Override
	public File getVideoFile() {
		if (qrCode == null) {
			return null;
		}
		return qrCode.getVideoFile();
	}

	@Override
	public void setVideoFile(File videoFile) {
		if (qrCode != null) {
			qrCode.setVideoFile(videoFile);
		}
	}
}
