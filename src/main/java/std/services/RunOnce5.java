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
import std.services.Services.Procedure5;

/**
 * Same as RunOnce1 with five imports, passed to the procedure in declaration order from first to
 * fifth.
 */
@DeclarationOffset(1) class RunOnce5 extends Module {
	require<ServiceContainer> serviceContainer;

	final Class firstType;
	final Class secondType;
	final Class thirdType;
	final Class fourthType;
	final Class fifthType;
	final Procedure5 procedure;

	Imports imports;
	Executor is;
	run exec;

	/**
	 * Imports are created from the same five types the lambda later reads, so every get call
	 * matches a declared requirement.
	 */
	RunOnce5(Class firstType, Class secondType, Class thirdType, Class fourthType, Class fifthType, Procedure5 procedure) {
		this.firstType = firstType;
		this.secondType = secondType;
		this.thirdType = thirdType;
		this.fourthType = fourthType;
		this.fifthType = fifthType;
		this.procedure = procedure;
		imports = Imports.define().require(firstType, secondType, thirdType, fourthType, fifthType).create();
		is = Exec.inMain();
		exec = () -> {
			try {
				procedure.apply(imports.get(firstType), imports.get(secondType), imports.get(thirdType), imports.get(fourthType), imports.get(fifthType));
			} catch (DependencyNotDeclaredException e) {
				// A missing import is rethrown, not swallowed.
				Lang.throwUncheckedException(e);
			} finally {
				// Runs even after a failed import or procedure, so the module is always removed
				// once exec finishes.
				serviceContainer.require().remove(this);
			}
		};
	}
}
