/*
 * Immutable pair of a command outcome and an integer result; IsOk is true only for bcOk, whatever
 * the integer holds.
 */
package DalmeTix.IDEBridge;

public final class BotCommandResultWithData
{
	public BotCommandResultWithData(BotCommandResult result, int intResult)
	{
		__Result=result;
		__IntResult=intResult;
	}
	private final BotCommandResult __Result;
	private final int __IntResult;
	public int IntResult()
	{
		return __IntResult;
	}
	public BotCommandResult Result()
	{
		return __Result;
	}
	public boolean IsOk()
	{
		return __Result==BotCommandResult.bcOk;
	}

}
