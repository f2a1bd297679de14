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
import std.services.Services.Procedure3;

/**
 * Same as RunOnce1 with three imports, passed to the procedure in the order first, second, third.
 */
@DeclarationOffset(1) class RunOnce3 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final Class secondType;
	final Class thirdType;
	final Procedure3 procedure;

	Imports imports;
	Executor is;
	run exec;

	/**
	 * Imports are created from the same three types the lambda later reads, so every get call
	 * matches a declared requirement.
	 */
	RunOnce3(Class firstType, Class secondType, Class thirdType, Procedure3 procedure) {
		this.firstType = firstType;
		this.secondType = secondType;
		this.thirdType = thirdType;
		this.procedure = procedure;
		imports = Imports.define().require(firstType, secondType, thirdType).create();
		is = Exec.inMain();
		exec = () -> {
			try {
				procedure.apply(imports.get(firstType), imports.get(secondType), imports.get(thirdType));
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
