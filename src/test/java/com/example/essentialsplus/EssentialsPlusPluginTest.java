/*
 * Runs the plugin end to end inside the stub client: each test plays typed lines through a full
 * start and stop of the client, then checks what it printed, the images it rendered and the stock
 * history file it saved at shutdown. Every play builds a new injector and plugin, so state passes
 * from one play to the next only through the history file. The expected counts add one for each
 * whole six seconds since observedAt, and seen() builds history entries whose age lands on an
 * exact count.
 */
package com.example.essentialsplus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.worldhopper.WorldHopperPlugin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Its main starts the client with the plugin loaded from its own source; the tests play typed lines through it.
public class EssentialsPlusPluginTest
{
	/**
	 * Folder the render lines write their PNGs into; the rendering tests read them back from here.
	 */
	private static final File HOME = new File(System.getProperty("user.home"));
	/**
	 * The file the plugin loads at startup and saves at shutdown; tests write it before a play and
	 * read it after.
	 */
	private static final Path HISTORY = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data/essentialsplus/baba-yaga-stock.json");
	/**
	 * The hopper line world 302 prints right after a shop line with 9075:120 and 566:37: the row
	 * text, then the tooltip with its HTML lines joined by "; ".
	 */
	private static final String STOCK_302 = "302 ~A120 S37 | World 302; Astral runes: ~120 (seen just now); "
		+ "Soul runes: ~37 (seen just now); Estimate: +1 per 6 sec, max 250.";

