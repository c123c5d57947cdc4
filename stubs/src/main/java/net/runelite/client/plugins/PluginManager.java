// Stand-in for the RuneLite client: creates, starts and stops the plugins.
package net.runelite.client.plugins;

import com.google.inject.Injector;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.SwingUtilities;
import net.runelite.client.eventbus.EventBus;

@Singleton
public class PluginManager
{
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final Set<Plugin> activePlugins = ConcurrentHashMap.newKeySet();

	@Inject
	private Injector injector;
	@Inject
	private EventBus eventBus;

	public List<Plugin> getPlugins()
	{
		return plugins;
	}

	public boolean isPluginActive(Plugin plugin)
	{
		return activePlugins.contains(plugin);
	}

	// Each plugin gets a child injector, where its own @Provides methods are bound.
	public Plugin startPlugin(Class<? extends Plugin> type) throws Exception
	{
		// Takes a class here; RuneLite's startPlugin takes an already loaded plugin.
		Plugin plugin = type.getDeclaredConstructor().newInstance();
		injector.createChildInjector(plugin).injectMembers(plugin);
		plugins.add(plugin);
		plugin.startUp();
		eventBus.register(plugin);
		activePlugins.add(plugin);
		return plugin;
	}

	/**
	 * Stops the plugins in the reverse order of their start, each with its Swing work done while
	 * the plugins started before it are still active.
	 */
	public void stopPlugins() throws Exception
	{
		for (int i = plugins.size() - 1; i >= 0; i--)
		{
			Plugin plugin = plugins.get(i);
			if (activePlugins.remove(plugin))
			{
				eventBus.unregister(plugin);
				plugin.shutDown();
				SwingUtilities.invokeAndWait(() ->
				{
				});
			}
		}
	}
}
