// Stand-in for the RuneLite client: one world of the world list.
package net.runelite.http.api.worlds;

public class World
{
	/**
	 * RuneLite's world carries more than an id.
	 */
	private final int id;

	public World(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
