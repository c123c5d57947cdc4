// Stand-in for the RuneLite client: a tooltip's text.
package net.runelite.client.ui.overlay.tooltip;

public class Tooltip
{
	/**
	 * RuneLite's tooltip also holds a component.
	 */
	private final String text;

	public Tooltip(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
