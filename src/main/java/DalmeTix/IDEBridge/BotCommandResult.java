/*
 * Four outcomes a bridge command can end with: ok, error, timeout or aborted.
 */
package DalmeTix.IDEBridge;

public enum BotCommandResult{bcOk,bcError,bcTimeout,bcAborted}
