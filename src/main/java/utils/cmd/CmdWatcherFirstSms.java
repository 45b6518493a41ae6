package utils.cmd;

/** Running SMS-sent map commands (CmdWatchedFirstSms) by token. */
public class CmdWatcherFirstSms extends CmdWatcherFirst {
    private static CmdWatcherFirstSms instance;

    public static synchronized CmdWatcherFirstSms Instance() {
        if (instance == null) {
            instance = new CmdWatcherFirstSms();
        }
        return instance;
    }
}
