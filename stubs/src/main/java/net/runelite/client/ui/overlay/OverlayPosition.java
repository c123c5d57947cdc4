// Stand-in for the RuneLite client: where an overlay is placed.
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	/**
	 * RuneLite defines more positions than this.
	 */
	DYNAMIC
}
