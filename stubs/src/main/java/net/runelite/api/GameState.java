// Stand-in for the RuneLite client: the states the host plays.
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	LOGGED_IN
}
