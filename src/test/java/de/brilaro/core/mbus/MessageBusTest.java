package de.brilaro.core.mbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;

public class MessageBusTest {

    public interface Progress {
        void onProgress(String id, float percent);
    }

    public interface Frontend {
        @SignalInvocation
        void onSignal(String s);

        @BufferedInvocation
        void onDone(String s);

        @BufferedInvocation
        boolean ask(String question);
    }

    @Test
    public void deliversToTheSubscribersOfTheChannel() {
        BroadcastingMessageBus bus = new BroadcastingMessageBus();
        List<String> got = new ArrayList<>();
        Progress a = (id, p) -> got.add("a:" + id + ":" + p);
        Progress b = (id, p) -> got.add("b:" + id + ":" + p);
        Progress other = (id, p) -> got.add("other");
        long ha = bus.subscribeWeakly("srp/1", Progress.class, a);
        bus.subscribeWeakly("srp/1", Progress.class, b);
        bus.subscribeWeakly("srp/2", Progress.class, other);

        Progress pub = bus.publish("srp/1", Progress.class);
        pub.onProgress("1", 0.5f);
        assertEquals(List.of("a:1:0.5", "b:1:0.5"), got);

        bus.unsubscribe(ha);
        got.clear();
        pub.onProgress("1", 1f);
        assertEquals(List.of("b:1:1.0"), got);
    }

    @Test
    public void serviceCallsAreDroppedOrBufferedUntilRegistered() throws Exception {
        MessageBus bus = new MessageBus();
        Frontend proxy = bus.getService("frontend", Frontend.class);
        List<String> got = new ArrayList<>();
        proxy.onSignal("lost");
        proxy.onDone("kept");

        AtomicBoolean answer = new AtomicBoolean();
        CountDownLatch answered = new CountDownLatch(1);
        Thread asker = new Thread(() -> {
            answer.set(proxy.ask("again?"));
            answered.countDown();
        });
        asker.start();
        assertFalse(answered.await(100, TimeUnit.MILLISECONDS));

        Frontend impl = new Frontend() {
            @Override
            public void onSignal(String s) {
                got.add("signal:" + s);
            }

            @Override
            public void onDone(String s) {
                got.add("done:" + s);
            }

            @Override
            public boolean ask(String question) {
                return true;
            }
        };
        bus.registerServiceWeakly("frontend", Frontend.class, impl);
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertTrue(answer.get());
        proxy.onSignal("now");
        assertEquals(List.of("done:kept", "signal:now"), got);
    }
}