	/**
	 * Repeated calls add the same class to a set, so each play still starts one copy of the
	 * plugin.
	 */
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}

	@BeforeEach
	void forgetHistory() throws Exception
	{
		// Without this, a file left by an earlier test would be loaded at startup and shift the
		// expected counts.
		Files.deleteIfExists(HISTORY);
	}

	@Test
	void startLoadsHistoryAndStopSavesItAndRestoresTheWorldHopper() throws Exception
	{
		// 63 seconds is ten whole six-second steps, so 100 becomes the ~110 checked below.
		writeHistory("{\"worlds\":{\"302\":{\"astral\":" + seen(100, 63) + "},\"0\":{\"astral\":" + seen(1, 1) + "}}}");
		String printed = play("worlds 302", "tick", "hopper");

		assertTrue(printed.contains("302 ~A110 |"), printed);
		// getInjector gives the injector of the last play, and the world hopper is the first
		// plugin the host starts, hence index 0.
		WorldHopperPlugin worldHopper = (WorldHopperPlugin) RuneLite.getInjector()
			.getInstance(PluginManager.class).getPlugins().get(0);
		assertEquals(List.of("302 - | "), worldHopper.describeRows());
		// world 0 was skipped on load, so only a save at shutdown drops it from the file
		assertEquals(Set.of("302"), savedWorlds().keySet());
	}

	@Test
	void shopUpdateRecordsBabaYagasRunesForTheCurrentWorld() throws Exception
	{
		// Only 302 and 304 reach the file: the 304 shop has no 9075 entry and records astral as 0,
		// the shop 500 line after it leaves that 0 unchanged, and the line after logout leaves 302
		// at 120; 303's line leaves no entry.
		play("login 302", "shop 418 9075:120 566:37",
			"login 303", "shop 609 9075:250 566:300",
			"login 304", "shop 707 566:12",
			"shop 500 9075:1", "logout", "shop 418 9075:5 566:5");

		JsonObject worlds = savedWorlds();
		assertEquals(Set.of("302", "304"), worlds.keySet());
		assertEquals(120, count(worlds, "302", "astral"));
		assertEquals(37, count(worlds, "302", "soul"));
		assertEquals(0, count(worlds, "304", "astral"));
		assertEquals(12, count(worlds, "304", "soul"));
	}

	@Test
	void estimateAddsOnePerSixSecondsAndTickDropsRestockedRunes() throws Exception
	{
		// At 303 seconds, fifty steps give 150, shown as 5m ago; soul's 603 seconds give 200 +
		// 100, past the maximum, and 303's 240 + 10 reaches 250, so the tick drops both and the
		// save leaves them out.
		writeHistory("{\"worlds\":{\"302\":{\"astral\":" + seen(100, 303) + ",\"soul\":" + seen(200, 603)
			+ "},\"303\":{\"astral\":" + seen(240, 63) + "}}}");
		String printed = play("worlds 302 303", "tick", "hopper");

		assertTrue(printed.contains("302 ~A150 | World 302; Astral runes: ~150 (seen 5m ago); Estimate"), printed);
		assertTrue(printed.contains("303 - | "), printed);
		JsonObject worlds = savedWorlds();
		assertEquals(Set.of("302"), worlds.keySet());
		assertFalse(worlds.getAsJsonObject("302").has("soul"));
	}

	@Test
	void worldSwitcherLabelsRowsAndShowsTheTooltipUnderTheMouse() throws Exception
	{
		// The mouse at (180, 40) lies in row 0, which spans x 10 to 209 and y 30 to 49, so only
		// world 302's tooltip is shown; 330 has no record and gets no label, and after logout no
		// row is labelled.
		String printed = play("login 302", "shop 418 9075:120 566:37", "login 303", "shop 418 9075:30",
			"worlds 302 303 330", "mouse 180 40", "render " + HOME + "/in.png", "logout", "render " + HOME + "/out.png");

		// Splitting on the marker yields one more part than there are tooltips.
		assertEquals(1, printed.split("tooltip: ").length - 1, printed);
		assertTrue(printed.contains("tooltip: World 302; Astral runes: ~120 (seen just now); Soul runes: ~37"), printed);
		BufferedImage loggedIn = ImageIO.read(new File(HOME, "in.png"));
		assertTrue(labelled(loggedIn, 0) && labelled(loggedIn, 1) && !labelled(loggedIn, 2));
		assertFalse(labelled(ImageIO.read(new File(HOME, "out.png")), 0));
	}

	@Test
	void worldHopperRowsShowTheStockAndGetTheirTextBackWhenItIsFull() throws Exception
	{
		// After the first tick 302 shows its stock and 330 shows "-"; once the shop holds 250 of
		// each, the next tick gives 302 back its plain text and an empty tooltip.
		String printed = play("login 302", "shop 418 9075:120 566:37", "worlds 302 330", "tick", "hopper",
			"shop 418 9075:250 566:250", "tick", "hopper");

		assertTrue(printed.startsWith(STOCK_302), printed);
		assertTrue(printed.endsWith("330 - | \n302 - | \n330 - | \n"), printed);
	}

	@Test
	void historySkipsInvalidEntriesAndAnUnreadableFileIsLogged() throws Exception
	{
		// The check needs 302's astral entry to show 100 + 10 = 110, while 303 at 250 and 304,
		// which has no observedAt, must show "-".
		writeHistory("{\"worlds\":{\"302\":{\"astral\":" + seen(100, 63) + ",\"soul\":" + seen(-1, 63)
			+ "},\"303\":{\"astral\":" + seen(250, 63) + "},\"304\":{\"astral\":{\"count\":10}}}}");
		String printed = play("worlds 302 303 304", "tick", "hopper");

		assertTrue(printed.contains("302 ~A110 |") && printed.contains("303 - |") && printed.contains("304 - |"), printed);
		// The unparsable file is logged, and the next save replaces it with just the new record.
		writeHistory("not json");
		printed = play("login 302", "shop 418 9075:1");

		assertTrue(printed.contains("Unable to load Baba Yaga stock history"), printed);
		assertEquals(1, count(savedWorlds(), "302", "astral"));
	}

	@Test
	void clearCommandForgetsEveryWorld() throws Exception
	{
		// After the command, the next tick returns the row to "-" and the saved worlds object is
		// empty.
		String printed = play("login 302", "shop 418 9075:120 566:37", "worlds 302", "tick", "hopper",
			"::clearbabayaga", "tick", "hopper");

		assertTrue(printed.startsWith(STOCK_302) && printed.endsWith("\n302 - | \n"), printed);
		assertEquals(Set.of(), savedWorlds().keySet());
	}

	@Test
	void settingsChooseWhatIsRecordedAndShown() throws Exception
	{
		// Each config line takes effect at once: with the tracker off nothing is recorded or
		// shown, with astral off only soul is, with soul also off the row is plain, and with the
		// world switcher off nothing is shown and off.png has no label.
		String printed = play("config essentialsplus babaYagaStockTracker false",
			"login 302", "shop 418 9075:120 566:37", "worlds 302", "tick", "hopper",
			"config essentialsplus babaYagaStockTracker true", "config essentialsplus babaYagaTrackAstral false",
			"shop 418 9075:120 566:37", "tick", "hopper",
			"config essentialsplus babaYagaTrackSoul false", "tick", "hopper",
			"config essentialsplus babaYagaTrackSoul true", "config essentialsplus babaYagaWorldSwitcher false", "tick", "hopper",
			"render " + HOME + "/off.png");

		assertTrue(printed.startsWith("302 - | \n302 ~S37 | World 302; Soul runes: ~37"), printed);
		assertTrue(printed.endsWith("change stock.\n302 - | \n302 - | \n"), printed);
		// Soul is the only rune recorded, because the first shop line ran with the tracker off and
		// the second with astral off.
		assertEquals(Set.of("soul"), savedWorlds().getAsJsonObject("302").keySet());
		assertFalse(labelled(ImageIO.read(new File(HOME, "off.png")), 0));
	}

	// Plays the lines in the client as the start does, and returns what it printed and logged.
	private static String play(String... lines) throws Exception
	{
		// The real streams are kept so the finally block can put them back even when the client
		// throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error goes to the same buffer, so logged messages such as a failed load can be
		// asserted.
		PrintStream capture = new PrintStream(printed, true, UTF_8);
		// The client reads these lines until the input ends, then stops its plugins, so main
		// returns only after shutdown and its save.
		System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(UTF_8)));
		System.setOut(capture);
		System.setErr(capture);
		try
		{
			main(new String[0]);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString(UTF_8);
	}

	private static void writeHistory(String json) throws Exception
	{
		Files.createDirectories(HISTORY.getParent());
		Files.writeString(HISTORY, json);
	}

	private static String seen(int count, int secondsAgo)
	{
		// 1000L keeps the product a long; 63 seconds gives an observedAt 63000 ms before now.
		return "{\"count\":" + count + ",\"observedAt\":" + (System.currentTimeMillis() - secondsAgo * 1000L) + "}";
	}

	private static JsonObject savedWorlds() throws Exception
	{
		// Files.readString throws when the file was never written.
		return JsonParser.parseString(Files.readString(HISTORY)).getAsJsonObject().getAsJsonObject("worlds");
	}

	private static int count(JsonObject worlds, String world, String rune)
	{
		return worlds.getAsJsonObject(world).getAsJsonObject(rune).get("count").getAsInt();
	}

	// A label's border, in its own colour, somewhere on world switcher row i.
	private static boolean labelled(BufferedImage frame, int row)
	{
		// These bounds match the host's world switcher rows: 200 by 20, starting at x 10 and y 30
		// + 20 × row.
		for (int y = 30 + 20 * row; y < 50 + 20 * row; y++)
		{
			for (int x = 10; x < 210; x++)
			{
				// The mask drops the alpha byte of the value getRGB returns.
				if ((frame.getRGB(x, y) & 0xffffff) == 0xb47d35)
				{
					return true;
				}
			}
		}
		return false;
	}
}
