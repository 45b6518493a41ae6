package utils.cmd;

/** Told by the record push that the watch answered a command: the command then waits for the recording. */
public class CmdWatcherSecond extends CmdWatcherFirst {
    private static CmdWatcherSecond instance;

    public static synchronized CmdWatcherSecond Instance() {
        if (instance == null) {
            instance = new CmdWatcherSecond();
        }
        return instance;
    }

    public void notifyWatched(String tk) {
        CmdWatchedFirst watched = getItem(tk);
        if (watched != null) {
            watched.onAnswered();
        }
    }
}
