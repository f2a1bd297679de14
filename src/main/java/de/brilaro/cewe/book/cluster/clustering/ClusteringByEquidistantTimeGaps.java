package de.brilaro.cewe.book.cluster.clustering;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardData;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Splits photos, ordered by time, into clusters wherever two neighbours lie more than the given
 * gap apart.
 */
public class ClusteringByEquidistantTimeGaps {

	private final long mGap;

	/**
	 * @param gap the largest time between two photos of one cluster, in milliseconds
	 */
	public ClusteringByEquidistantTimeGaps(long gap) {
		mGap = gap;
	}

	public List<ClusterInfo> calculateClusters(WizardData.OrderType orderType, List<WizardImageItem> photos) {
		List<WizardImageItem> sorted = new ArrayList<WizardImageItem>(photos);
		if (orderType == WizardData.OrderType.DATE) {
			Collections.sort(sorted, new Comparator<WizardImageItem>() {
				@Override
				public int compare(WizardImageItem a, WizardImageItem b) {
					return Long.compare(a.getTimestamp(), b.getTimestamp());
				}
			});
		}
		List<ClusterInfo> clusters = new ArrayList<ClusterInfo>();
		ClusterInfo current = null;
		WizardImageItem prev = null;
		for (WizardImageItem item : sorted) {
			if (current == null || item.getTimestamp() - prev.getTimestamp() > mGap) {
				current = new ClusterInfo();
				clusters.add(current);
			}
			current.getImages().add(item);
			prev = item;
		}
		return clusters;
	}
}
