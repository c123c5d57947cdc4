// Stand-in for the RuneLite client: which layer an overlay is drawn on.
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	MANUAL
}
