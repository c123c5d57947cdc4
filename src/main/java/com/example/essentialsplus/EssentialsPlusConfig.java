/*
 * Declares four boolean settings in the essentialsplus group, each true unless the user sets it:
 * one for the whole stock tracker, one each for recording astral and soul runes, and one for
 * showing the estimates in the world switcher and the world hopper.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	/**
	 * ConfigManager stores values under these key names, so a renamed key no longer sees a value
	 * saved under the old one.
	 */
	@ConfigItem(
		keyName = "babaYagaStockTracker",
		name = "Baba Yaga stock tracker",
		description = "Records Baba Yaga's astral and soul rune stock on each world"
	)
	default boolean babaYagaStockTracker()
	{
		return true;
	}

	@ConfigItem(
		keyName = "babaYagaTrackAstral",
		name = "Track astral runes",
		description = "Records and shows Baba Yaga's astral rune stock"
	)
	default boolean babaYagaTrackAstral()
	{
		return true;
	}

	@ConfigItem(
		keyName = "babaYagaTrackSoul",
		name = "Track soul runes",
		description = "Records and shows Baba Yaga's soul rune stock"
	)
	default boolean babaYagaTrackSoul()
	{
		return true;
	}

	@ConfigItem(
		keyName = "babaYagaWorldSwitcher",
		name = "Show in world switcher",
		description = "Shows the estimated stock in the world switcher and the world hopper"
	)
	default boolean babaYagaWorldSwitcher()
	{
		return true;
	}
}
