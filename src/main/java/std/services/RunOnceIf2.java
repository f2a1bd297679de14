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
import std.services.Services.Procedure2;

/**
 * Like RunOnceIf1, but with two imports passed to the procedure in declaration order.
 */
@DeclarationOffset(1) class RunOnceIf2 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final Class secondType;
	final IfState ifState;
	final Procedure2 procedure;

	Imports imports;
	event on;
	Executor is;
	run once;

	RunOnceIf2(Class first, Class second, IfState ifState, Procedure2 procedure) {
		this.firstType = first;
		this.secondType = second;
		this.ifState = ifState;
		this.procedure = procedure;
		imports = Imports.define().require(first, second).create();
		// The start condition is taken from ifState once, at construction.
		on = Events.startIf(ifState.getWhat(), ifState.getStatus());
		is = Exec.inMain();
		once = () -> {
			try {
				procedure.apply(imports.get(first), imports.get(second));
			} catch (DependencyNotDeclaredException e) {
				Lang.throwUncheckedException(e);
			} finally {
				// Removal sits in finally so the module leaves the container even when an import
				// or the procedure throws.
				serviceContainer.require().remove(this);
			}
		};
	}
}
