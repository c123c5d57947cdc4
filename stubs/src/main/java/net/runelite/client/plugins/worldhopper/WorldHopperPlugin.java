// Stand-in for the RuneLite client: its world hopper, whose panel has one row a world.
package net.runelite.client.plugins.worldhopper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.util.Text;
import net.runelite.http.api.worlds.World;

public class WorldHopperPlugin extends Plugin
{
	private final WorldSwitcherPanel panel = new WorldSwitcherPanel();

	// The rows are built and read on the Swing thread, as the panel's are.
	public void updateList(List<World> worlds) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			panel.rows.clear();
			for (World world : worlds)
			{
				panel.rows.add(new WorldTableRow(world));
			}
		});
	}

	/**
	 * Each row as "WORLD ACTIVITY | TOOLTIP" (its lines split by "; "), once the Swing thread has run what is queued.
	 */
	public List<String> describeRows() throws Exception
	{
		List<String> lines = new ArrayList<>();
		SwingUtilities.invokeAndWait(() ->
		{
			for (WorldTableRow row : panel.rows)
			{
				JLabel activity = row.activityField;
				lines.add(row.world.getId() + " " + activity.getText() + " | "
					+ tooltipLines(Objects.toString(activity.getToolTipText(), "")));
			}
		});
		return lines;
	}

	// Swing breaks an HTML tooltip's lines only at <br> and shows no tags; plain text is one line.
	private static String tooltipLines(String text)
	{
		String line = text.replace('\n', ' ');
		return text.startsWith("<html>") ? Text.removeTags(line.replace("<br>", "; ")) : line;
	}

	static class WorldSwitcherPanel
	{
		private final List<WorldTableRow> rows = new ArrayList<>();
	}

	static class WorldTableRow
	{
		private final World world;
		private final JLabel activityField = new JLabel("-");

		WorldTableRow(World world)
		{
			this.world = world;
		}

		public World getWorld()
		{
			return world;
		}
	}
}
