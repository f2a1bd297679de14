/*
 * Keeps each start screen's last scroll position in the UI controller's transient store under the
 * key "lastScrollPos|" plus the given class name, and can reset all of them along with a saved
 * selection state. Loading blocks the caller until the stored value arrives. Saving is queued on a
 * background executor. A ticket taken from sWriteOrder and a turn counter in sCurrentWriter make
 * each queued save wait until every save with a lower ticket has finished, so writes land in the
 * order they were requested. Each completed save records its class name, and the clear method uses
 * that record to write 0 for every visited screen.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen;

import android.content.Context;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("ALL")
public class UtilStartscreenNew {
    /**
     * Class names that have had a position saved, without duplicates; every read and write is
     * guarded by the list's own monitor.
     */
    private static List<String> sVisitedStartscreenClasses = new ArrayList<String>();
    /**
     * Next ticket to hand out; starts at 0, so the first save gets ticket 0.
     */
    static AtomicInteger sWriteOrder = new AtomicInteger();
    /**
     * Ticket whose turn it currently is; it is also the monitor that waiting writers block on.
     */
    static AtomicInteger sCurrentWriter = new AtomicInteger();

    public static void clearSavedStartScreenSelectionState(Context context) {
        // Writing null under "savedState" drops the stored selection state.
        UIController.getInstance(context).saveDataTransient("savedState",
                (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class, null);

        /*
         * reset the stored scroll positions of all visited startscreens
         */
        List<String> visited;
        // Copying under the lock lets the loop below run without the lock while background writers
        // keep adding names.
        synchronized (sVisitedStartscreenClasses) {
            visited = new ArrayList<String>(sVisitedStartscreenClasses);
        }
        for (String c : visited) {
            // Each reset is an ordinary queued save, so it is applied after any save of the same
            // screen that was requested earlier.
            saveLastStartScreenScrollPos(context, c, 0);
        }
    }

    public static int loadLastStartScreenScrollPos(Context context, String startscreenImplClazz) {
        UIController uic = UIController.getInstance(context);
        try {
            // get() blocks until the load completes; if nothing is stored, unboxing the null
            // result throws a NullPointerException, which is caught below and yields 0.
            int pos = (Integer) uic.loadDataTransient("lastScrollPos|" +
                    startscreenImplClazz, (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class).get();

            Log.d(UtilStartscreenNew.class, "Load scroll pos " + startscreenImplClazz + "  = " +
                    pos);
            return pos;
        } catch (NullPointerException | InterruptedException | ExecutionException e) {
            /* empty - return default value (below) */
        }
        return 0;
    }

    public static void saveLastStartScreenScrollPos(final Context context,
                                                    final String startscreenImplClazz,
                                                    final int pos) {
        // The ticket is taken on the calling thread, so the order of tickets is the order of calls
        // and not the order in which the executor starts tasks.
        final int nr = sWriteOrder.getAndIncrement();

        // writes are performed strictly in the order in which they were requested
        GCD.submit("saveScrollPos", new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                InterruptedException tmpException = null;

                synchronized (sCurrentWriter) {
                    // notifyAll wakes every waiter, so each one checks again and only the holder
                    // of the current ticket leaves the loop.
                    while (sCurrentWriter.get() != nr) {
                        try {
                            sCurrentWriter.wait();
                        } catch (InterruptedException e) {
                            // The interrupt is only remembered and the thread keeps waiting for
                            // its turn; it is rethrown afterwards, so the finally block still
                            // passes the turn on and later tickets are not blocked forever.
                            tmpException = e;
                        }
                    }
                }
                try {
                    if (tmpException != null)
                        throw tmpException;

                    Log.d(UtilStartscreenNew.class, "Save scroll pos " + startscreenImplClazz
                            + "  = " + pos);

                    UIController.getInstance(context).saveDataTransient("lastScrollPos|" +
                            startscreenImplClazz, (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class,
                            Integer.valueOf(pos));

                    synchronized (sVisitedStartscreenClasses) {
                        if (!sVisitedStartscreenClasses.contains(startscreenImplClazz)) {
                            sVisitedStartscreenClasses.add(startscreenImplClazz);
                        }
                    }

                } finally {

                    // This runs even when the write throws, because a skipped increment would
                    // leave every later save waiting indefinitely.
                    synchronized (sCurrentWriter) {
                        sCurrentWriter.incrementAndGet();
                        sCurrentWriter.notifyAll();
                    }
                }

                return null;
            }

        });
    }
}
