package std.services;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceDSL.DeclarationOffset;
import std.services.ServiceDSL.Events;
import std.services.ServiceDSL.IfState;
import std.services.ServiceDSL.Module;
import std.services.ServiceDSL.event;
import std.services.ServiceDSL.require;
import std.services.ServiceDSL.run;

/**
 * Module with no imports that starts on the event built from ifState, runs the runnable once on
 * the main executor, and then removes itself.
 */
@DeclarationOffset(1) class RunOnceIf0 extends Module {
	require<ServiceContainer> serviceContainer;

	final IfState ifState;

	event on;
	Executor is;
	run once;

	RunOnceIf0(IfState ifState, Runnable runnable) {
		this.ifState = ifState;
		on = Events.startIf(ifState.getWhat(), ifState.getStatus());
		is = Exec.inMain();
		once = () -> {
			try {
				runnable.run();
			} finally {
				// Removal sits in finally so the module leaves the container even when the
				// runnable throws.
				serviceContainer.require().remove(this);
			}
		};
	}
}
