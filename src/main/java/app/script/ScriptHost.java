package app.script;

//脚本宿主：ScriptRunner 交给它执行的命令和取值

public interface ScriptHost {

	/**
	 * Runs host command cmd (0..255). false means the command is still in progress and is polled
	 * again on the next pollCommands.
	 */
	boolean handleCommand(int cmd);

	/**
	 * Returns a game value for the script variable of a query opcode.
	 */
	int queryValue(int cmd);
}
