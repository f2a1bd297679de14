package de.brilaro.android.core.ui.lifecycle;

import de.brilaro.android.core.concurrent.main;
import std.services.ServiceContainerHolder;
import std.services.Services;

/**
 * Switches the screen to a new state from any thread. The holder is the UIController itself or a
 * holder of the container the UIController is exported into; the variants with classes first wait
 * until those services run and hand them to the function building the state. The switch itself
 * runs on the main thread.
 */
public final class UIStates {

    public enum UIDirection {
        Forward,
        Backward
    }

    @FunctionalInterface
    public interface Function0<R> {
        R apply() throws SwitchingException;
    }

    @FunctionalInterface
    public interface Function1<A> {
        AbsUserInterfaceState apply(A a) throws SwitchingException;
    }

    @FunctionalInterface
    public interface Function2<A, B> {
        AbsUserInterfaceState apply(A a, B b) throws SwitchingException;
    }

    private UIStates() {
    }

    public static void setGoing(UIDirection direction, ServiceContainerHolder holder, AbsUserInterfaceState.OnSwitchState fn) {
        if (holder instanceof UIController) {
            switchOn((UIController<?>) holder, direction, fn);
        } else {
            Services.runOnce(holder, UIController.class, c -> switchOn(c, direction, fn));
        }
    }

    public static <A> void setGoing(UIDirection direction, ServiceContainerHolder holder, Class<A> first, Function1<A> fn) {
        Services.runOnce(holder, first, a -> setGoing(direction, holder, () -> fn.apply(a)));
    }

    public static <A, B> void setGoing(UIDirection direction, ServiceContainerHolder holder, Class<A> first, Class<B> second, Function2<A, B> fn) {
        Services.runOnce(holder, first, second, (a, b) -> setGoing(direction, holder, () -> fn.apply(a, b)));
    }

    public static void setGoingForward(ServiceContainerHolder holder, AbsUserInterfaceState.OnSwitchState fn) {
        setGoing(UIDirection.Forward, holder, fn);
    }

    public static <A> void setGoingForward(ServiceContainerHolder holder, Class<A> first, Function1<A> fn) {
        setGoing(UIDirection.Forward, holder, first, fn);
    }

    public static <A, B> void setGoingForward(ServiceContainerHolder holder, Class<A> first, Class<B> second, Function2<A, B> fn) {
        setGoing(UIDirection.Forward, holder, first, second, fn);
    }

    public static void setGoingBackward(ServiceContainerHolder holder, AbsUserInterfaceState.OnSwitchState fn) {
        setGoing(UIDirection.Backward, holder, fn);
    }

    private static void switchOn(UIController<?> controller, UIDirection direction, AbsUserInterfaceState.OnSwitchState fn) {
        main.run(() -> {
            UIViewGroup<?> group = controller.getUIViewGroup();
            if (direction == UIDirection.Backward && group.getCurrentUIS() != null) {
                group.setGoingBackward(fn);
            } else {
                group.setGoingForward(fn);
            }
        });
    }
}
