package de.brilaro.cewe.book.layout.imp;

import com.brilaro.wdg.FaceDetector;

import de.brilaro.cewe.book.layout.ImageMeta;

/**
 * The rectangle of a detected face.
 */
public class FaceArea implements ImageMeta.Area {

	private final FaceDetector.Face face;

	public FaceArea(FaceDetector.Face face) {
		this.face = face;
	}

	@Override
	public int x() {
		return face.x();
	}

	@Override
	public int y() {
		return face.y();
	}

	@Override
	public int x2() {
		return face.x2();
	}

	@Override
	public int y2() {
		return face.y2();
	}
}
