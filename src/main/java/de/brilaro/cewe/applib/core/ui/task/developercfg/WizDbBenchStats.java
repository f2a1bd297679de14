/*
 * Holds a database filter benchmark result: elapsed milliseconds and the count of matching layout
 * rows.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

class WizDbBenchStats
{
	long duration;
	long layouts;
}
