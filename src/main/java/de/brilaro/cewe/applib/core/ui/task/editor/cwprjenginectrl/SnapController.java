package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import com.brilaro.wdg.RectF;

import java.util.List;

/**
 * Snaps an area being moved to nearby edges (page cuts, other areas): an edge of the moved
 * rectangle closer than the snap distance to an edge is moved onto it.
 */
public class SnapController {

	private float mSnapDistance;

	/**
	 * @param snapDistance the largest distance that is snapped, in page units (1/10 mm)
	 */
	public SnapController(float snapDistance) {
		mSnapDistance = snapDistance;
	}

	public void setSnapDistance(float snapDistance) {
		mSnapDistance = snapDistance;
	}

	/**
	 * Adjusts delta (x, y) so that the moved rectangle (already moved by delta) touches the nearest
	 * edge of the targets on each axis when it is near one; true when it snapped.
	 */
	public boolean snap(float[] delta, RectF moved, List<RectF> targets) {
		float bestX = mSnapDistance + 1, bestY = mSnapDistance + 1, dx = 0, dy = 0;
		for (RectF t : targets) {
			for (float edge : new float[]{t.left, t.right, t.centerX()}) {
				for (float own : new float[]{moved.left, moved.right, moved.centerX()}) {
					float d = edge - own;
					if (Math.abs(d) < Math.abs(bestX)) {
						bestX = d;
						dx = d;
					}
				}
			}
			for (float edge : new float[]{t.top, t.bottom, t.centerY()}) {
				for (float own : new float[]{moved.top, moved.bottom, moved.centerY()}) {
					float d = edge - own;
					if (Math.abs(d) < Math.abs(bestY)) {
						bestY = d;
						dy = d;
					}
				}
			}
		}
		boolean snapped = false;
		if (Math.abs(bestX) <= mSnapDistance) {
			delta[0] += dx;
			snapped = true;
		}
		if (Math.abs(bestY) <= mSnapDistance) {
			delta[1] += dy;
			snapped = true;
		}
		return snapped;
	}
}
