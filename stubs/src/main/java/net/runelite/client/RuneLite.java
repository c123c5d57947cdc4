// Stand-in for the RuneLite client: the host that starts the plugins and plays the game from typed lines.
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.Point;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.worldhopper.WorldHopperPlugin;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.tooltip.Tooltip;
import net.runelite.client.ui.overlay.tooltip.TooltipManager;
import net.runelite.http.api.worlds.World;

public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");

	// world switcher list, interface group 69 child 18
	private static final int WORLD_SWITCHER_LIST = 69 << 16 | 18;

	private static Injector injector;

	public static Injector getInjector()
	{
		return injector;
	}

	/**
	 * Starts the world hopper and the loaded plugins, plays one typed line an event until quit or
	 * the end of input, then stops the plugins.
	 */
	public static void main(String[] args) throws Exception
	{
		Client client = new Client();
		EventBus eventBus = new EventBus();
		injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(EventBus.class).toInstance(eventBus);
			binder.bind(Gson.class).toInstance(new Gson());
		});
		PluginManager pluginManager = injector.getInstance(PluginManager.class);
		// Unlike RuneLite, which starts its many built-in plugins, this host starts only the world
		// hopper, first, and then the classes passed to loadBuiltin.
		WorldHopperPlugin worldHopper = (WorldHopperPlugin) pluginManager.startPlugin(WorldHopperPlugin.class);
		for (Class<? extends Plugin> plugin : ExternalPluginManager.getBuiltinPlugins())
		{
			pluginManager.startPlugin(plugin);
		}

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine())
		{
			try
			{
				if (!line.isBlank() && !play(line.trim().split("\\s+"), client, eventBus, worldHopper))
				{
					System.out.println("unknown line, skipped: " + line);
				}
			}
			catch (Exception ex)
			{
				System.out.println("bad line, skipped: " + line + " (" + ex + ")");
			}
		}

		pluginManager.stopPlugins();
	}

	private static boolean play(String[] words, Client client, EventBus eventBus, WorldHopperPlugin worldHopper)
		throws Exception
	{
		switch (words[0])
		{
			case "login":
				client.setWorld(Integer.parseInt(words[1]));
				client.setGameState(GameState.LOGGED_IN);
				return true;
			case "logout":
				client.setGameState(GameState.LOGIN_SCREEN);
				return true;
			case "shop":
				Item[] items = new Item[words.length - 2];
				for (int i = 0; i < items.length; i++)
				{
					String[] item = words[i + 2].split(":");
					items[i] = new Item(Integer.parseInt(item[0]), Integer.parseInt(item[1]));
				}
				// The container id is taken as typed on the line, where RuneLite posts the ids of
				// containers the game changes.
				eventBus.post(new ItemContainerChanged(Integer.parseInt(words[1]), new ItemContainer(items)));
				return true;
			case "tick":
				eventBus.post(new GameTick());
				return true;
			case "config":
				injector.getInstance(ConfigManager.class).setConfiguration(words[1], words[2], words[3]);
				return true;
			case "worlds":
				showWorlds(words, client, worldHopper);
				return true;
			case "mouse":
				client.setMouseCanvasPosition(new Point(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
				return true;
			case "render":
				render(new File(words[1]), client);
				return true;
			case "hopper":
				worldHopper.describeRows().forEach(System.out::println);
				return true;
			default:
				if (!words[0].startsWith("::"))
				{
					return false;
				}
				eventBus.post(new CommandExecuted(words[0].substring(2)));
				return true;
		}
	}

	/**
	 * The world list: in the in-game world switcher, one 200 by 20 row a world under the list,
	 * holding a text widget with the world's number; in the world hopper panel, one row a world.
	 */
	private static void showWorlds(String[] words, Client client, WorldHopperPlugin worldHopper) throws Exception
	{
		List<World> worlds = new ArrayList<>();
		Widget list = new Widget(null, null, new Rectangle(10, 10, 200, 20 * words.length));
		for (int i = 0; i < words.length - 1; i++)
		{
			World world = new World(Integer.parseInt(words[i + 1]));
			Widget row = new Widget(list, null, new Rectangle(10, 30 + 20 * i, 200, 20));
			new Widget(row, String.valueOf(world.getId()), new Rectangle(14, 32 + 20 * i, 40, 16));
			worlds.add(world);
		}
		client.setWidget(WORLD_SWITCHER_LIST, list);
		worldHopper.updateList(worlds);
	}

	// One frame: the world switcher's texts, then every overlay; prints the tooltips it added.
	private static void render(File file, Client client) throws Exception
	{
		// A fixed 765 by 503 image holds only the world switcher texts and the overlays, where
		// RuneLite draws overlays onto the game canvas at their set positions.
		BufferedImage frame = new BufferedImage(765, 503, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = frame.createGraphics();
		Widget list = client.getWidget(WORLD_SWITCHER_LIST);
		if (list != null)
		{
			drawTexts(graphics, list);
		}
		for (Overlay overlay : injector.getInstance(OverlayManager.class).getOverlays())
		{
			overlay.render(graphics);
		}
		graphics.dispose();
		ImageIO.write(frame, "png", file);

		TooltipManager tooltipManager = injector.getInstance(TooltipManager.class);
		for (Tooltip tooltip : tooltipManager.getTooltips())
		{
			// The overlay breaks a tooltip's lines only at </br>; any other newline is drawn as a space.
			System.out.println("tooltip: " + tooltip.getText().replace('\n', ' ').replace("</br>", "; "));
		}
		tooltipManager.clear();
	}

	private static void drawTexts(Graphics2D graphics, Widget widget)
	{
		if (widget.getText() != null)
		{
			Rectangle bounds = widget.getBounds();
			graphics.drawString(widget.getText(), bounds.x, bounds.y + bounds.height - 4);
		}
		for (Widget child : widget.getChildren())
		{
			drawTexts(graphics, child);
		}
	}
}
