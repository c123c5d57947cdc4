package com.example.essentialsplus;

import com.example.essentialsplus.helpers.BabaYagaStockTracker;
import com.google.inject.Provides;

import javax.inject.Inject;

import net.runelite.api.events.CommandExecuted;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private EventBus eventBus;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private BabaYagaStockTracker babaYagaStockTracker;

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	protected void startUp()
	{
		// History is loaded before the tracker is registered, so the first shop update or tick
		// already sees the saved worlds.
		babaYagaStockTracker.loadHistory();
		overlayManager.add(babaYagaStockTracker);
		// The shop and tick subscribers live on the tracker, not on the plugin.
		eventBus.register(babaYagaStockTracker);
	}

	@Override
	protected void shutDown()
	{
		// Unregistered first, so no tick can relabel the hopper rows after they are cleared below.
		eventBus.unregister(babaYagaStockTracker);
		overlayManager.remove(babaYagaStockTracker);
		// No more ticks will restore the world hopper rows, so they get their own text back now.
		babaYagaStockTracker.clearWorldSwitcherDisplay();
		babaYagaStockTracker.saveHistory();
	}

	@Subscribe
	public void onCommandExecuted(CommandExecuted event)
	{
		// The command arrives without its leading "::" and is matched case-sensitively.
		if ("clearbabayaga".equals(event.getCommand()))
		{
			babaYagaStockTracker.clearHistory();
		}
	}
}
