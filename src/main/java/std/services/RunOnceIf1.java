package std.services;

import std.Lang;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceDSL.DeclarationOffset;
import std.services.ServiceDSL.DependencyNotDeclaredException;
import std.services.ServiceDSL.Events;
import std.services.ServiceDSL.IfState;
import std.services.ServiceDSL.Imports;
import std.services.ServiceDSL.Module;
import std.services.ServiceDSL.event;
import std.services.ServiceDSL.require;
import std.services.ServiceDSL.run;
import std.services.Services.Procedure1;

/**
 * Module that starts on the event built from ifState, imports one type, runs the procedure once on
 * the main executor, and then removes itself.
 */
@DeclarationOffset(1) class RunOnceIf1 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final IfState ifState;
	final Procedure1 procedure;

	Imports imports;
	event on;
	Executor is;
	run once;

	RunOnceIf1(Class first, IfState ifState, Procedure1 procedure) {
		this.firstType = first;
		this.ifState = ifState;
		this.procedure = procedure;
		imports = Imports.define().require(first).create();
		// The start condition is taken from ifState once, at construction.
		on = Events.startIf(ifState.getWhat(), ifState.getStatus());
		is = Exec.inMain();
		once = () -> {
			try {
				procedure.apply(imports.get(first));
			} catch (DependencyNotDeclaredException e) {
				Lang.throwUncheckedException(e);
			} finally {
				// Removal sits in finally so the module leaves the container even when the import
				// or the procedure throws.
				serviceContainer.require().remove(this);
			}
		};
	}
}
