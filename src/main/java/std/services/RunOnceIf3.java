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
import std.services.Services.Procedure3;

/**
 * Like RunOnceIf1, but with three imports passed to the procedure in the order first, second,
 * third.
 */
@DeclarationOffset(1) class RunOnceIf3 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final Class secondType;
	final Class thirdType;
	final IfState ifState;
	final Procedure3 procedure;

	Imports imports;
	event on;
	Executor is;
	run once;

	RunOnceIf3(Class first, Class second, Class third, IfState ifState, Procedure3 procedure) {
		this.firstType = first;
		this.secondType = second;
		this.thirdType = third;
		this.ifState = ifState;
		this.procedure = procedure;
		// The imports are built from the same three types the lambda reads, so every get call
		// matches a declared requirement.
		imports = Imports.define().require(first, second, third).create();
		on = Events.startIf(ifState.getWhat(), ifState.getStatus());
		is = Exec.inMain();
		once = () -> {
			try {
				procedure.apply(imports.get(first), imports.get(second), imports.get(third));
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
