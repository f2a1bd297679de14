/*
 * Holds a layout-read benchmark result: elapsed milliseconds and the number of reads timed.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

class LayoutBenchStats
{
	long duration;
	long layouts;
}
