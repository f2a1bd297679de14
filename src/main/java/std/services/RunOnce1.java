package std.services;

import std.Lang;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceDSL.DeclarationOffset;
import std.services.ServiceDSL.DependencyNotDeclaredException;
import std.services.ServiceDSL.Imports;
import std.services.ServiceDSL.Module;
import std.services.ServiceDSL.require;
import std.services.ServiceDSL.run;
import std.services.Services.Procedure1;

/**
 * Module that imports one type, runs the procedure once on the main executor, then removes itself
 * from the container.
 */
@DeclarationOffset(1) class RunOnce1 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final Procedure1 procedure;

	Imports imports;
	Executor is;
	run exec;

	// Dependent members are built here, once the captured values are assigned.
	RunOnce1(Class firstType, Procedure1 procedure) {
		this.firstType = firstType;
		this.procedure = procedure;
		imports = Imports.define().require(firstType).create();
		is = Exec.inMain();
		exec = () -> {
			try {
				procedure.apply(imports.get(firstType));
			} catch (DependencyNotDeclaredException e) {
				// A missing import is rethrown, not swallowed.
				Lang.throwUncheckedException(e);
			} finally {
				// Removal sits in finally so the module leaves the container even when the import
				// or the procedure throws.
				serviceContainer.require().remove(this);
			}
		};
	}
}
