// Stand-in for the RuneLite client: text helpers.
package net.runelite.client.util;

public class Text
{
	// Strips tags such as <col=ff0000> from the game's text.
	public static String removeTags(String text)
	{
		return text.replaceAll("<[^>]*>", "");
	}
}
