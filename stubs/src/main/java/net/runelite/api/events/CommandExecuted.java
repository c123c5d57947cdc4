// Stand-in for the RuneLite client: posted for a typed ::command.
package net.runelite.api.events;

public class CommandExecuted
{
	private final String command;

	public CommandExecuted(String command)
	{
		this.command = command;
	}

	public String getCommand()
	{
		return command;
	}
}
