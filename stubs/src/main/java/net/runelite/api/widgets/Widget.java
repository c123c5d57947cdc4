// Stand-in for the RuneLite client: an interface component with its text, bounds and children.
package net.runelite.api.widgets;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class Widget
{
	private final Widget parent;
	private final String text;
	private final Rectangle bounds;
	private final List<Widget> children = new ArrayList<>();

	public Widget(Widget parent, String text, Rectangle bounds)
	{
		this.parent = parent;
		this.text = text;
		this.bounds = bounds;
		if (parent != null)
		{
			parent.children.add(this);
		}
	}

	public String getText()
	{
		return text;
	}

	public Rectangle getBounds()
	{
		return new Rectangle(bounds);
	}

	/**
	 * Never hidden in this stub, unlike RuneLite's widgets.
	 */
	public boolean isHidden()
	{
		return false;
	}

	public Widget getParent()
	{
		return parent;
	}

	public Widget[] getChildren()
	{
		return children.toArray(new Widget[0]);
	}

	// The host builds no widgets at run time.
	public Widget[] getDynamicChildren()
	{
		return new Widget[0];
	}
}
