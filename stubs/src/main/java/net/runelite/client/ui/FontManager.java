// Stand-in for the RuneLite client: a plain font in place of the game's own.
package net.runelite.client.ui;

import java.awt.Font;

public class FontManager
{
	private static final Font RUNESCAPE_SMALL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	public static Font getRunescapeSmallFont()
	{
		return RUNESCAPE_SMALL_FONT;
	}
}
