/*
 * Plain data record for a menu entry; the no-argument constructor gives id 0, an empty name and
 * visible set true.
 */
package unnamed;

import java.util.Vector;

public class MenuItem
{

	public MenuItem()
	{
		this(0, "", true);
	}

	public MenuItem(int i, String s, boolean flag)
	{
		visible = false;
		selected = false;
		id = i;
		name = s;
		visible = flag;
	}

	public int id;
	public String name;
	public boolean visible;
	public boolean selected;
	public int kind;
	public Vector items;
	public int count;
	public int offset;
	public int length;
}
