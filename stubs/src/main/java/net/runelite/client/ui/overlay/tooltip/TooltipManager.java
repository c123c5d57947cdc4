// Stand-in for the RuneLite client: the tooltips added during one frame.
package net.runelite.client.ui.overlay.tooltip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class TooltipManager
{
	private final List<Tooltip> tooltips = new CopyOnWriteArrayList<>();

	public void add(Tooltip tooltip)
	{
		tooltips.add(tooltip);
	}

	public List<Tooltip> getTooltips()
	{
		return tooltips;
	}

	public void clear()
	{
		tooltips.clear();
	}
}
