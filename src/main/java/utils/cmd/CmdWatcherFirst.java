/*
 * Keeps one process-wide map from command token to the waiting CmdWatchedFirst and forwards each
 * result to it. A command registers with add, a later notifyWatched finds it by token and calls
 * onWatched, and remove drops it; add, remove and getItem share the instance's lock.
 */
package utils.cmd;

import java.util.HashMap;

import utils.objects.LocBean;

/** Running map commands (CmdWatchedFirst) by command token; the record push tells them its result. */
public class CmdWatcherFirst {
    private static CmdWatcherFirst instance;
    private final HashMap<String, CmdWatchedFirst> items = new HashMap<String, CmdWatchedFirst>();

    public static synchronized CmdWatcherFirst Instance() {
        if (instance == null) {
            instance = new CmdWatcherFirst();
        }
        return instance;
    }

    public synchronized void add(String tk, CmdWatchedFirst watched) {
        items.put(tk, watched);
    }

    public synchronized void remove(String tk) {
        items.remove(tk);
    }

    public synchronized CmdWatchedFirst getItem(String tk) {
        return tk == null ? null : items.get(tk);
    }

    /**
     * Only the lookup holds the lock and the callback runs outside it; a null or unknown token is
     * ignored.
     */
    public void notifyWatched(String tk, LocBean loc, String recordFilePath, boolean success) {
        CmdWatchedFirst watched = getItem(tk);
        if (watched != null) {
            watched.onWatched(loc, recordFilePath, success);
        }
    }
}
