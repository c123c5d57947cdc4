// Stand-in for the RuneLite client: the plugins that a developer starts from their own source.
package net.runelite.client.externalplugins;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import net.runelite.client.plugins.Plugin;

public class ExternalPluginManager
{
	private static final Set<Class<? extends Plugin>> builtinPlugins = new LinkedHashSet<>();

	@SafeVarargs
	public static void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		builtinPlugins.addAll(Arrays.asList(plugins));
	}

	public static Set<Class<? extends Plugin>> getBuiltinPlugins()
	{
		return builtinPlugins;
	}
}
