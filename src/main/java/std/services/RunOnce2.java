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
import std.services.Services.Procedure2;

/**
 * Same as RunOnce1 with two imports, passed to the procedure in declaration order.
 */
@DeclarationOffset(1) class RunOnce2 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final Class secondType;
	final Procedure2 procedure;

	Imports imports;
	Executor is;
	run exec;

	/**
	 * The run lambda captures the constructor parameters, so the imports must be built before exec
	 * is assigned.
	 */
	RunOnce2(Class firstType, Class secondType, Procedure2 procedure) {
		this.firstType = firstType;
		this.secondType = secondType;
		this.procedure = procedure;
		imports = Imports.define().require(firstType, secondType).create();
		is = Exec.inMain();
		exec = () -> {
			try {
				procedure.apply(imports.get(firstType), imports.get(secondType));
			} catch (DependencyNotDeclaredException e) {
				Lang.throwUncheckedException(e);
			} finally {
				// Runs even after a failed import or procedure, so the module is always removed
				// once exec finishes.
				serviceContainer.require().remove(this);
			}
		};
	}
}
