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
import std.services.Services.Procedure4;

/**
 * Like RunOnceIf1, but with four imports passed to the procedure in the order first, second,
 * third, fourth.
 */
@DeclarationOffset(1) class RunOnceIf4 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final Class secondType;
	final Class thirdType;
	final Class fourthType;
	final IfState ifState;
	final Procedure4 procedure;

	Imports imports;
	event on;
	Executor is;
	run once;

	RunOnceIf4(Class first, Class second, Class third, Class fourth, IfState ifState, Procedure4 procedure) {
		this.firstType = first;
		this.secondType = second;
		this.thirdType = third;
		this.fourthType = fourth;
		this.ifState = ifState;
		this.procedure = procedure;
		// The imports are built from the same four types the lambda reads, so every get call
		// matches a declared requirement.
		imports = Imports.define().require(first, second, third, fourth).create();
		on = Events.startIf(ifState.getWhat(), ifState.getStatus());
		is = Exec.inMain();
		once = () -> {
			try {
				procedure.apply(imports.get(first), imports.get(second), imports.get(third), imports.get(fourth));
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
