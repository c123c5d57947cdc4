// Stand-in for the RuneLite client: the items of a shop or inventory.
package net.runelite.api;

public class ItemContainer
{
	private final Item[] items;

	public ItemContainer(Item[] items)
	{
		this.items = items;
	}

	public Item[] getItems()
	{
		return items;
	}
}
