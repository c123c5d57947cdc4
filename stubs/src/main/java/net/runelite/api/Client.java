// Stand-in for the RuneLite client: the game state that the host sets from typed lines.
package net.runelite.api;

import java.util.HashMap;
import java.util.Map;
import net.runelite.api.widgets.Widget;

public class Client
{
	private final Map<Integer, Widget> widgets = new HashMap<>();
	private GameState gameState = GameState.LOGIN_SCREEN;
	private int world;
	private Point mouseCanvasPosition;

	public GameState getGameState()
	{
		return gameState;
	}

	public void setGameState(GameState gameState)
	{
		this.gameState = gameState;
	}

	public int getWorld()
	{
		return world;
	}

	public void setWorld(int world)
	{
		this.world = world;
	}

	/**
	 * Only widgets stored through setWidget are returned; RuneLite's client looks them up in the
	 * loaded interfaces.
	 */
	public Widget getWidget(int id)
	{
		return widgets.get(id);
	}

	public void setWidget(int id, Widget widget)
	{
		widgets.put(id, widget);
	}

	public Point getMouseCanvasPosition()
	{
		return mouseCanvasPosition;
	}

	public void setMouseCanvasPosition(Point mouseCanvasPosition)
	{
		this.mouseCanvasPosition = mouseCanvasPosition;
	}
}
