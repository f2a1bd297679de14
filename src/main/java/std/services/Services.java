package std.services;

import java.util.List;

import std.Lang;
import std.Optional;
import std.RefObject;
import std.concurrent.Exec;
import std.services.ServiceDSL.DeclarationOffset;
import std.services.ServiceDSL.Exports;
import std.services.ServiceDSL.IfState;

/**
 * Static helpers that declare modules on the container of a ServiceContainerHolder; this class has
 * no instances.
 */
public class Services {
	private Services() {
		// Throwing here also makes reflective instantiation fail, not just ordinary calls.
		throw new InternalError();
	}

	/**
	 * Returns the first module in getModules() order that exports the type, or none if no module
	 * does.
	 */
	public static Optional<ServiceContainer.DeclaredModule> getModule(ServiceContainerHolder declaresServiceContainer, Class<?> type) {
		for (ServiceContainer.DeclaredModule module : declaresServiceContainer.getServiceContainer().getModules()) {
			if (module.exportsType(type))
				return Optional.some(module);
		}

		return Optional.none();
	}

	public static ServiceContainer.DeclaredModule provide(ServiceContainerHolder declaresServiceContainer, Object... instances) {
		// Each call declares a new local module whose exports are exactly the instances passed in.
		@DeclarationOffset(1) class Provide extends ServiceDSL.Module {
			Exports exports = Exports.provide(instances);
		}
		return declaresServiceContainer.getServiceContainer().declare(new Provide());
	}

	// Rethrows the first unhandled error of a failed module on the main executor.
	public static void crashWhenModuleFailing(ServiceContainerHolder declaresServiceContainer) {
		// The check runs later on the main executor, so it sees the module's status at that time,
		// not at notification time.
		declaresServiceContainer.getServiceContainer().registerModuleStatusReceiver(module -> Exec.inMain().submit(() -> {
			if (module.getStatus() == ServiceContainer.ServiceStatus.Failed) {
				List<ServiceContainer.ModuleError> errors = module.getErrors();
				// A failed module with an empty error list is ignored.
				if (errors.size() > 0) {
					// Only the first error is examined; if it is marked handled, later errors
					// never cause a crash.
					if (!errors.get(0).isHandled()) {
						Lang.println("got unhandled module crash");
						Lang.throwUncheckedException(errors.get(0).getError().asException());
					}
				}
			}
		}));
	}

	/**
	 * The conditional overloads only declare the module and do not start it. Running is left to
	 * the startIf event the module declares.
	 */
	public static <P1> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, IfState condition, Runnable procedure) {
		return serviceContainerHolder.getServiceContainer().declare(new RunOnceIf0(condition, procedure));
	}

	public static <P1> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, IfState condition, Class<P1> firstType, Procedure1<P1> procedure) {
		return serviceContainerHolder.getServiceContainer().declare(new RunOnceIf1(firstType, condition, procedure));
	}

	public static <P1, P2> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, IfState condition, Class<P1> firstType, Class<P2> secondType, Procedure2<P1, P2> procedure) {
		return serviceContainerHolder.getServiceContainer().declare(new RunOnceIf2(firstType, secondType, condition, procedure));
	}

	public static <P1, P2, P3> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, IfState condition, Class<P1> firstType, Class<P2> secondType, Class<P3> thirdType, Procedure3<P1, P2, P3> procedure) {
		return serviceContainerHolder.getServiceContainer().declare(new RunOnceIf3(firstType, secondType, thirdType, condition, procedure));
	}

	public static <P1, P2, P3, P4> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, IfState condition, Class<P1> firstType, Class<P2> secondType, Class<P3> thirdType, Class<P4> fourthType, Procedure4<P1, P2, P3, P4> procedure) {
		return serviceContainerHolder.getServiceContainer().declare(new RunOnceIf4(firstType, secondType, thirdType, fourthType, condition, procedure));
	}

	public static <P1> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, Class<P1> firstType, Procedure1<P1> procedure) {
		// The unconditional overloads start the module right after declaring it. The returned
		// module has already been started.
		RefObject<ServiceContainer.DeclaredModule> module = new RefObject<ServiceContainer.DeclaredModule>();
		module.set(serviceContainerHolder.getServiceContainer().declare(new RunOnce1(firstType, procedure)));
		module.get().start();
		return module.get();
	}

	public static <P1, P2> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, Class<P1> firstType, Class<P2> secondType, Procedure2<P1, P2> procedure) {
		RefObject<ServiceContainer.DeclaredModule> module = new RefObject<ServiceContainer.DeclaredModule>();
		module.set(serviceContainerHolder.getServiceContainer().declare(new RunOnce2(firstType, secondType, procedure)));
		module.get().start();
		return module.get();
	}

	public static <P1, P2, P3> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, Class<P1> firstType, Class<P2> secondType, Class<P3> thirdType, Procedure3<P1, P2, P3> procedure) {
		RefObject<ServiceContainer.DeclaredModule> module = new RefObject<ServiceContainer.DeclaredModule>();
		module.set(serviceContainerHolder.getServiceContainer().declare(new RunOnce3(firstType, secondType, thirdType, procedure)));
		module.get().start();
		return module.get();
	}

	public static <P1, P2, P3, P4> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, Class<P1> firstType, Class<P2> secondType, Class<P3> thirdType, Class<P4> fourthType, Procedure4<P1, P2, P3, P4> procedure) {
		RefObject<ServiceContainer.DeclaredModule> module = new RefObject<ServiceContainer.DeclaredModule>();
		module.set(serviceContainerHolder.getServiceContainer().declare(new RunOnce4(firstType, secondType, thirdType, fourthType, procedure)));
		module.get().start();
		return module.get();
	}

	public static <P1, P2, P3, P4, P5> ServiceContainer.DeclaredModule runOnce(ServiceContainerHolder serviceContainerHolder, Class<P1> firstType, Class<P2> secondType, Class<P3> thirdType, Class<P4> fourthType, Class<P5> fifthType, Procedure5<P1, P2, P3, P4, P5> procedure) {
		RefObject<ServiceContainer.DeclaredModule> module = new RefObject<ServiceContainer.DeclaredModule>();
		module.set(serviceContainerHolder.getServiceContainer().declare(new RunOnce5(firstType, secondType, thirdType, fourthType, fifthType, procedure)));
		module.get().start();
		return module.get();
	}

	/**
	 * Procedures receive imports in the same order as the Class arguments passed to runOnce.
	 */
	@FunctionalInterface public interface Procedure1<P1> { void apply(P1 p1); }
	@FunctionalInterface public interface Procedure2<P1, P2> { void apply(P1 p1, P2 p2); }
	@FunctionalInterface public interface Procedure3<P1, P2, P3> { void apply(P1 p1, P2 p2, P3 p3); }
	@FunctionalInterface public interface Procedure4<P1, P2, P3, P4> { void apply(P1 p1, P2 p2, P3 p3, P4 p4); }
	@FunctionalInterface public interface Procedure5<P1, P2, P3, P4, P5> { void apply(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5); }
}
