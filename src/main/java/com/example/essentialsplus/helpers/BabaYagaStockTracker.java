/*
 * Tracks Baba Yaga's astral and soul rune stock for each game world and shows the estimates in two
 * places. Shop container changes record a count and a timestamp for each world. Estimates then add
 * one rune per six seconds up to 250, and entries that reach 250 are dropped on the next game
 * tick. The per-world map is guarded by this object's monitor and is written to a JSON history
 * file through a temporary file whenever a recording, expiry or clear changes it. Each tick also
 * queues a Swing update that rewrites activity labels in the world hopper plugin's panel through
 * reflection, while render draws labels over the in-game world switcher list.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.Point;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.tooltip.Tooltip;
import net.runelite.client.ui.overlay.tooltip.TooltipManager;
import net.runelite.client.util.Text;
import net.runelite.http.api.worlds.World;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton, so the overlay, the event subscriptions and the history file all share one worlds
 * map.
 */
@Singleton
public class BabaYagaStockTracker extends Overlay
{
	private static final Logger log = LoggerFactory.getLogger(BabaYagaStockTracker.class);

	/**
	 * Upper bound for estimates; a count at or above it means full stock and is never stored.
	 */
	private static final int MAX_STOCK = 250;
	/**
	 * Milliseconds per restocked rune in the estimate, so an empty shop takes 1,500 seconds to
	 * reach 250.
	 */
	private static final long RESTOCK_MILLIS = 6_000;
	/**
	 * Fully qualified class name matched against loaded plugins to find the world hopper instance
	 * whose panel is read by reflection.
	 */
	private static final String WORLD_HOPPER_PLUGIN = "net.runelite.client.plugins.worldhopper.WorldHopperPlugin";
	private static final Path HISTORY_FILE = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data")
		.resolve("essentialsplus")
		.resolve("baba-yaga-stock.json");

	// Shop inventory ids that carry Baba Yaga's stock
	private static final Set<Integer> BABA_YAGA_CONTAINERS = Set.of(
		418,
		419,
		608,
		609,
		707,
		708,
		709,
		710);

	/**
	 * Accepts text such as "302", "World 302" or "w 302" in any case, and captures the 3 or 4
	 * digit world number.
	 */
	private static final Pattern WORLD_TEXT = Pattern.compile("(?i)^(?:world\\s*|w\\s*)?(\\d{3,4})$");
	private static final Color LABEL_TEXT = new Color(0xffe2a2);
	private static final Color LABEL_BORDER = new Color(0xb47d35);
	/**
	 * Alpha of 232 keeps the label box nearly opaque over the list.
	 */
	private static final Color LABEL_BACKGROUND = new Color(32, 25, 16, 232);

	private final Client client;
	private final EssentialsPlusConfig config;
	private final Gson gson;
	private final TooltipManager tooltipManager;
	/**
	 * Maps a world number to its recorded stock; it is only touched while holding this object's
	 * monitor, and a world with no observation left is removed.
	 */
	private final Map<Integer, WorldStock> worlds = new HashMap<>();
	/**
	 * Original text, tooltip and colour of each world hopper label rewritten here, keyed weakly so
	 * labels that are discarded can be collected; used to put a label back once its world has no
	 * estimate.
	 */
	private final Map<JLabel, LabelState> originalActivityLabels = new WeakHashMap<>();
	/**
	 * True while an update task is pending on the Swing thread, so ticks never stack more than one
	 * task.
	 */
	private final AtomicBoolean worldSwitcherUpdateQueued = new AtomicBoolean();

	/**
	 * Field-injected; findWorldHopperPanel treats null as meaning there is no world hopper.
	 */
	@Inject
	private PluginManager pluginManager;
	/**
	 * Reflection handles are looked up on first use and reused for later updates.
	 */
	private Field worldHopperPanelField;
	private Field worldRowsField;
	private Field activityLabelField;
	private Method worldRowWorldMethod;
	/**
	 * Limits the reflection failure warning to one log entry per instance.
	 */
	private boolean reflectionWarningLogged;

