package de.brilaro.cewe.book.cluster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of photos taken close together in time, and the pages they are spread over.
 */
public class ClusterInfo {

	private List<WizardImageItem> images = new ArrayList<WizardImageItem>();
	private final List<List<WizardImageItem>> itemsPerPage = new ArrayList<List<WizardImageItem>>();

	public List<WizardImageItem> getImages() {
		return images;
	}

	public void setImages(List<WizardImageItem> images) {
		this.images = images;
	}

	/**
	 * The photos of each page of this cluster, in page order.
	 */
	public List<List<WizardImageItem>> getItemsPerPageLists() {
		return itemsPerPage;
	}

	/**
	 * Spreads the images in order over round(size / idealImagesPerPage) pages, each page taking the
	 * images left divided by the pages left (rounded, at least one) and at most maxItemsPerPage
	 * while pages are left. A cluster smaller than half a page gets no page. The image list stays
	 * as it is.
	 */
	public void calculateItemDistribution(float idealImagesPerPage, int maxItemsPerPage) {
		itemsPerPage.clear();
		int nItems = images.size();
		if (nItems == 0 || idealImagesPerPage <= 0) {
			return;
		}
		int nPages = Math.round(nItems / idealImagesPerPage);
		int from = 0;
		while (nPages > 0 && nItems > 0) {
			int n = Math.max(Math.round(nItems / (float) nPages), 1);
			if (nPages > 1 && maxItemsPerPage > 0) {
				n = Math.min(n, maxItemsPerPage);
			}
			if (nPages == 1) {
				n = nItems;
			}
			itemsPerPage.add(new ArrayList<WizardImageItem>(images.subList(from, from + n)));
			from += n;
			nItems -= n;
			nPages--;
		}
	}
}
