package app.script;

/**
 * What ScriptRunner calls on its host: handleCommand runs a host command and returns true once
 * it is done; queryValue returns a game value into a script variable.
 */
public interface ScriptHost {
    boolean handleCommand(int cmd);

    int queryValue(int cmd);
}