	@Inject
	public BabaYagaStockTracker(Client client, EssentialsPlusConfig config, Gson gson, TooltipManager tooltipManager)
	{
		this.client = client;
		this.config = config;
		this.gson = gson;
		this.tooltipManager = tooltipManager;

		// A dynamic position on the manual layer lets render draw at absolute canvas coordinates
		// taken from widget bounds.
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.MANUAL);
		setMovable(false);
		setResettable(false);
		// world switcher interface group
		drawAfterInterface(69);
	}

	/**
	 * Replaces the in-memory map with the saved history and re-checks each entry. Null or
	 * non-positive world keys are skipped, observations that fail valid are dropped, and worlds
	 * left with nothing are not kept. A missing file leaves the map unchanged, while a file
	 * holding null or no worlds clears it; read and parse errors are only logged.
	 */
	public synchronized void loadHistory()
	{
		if (!Files.exists(HISTORY_FILE))
		{
			return;
		}

		try
		{
			History history = gson.fromJson(Files.readString(HISTORY_FILE, StandardCharsets.UTF_8), History.class);
			worlds.clear();
			if (history == null || history.worlds == null)
			{
				return;
			}

			for (Map.Entry<Integer, WorldStock> entry : history.worlds.entrySet())
			{
				WorldStock stock = entry.getValue();
				if (entry.getKey() == null || entry.getKey() <= 0 || stock == null)
				{
					continue;
				}

				// Saved data is validated again, so a stored count of 250 or a zero timestamp is
				// discarded.
				stock.astral = valid(stock.astral);
				stock.soul = valid(stock.soul);
				if (!stock.isEmpty())
				{
					worlds.put(entry.getKey(), stock);
				}
			}
		}
		catch (IOException | RuntimeException ex)
		{
			log.warn("Unable to load Baba Yaga stock history", ex);
		}
	}

	/**
	 * Records a fresh observation for the current world whenever one of the listed shop containers
	 * changes while logged in. An item missing from the shop counts as 0, and a count of 250
	 * stores null, so a fully stocked rune clears that side of the world's entry instead of being
	 * kept.
	 */
	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged event)
	{
		if (!config.babaYagaStockTracker() || client.getGameState() != GameState.LOGGED_IN
			|| !BABA_YAGA_CONTAINERS.contains(event.getContainerId()))
		{
			return;
		}

		ItemContainer container = event.getItemContainer();
		if (container == null || client.getWorld() <= 0)
		{
			return;
		}

		Item[] items = container.getItems();
		long now = System.currentTimeMillis();
		synchronized (this)
		{
			WorldStock stock = worlds.computeIfAbsent(client.getWorld(), ignored -> new WorldStock());
			// Runes whose tracking is turned off keep whatever observation was already stored.
			if (config.babaYagaTrackAstral())
			{
				// astral rune
				stock.astral = observation(stockOf(items, 9075), now);
			}
			if (config.babaYagaTrackSoul())
			{
				// soul rune
				stock.soul = observation(stockOf(items, 566), now);
			}

			removeIfEmpty(client.getWorld(), stock);
			// Saves on every shop update, even when the counts match the stored ones.
			persistLocked();
		}
	}

	/**
	 * Expires observations whose estimate has reached 250 and saves only if something was removed.
	 * The world switcher update is queued on every tick, even with tracking off, so that an empty
	 * display restores the labels.
	 */
	@Subscribe
	public void onGameTick(GameTick event)
	{
		long now = System.currentTimeMillis();
		boolean changed = false;
		if (config.babaYagaStockTracker())
		{
			synchronized (this)
			{
				// An explicit iterator is needed so that empty worlds can be removed while walking
				// the map.
				Iterator<Map.Entry<Integer, WorldStock>> iterator = worlds.entrySet().iterator();
				while (iterator.hasNext())
				{
					WorldStock stock = iterator.next().getValue();
					if (stock.astral != null && estimated(stock.astral, now) >= MAX_STOCK)
					{
						stock.astral = null;
						changed = true;
					}
					if (stock.soul != null && estimated(stock.soul, now) >= MAX_STOCK)
					{
						stock.soul = null;
						changed = true;
					}
					if (stock.isEmpty())
					{
						iterator.remove();
						changed = true;
					}
				}

				if (changed)
				{
					persistLocked();
				}
			}
		}

		queueWorldSwitcherUpdate();
	}

	/**
	 * Draws a stock label near the right edge of each world row in the in-game switcher list that
	 * has an estimate below 250, clipped to the list bounds. Rows are found by matching widget
	 * text to world numbers, and at most one tooltip is added, for the first label under the
	 * mouse. Always returns null.
	 */
	@Override
	public Dimension render(Graphics2D graphics)
	{
		if (!config.babaYagaStockTracker() || !config.babaYagaWorldSwitcher()
			|| client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}

		// world switcher list component
		Widget list = client.getWidget(4522002);
		if (list == null || list.isHidden())
		{
			return null;
		}

		Rectangle listBounds = list.getBounds();
		if (listBounds == null || listBounds.width <= 0 || listBounds.height <= 0)
		{
			return null;
		}

		long now = System.currentTimeMillis();
		Map<Integer, DisplayStock> display = displayStocks(now);
		if (display.isEmpty())
		{
			return null;
		}

		Map<Integer, Rectangle> rows = findWorldRows(list, display);
		if (rows.isEmpty())
		{
			return null;
		}

		// Works on a copy of the graphics so the clip, font and hints do not leak to other
		// drawing; the copy is disposed in finally.
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			g.clip(listBounds);
			g.setFont(FontManager.getRunescapeSmallFont());
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			FontMetrics metrics = g.getFontMetrics();
			Point mouse = client.getMouseCanvasPosition();
			boolean tooltipAdded = false;

			for (Map.Entry<Integer, Rectangle> rowEntry : rows.entrySet())
			{
				DisplayStock stock = display.get(rowEntry.getKey());
				Rectangle row = rowEntry.getValue();
				if (stock == null || row == null || row.height <= 0)
				{
					continue;
				}

				String label = stock.label();
				// The extra 8 pixels pad the text by 4 on each side, matching the x + 4 text
				// offset below.
				int labelWidth = metrics.stringWidth(label) + 8;
				int labelHeight = Math.min(17, metrics.getHeight() + 4);
				// Rows at least 10 pixels wider than the label get it 4 pixels inside their right
				// edge; narrower rows fall back to 4 pixels inside the list's right edge.
				int x = row.width >= labelWidth + 10
					? row.x + row.width - labelWidth - 4
					: listBounds.x + listBounds.width - labelWidth - 4;
				int y = row.y + (row.height - labelHeight) / 2;
				// A label that would spill left of, above or right of the list is skipped, not
				// moved.
				if (x < listBounds.x || y < listBounds.y || x + labelWidth > listBounds.x + listBounds.width)
				{
					continue;
				}

				g.setColor(LABEL_BACKGROUND);
				g.fillRoundRect(x, y, labelWidth, labelHeight, 5, 5);
				g.setColor(LABEL_BORDER);
				g.drawRoundRect(x, y, labelWidth, labelHeight, 5, 5);
				g.setColor(LABEL_TEXT);
				// Centres the text vertically: the baseline is the top, plus half the spare
				// height, plus the ascent.
				g.drawString(label, x + 4, y + (labelHeight - metrics.getHeight()) / 2 + metrics.getAscent());

				if (!tooltipAdded && mouse != null
					&& new Rectangle(x, y, labelWidth, labelHeight).contains(mouse.getX(), mouse.getY()))
				{
					// Newlines from tooltip are converted to the </br> breaks used by overlay
					// tooltips.
					tooltipManager.add(new Tooltip(stock.tooltip(rowEntry.getKey(), now).replace("\n", "</br>")));
					tooltipAdded = true;
				}
			}
		}
		finally
		{
			g.dispose();
		}

		return null;
	}

	/**
	 * Empties every world and writes the empty history at once.
	 */
	public synchronized void clearHistory()
	{
		worlds.clear();
		persistLocked();
	}

	public synchronized void saveHistory()
	{
		persistLocked();
	}

	/**
	 * Queues a pass with an empty display, which restores every rewritten world hopper label; it
	 * does nothing if an update is already pending.
	 */
	public void clearWorldSwitcherDisplay()
	{
		queueWorldSwitcherUpdate(Collections.emptyMap());
	}

	/**
	 * Builds the display from current estimates, or an empty one when either setting is off, so
	 * that turning the feature off puts the labels back.
	 */
	private void queueWorldSwitcherUpdate()
	{
		Map<Integer, DisplayStock> display = config.babaYagaStockTracker() && config.babaYagaWorldSwitcher()
			? displayStocks(System.currentTimeMillis())
			: Collections.emptyMap();
		queueWorldSwitcherUpdate(display);
	}

	/**
	 * Copies the display and runs the label update on the Swing event thread, because the world
	 * hopper labels are Swing components. The flag is reset in finally, so a failing pass does not
	 * block later ones.
	 */
	private void queueWorldSwitcherUpdate(Map<Integer, DisplayStock> display)
	{
		if (!worldSwitcherUpdateQueued.compareAndSet(false, true))
		{
			return;
		}

		// The copy means the queued task does not share the caller's map.
		Map<Integer, DisplayStock> snapshot = new HashMap<>(display);
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				updateWorldHopperRows(snapshot, System.currentTimeMillis());
			}
			finally
			{
				worldSwitcherUpdateQueued.set(false);
			}
		});
	}

	/**
	 * Walks the world hopper panel's rows through reflection. A row with an estimate gets the
	 * stock label, tooltip and text colour after its original state is saved, and a row without
	 * one is restored. Does nothing if the plugin is inactive or its rows are not iterable, and
	 * any reflection or runtime failure ends the pass and is logged once.
	 */
	private void updateWorldHopperRows(Map<Integer, DisplayStock> display, long now)
	{
		try
		{
			Object panel = findWorldHopperPanel();
			if (panel == null)
			{
				return;
			}

			if (worldRowsField == null)
			{
				worldRowsField = declaredField(panel.getClass(), "rows");
			}
			Object rowsObject = worldRowsField.get(panel);
			if (!(rowsObject instanceof Iterable))
			{
				return;
			}

			for (Object row : (Iterable<?>) rowsObject)
			{
				if (row == null)
				{
					continue;
				}

				// The method and field handles are taken from the first non-null row's class and
				// reused for all rows and later passes.
				if (worldRowWorldMethod == null)
				{
					worldRowWorldMethod = row.getClass().getMethod("getWorld");
					worldRowWorldMethod.setAccessible(true);
				}
				if (activityLabelField == null)
				{
					activityLabelField = declaredField(row.getClass(), "activityField");
				}

				World world = (World) worldRowWorldMethod.invoke(row);
				JLabel activity = (JLabel) activityLabelField.get(row);
				if (world == null || activity == null)
				{
					continue;
				}

				DisplayStock stock = display.get(world.getId());
				if (stock == null)
				{
					restoreActivityLabel(activity);
					continue;
				}

				// putIfAbsent keeps the label's state from before the first rewrite, so repeated
				// updates never save the stock text as the original.
				originalActivityLabels.putIfAbsent(activity,
					new LabelState(activity.getText(), activity.getToolTipText(), activity.getForeground()));
				activity.setText(stock.label());
				// Swing renders HTML tooltips, so the newlines become <br> inside an html wrapper.
				activity.setToolTipText("<html>" + stock.tooltip(world.getId(), now).replace("\n", "<br>") + "</html>");
				activity.setForeground(LABEL_TEXT);
			}
		}
		catch (ReflectiveOperationException | RuntimeException ex)
		{
			if (!reflectionWarningLogged)
			{
				reflectionWarningLogged = true;
				log.warn("Unable to add Baba Yaga stock to the RuneLite world switcher", ex);
			}
		}
	}

	/**
	 * Returns the value of the world hopper plugin's panel field, but only while that plugin is
	 * active; otherwise returns null.
	 */
	private Object findWorldHopperPanel() throws ReflectiveOperationException
	{
		if (pluginManager == null)
		{
			return null;
		}

		for (Plugin plugin : pluginManager.getPlugins())
		{
			if (plugin.getClass().getName().equals(WORLD_HOPPER_PLUGIN) && pluginManager.isPluginActive(plugin))
			{
				if (worldHopperPanelField == null)
				{
					worldHopperPanelField = declaredField(plugin.getClass(), "panel");
				}
				return worldHopperPanelField.get(plugin);
			}
		}
		return null;
	}

	/**
	 * Looks up a field declared directly on the class, not an inherited one, and makes it
	 * accessible.
	 */
	private Field declaredField(Class<?> type, String name) throws NoSuchFieldException
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Restores a label's saved state and forgets it; a label that was never rewritten has no saved
	 * state and is left untouched.
	 */
	private void restoreActivityLabel(JLabel activity)
	{
		LabelState original = originalActivityLabels.remove(activity);
		if (original != null)
		{
			activity.setText(original.text);
			activity.setToolTipText(original.tooltip);
			activity.setForeground(original.foreground);
		}
	}

	/**
	 * Takes a snapshot of the estimates for each world under the lock, following the track
	 * settings. A rune that is untracked or unobserved gets a null count and a time of 0, and a
	 * rune estimated at 250 gets a null count. Worlds with both counts null are left out.
	 */
	private Map<Integer, DisplayStock> displayStocks(long now)
	{
		Map<Integer, DisplayStock> result = new HashMap<>();
		synchronized (this)
		{
			for (Map.Entry<Integer, WorldStock> entry : worlds.entrySet())
			{
				WorldStock stock = entry.getValue();
				Observation astral = config.babaYagaTrackAstral() ? stock.astral : null;
				Observation soul = config.babaYagaTrackSoul() ? stock.soul : null;
				Integer astralCount = astral == null ? null : belowMaximum(astral, now);
				Integer soulCount = soul == null ? null : belowMaximum(soul, now);
				if (astralCount == null && soulCount == null)
				{
					continue;
				}

				result.put(entry.getKey(), new DisplayStock(astralCount,
					astral == null ? 0 : astral.observedAt,
					soulCount,
					soul == null ? 0 : soul.observedAt));
			}
		}
		return result;
	}

	/**
	 * Maps each displayed world to the bounds of its row by scanning every descendant widget whose
	 * text, without tags, reads as a world number. When several widgets name the same world, the
	 * widest row bounds win.
	 */
	private Map<Integer, Rectangle> findWorldRows(Widget list, Map<Integer, DisplayStock> display)
	{
		Map<Integer, Rectangle> rows = new HashMap<>();
		for (Widget widget : descendants(list))
		{
			String text = widget.getText();
			if (text == null)
			{
				continue;
			}

			Matcher matcher = WORLD_TEXT.matcher(Text.removeTags(text).trim());
			if (!matcher.matches())
			{
				continue;
			}

			int world;
			try
			{
				world = Integer.parseInt(matcher.group(1));
			}
			catch (NumberFormatException ignored)
			{
				continue;
			}
			if (!display.containsKey(world))
			{
				continue;
			}

			Rectangle candidate = rowBounds(widget, list);
			Rectangle existing = rows.get(world);
			if (candidate != null && (existing == null || candidate.width > existing.width))
			{
				rows.put(world, candidate);
			}
		}
		return rows;
	}

	/**
	 * Breadth-first walk over static and dynamic children, root included; the identity set stops a
	 * widget that is reached twice from being visited again.
	 */
	private List<Widget> descendants(Widget root)
	{
		List<Widget> result = new ArrayList<>();
		Deque<Widget> queue = new ArrayDeque<>();
		Set<Widget> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		queue.add(root);
		while (!queue.isEmpty())
		{
			Widget widget = queue.removeFirst();
			if (!seen.add(widget))
			{
				continue;
			}

			result.add(widget);
			addChildren(queue, widget.getChildren());
			addChildren(queue, widget.getDynamicChildren());
		}
		return result;
	}

	private void addChildren(Deque<Widget> queue, Widget[] children)
	{
		if (children == null)
		{
			return;
		}

		for (Widget child : children)
		{
			if (child != null)
			{
				queue.addLast(child);
			}
		}
	}

	/**
	 * Climbs from the text widget toward the list, stopping before the list itself, and takes the
	 * first bounds that are at least 90 wide and between 14 and 38 high. If none fit, the widget's
	 * own bounds are used.
	 */
	private Rectangle rowBounds(Widget widget, Widget root)
	{
		for (Widget candidate = widget; candidate != null && candidate != root; candidate = candidate.getParent())
		{
			Rectangle bounds = candidate.getBounds();
			if (bounds != null && bounds.width >= 90 && bounds.height >= 14 && bounds.height <= 38)
			{
				return bounds;
			}
		}

		return widget.getBounds();
	}

	/**
	 * Returns the estimate, or null once it reaches 250, so full stock is not displayed.
	 */
	private Integer belowMaximum(Observation observation, long now)
	{
		int count = estimated(observation, now);
		return count >= MAX_STOCK ? null : count;
	}

	/**
	 * Adds one rune per whole 6 seconds since the observation, capped at 250. For example, 100
	 * seen 65 seconds ago gives 65000 / 6000 = 10, so the estimate is 110. A timestamp in the
	 * future counts as no time elapsed.
	 */
	private int estimated(Observation observation, long now)
	{
		long elapsed = Math.max(0, now - observation.observedAt);
		long replenished = elapsed / RESTOCK_MILLIS;
		return (int) Math.min(MAX_STOCK, observation.count + replenished);
	}

	/**
	 * Clamps the shop count to the range 0 to 250 and returns null at 250, so a full shop records
	 * nothing.
	 */
	private Observation observation(int count, long observedAt)
	{
		int safeCount = Math.max(0, Math.min(MAX_STOCK, count));
		return safeCount >= MAX_STOCK ? null : new Observation(safeCount, observedAt);
	}

	/**
	 * Rejects a loaded observation with a negative count, a count of 250 or more, or a
	 * non-positive timestamp.
	 */
	private Observation valid(Observation observation)
	{
		if (observation == null || observation.count < 0 || observation.count >= MAX_STOCK || observation.observedAt <= 0)
		{
			return null;
		}
		return observation;
	}

	/**
	 * Returns the quantity in the first slot holding the item, floored at 0, or 0 when the shop
	 * has none.
	 */
	private int stockOf(Item[] items, int itemId)
	{
		for (Item item : items)
		{
			if (item != null && item.getId() == itemId)
			{
				return Math.max(0, item.getQuantity());
			}
		}
		return 0;
	}

	private void removeIfEmpty(int world, WorldStock stock)
	{
		if (stock.isEmpty())
		{
			worlds.remove(world);
		}
	}

	/**
	 * Writes the map as JSON to a temporary file in the same directory, then moves it over the
	 * history file, atomically where the file system supports it, so an interrupted write leaves
	 * the previous file in place. Callers must hold this object's monitor. Failures are logged and
	 * the temporary file is deleted.
	 */
	private void persistLocked()
	{
		Path temporaryFile = null;
		try
		{
			Files.createDirectories(HISTORY_FILE.getParent());
			History history = new History();
			// Copies the map into a fresh History, which Gson serializes through its worlds field.
			history.worlds.putAll(worlds);
			temporaryFile = Files.createTempFile(HISTORY_FILE.getParent(), "baba-yaga-stock-", ".tmp");
			Files.write(temporaryFile, gson.toJson(history).getBytes(StandardCharsets.UTF_8));
			try
			{
				Files.move(temporaryFile, HISTORY_FILE, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			}
			catch (AtomicMoveNotSupportedException ignored)
			{
				Files.move(temporaryFile, HISTORY_FILE, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException ex)
		{
			log.warn("Unable to save Baba Yaga stock history", ex);
			if (temporaryFile != null)
			{
				try
				{
					Files.deleteIfExists(temporaryFile);
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Gives a coarse age in whole units, rounded down: 45 seconds gives just now, 3,700 seconds
	 * gives 1h ago, and 90,000 seconds gives 1d ago.
	 */
	private String timeAgo(long observedAt, long now)
	{
		long elapsedSeconds = Math.max(0, now - observedAt) / 1000;
		if (elapsedSeconds < 60)
		{
			return "just now";
		}
		if (elapsedSeconds < 3_600)
		{
			return elapsedSeconds / 60 + "m ago";
		}
		if (elapsedSeconds < 86_400)
		{
			return elapsedSeconds / 3_600 + "h ago";
		}
		return elapsedSeconds / 86_400 + "d ago";
	}

	/**
	 * JSON shape of the history file: a single worlds map from world number to stock.
	 */
	private static final class History
	{
		private final Map<Integer, WorldStock> worlds = new HashMap<>();
	}

	/**
	 * Latest observation per rune for one world; a null side means the rune is untracked, full or
	 * expired.
	 */
	private static final class WorldStock
	{
		private Observation astral;
		private Observation soul;

		private boolean isEmpty()
		{
			return astral == null && soul == null;
		}
	}

	private static final class Observation
	{
		private int count;
		/**
		 * Wall-clock milliseconds when count was read.
		 */
		private long observedAt;

		private Observation(int count, long observedAt)
		{
			this.count = count;
			this.observedAt = observedAt;
		}
	}

	private static final class LabelState
	{
		private final String text;
		private final String tooltip;
		private final Color foreground;

		private LabelState(String text, String tooltip, Color foreground)
		{
			this.text = text;
			this.tooltip = tooltip;
			this.foreground = foreground;
		}
	}

	/**
	 * Per-world estimate for display; it is a non-static inner class because tooltip calls
	 * timeAgo.
	 */
	private final class DisplayStock
	{
		private final Integer astral;
		private final long astralAt;
		private final Integer soul;
		private final long soulAt;

		private DisplayStock(Integer astral, long astralAt, Integer soul, long soulAt)
		{
			this.astral = astral;
			this.astralAt = astralAt;
			this.soul = soul;
			this.soulAt = soulAt;
		}

		/**
		 * Compact label such as ~A120 S45; with neither count it would be only ~, but
		 * displayStocks never builds that case.
		 */
		private String label()
		{
			StringBuilder text = new StringBuilder("~");
			if (astral != null)
			{
				text.append('A').append(astral);
			}
			if (soul != null)
			{
				if (astral != null)
				{
					text.append(' ');
				}
				text.append('S').append(soul);
			}
			return text.toString();
		}

		/**
		 * Builds multi-line text with one line per counted rune and the age of its observation,
		 * ending with the estimate rule; callers convert the newlines.
		 */
		private String tooltip(int world, long now)
		{
			StringBuilder text = new StringBuilder("World ").append(world).append('\n');
			if (astral != null)
			{
				text.append("Astral runes: ~").append(astral)
					.append(" (seen ").append(timeAgo(astralAt, now)).append(")\n");
			}
			if (soul != null)
			{
				text.append("Soul runes: ~").append(soul)
					.append(" (seen ").append(timeAgo(soulAt, now)).append(")\n");
			}
			return text.append("Estimate: +1 per 6 sec, max 250. Other players can change stock.").toString();
		}
	}
}
