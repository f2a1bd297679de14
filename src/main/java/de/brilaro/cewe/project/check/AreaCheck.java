/*
 * Decides for each area whether an image or a video check applies and, if so, queues that
 * checker's issue supplier on the shared collector.
 */
package de.brilaro.cewe.project.check;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.project.check.internal.AreaCheckerBase;
import de.brilaro.cewe.project.check.internal.ImageChecker;
import de.brilaro.cewe.project.check.internal.VideoChecker;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.core.concurrent.ForkedCollector;

import java.util.List;

public class AreaCheck
{
		/**
		 * Non-empty image areas get a VideoChecker when they hold a QR code for a video, otherwise
		 * an ImageChecker; every other area gets null.
		 */
		private static AreaCheckerBase getChecker(CheckContext context, List<Plane> areaPlanes, Area a)
		{
			if(!UtilArea.isEmpty(a) && UtilArea.isImage(a))
			{
				if(UtilArea.isQRCodeForVideo(a))
				{
					return new VideoChecker(context,areaPlanes, a);
				}
				else
				{
					return new ImageChecker(context,areaPlanes, a);
				}
			}
			return null;
		}

		public static void check(CheckContext context, ForkedCollector<Issue> collector, List<Plane> checkPlanes, Area area)
		{
			AreaCheckerBase checker = getChecker(context,checkPlanes,area);
			if(checker != null)
			{
				// Registers checker::supply with the collector instead of producing issues here; a
				// null checker means nothing is added for the area.
				collector.addCollectionSupplier(checker::supply);
			}
		}
	}
