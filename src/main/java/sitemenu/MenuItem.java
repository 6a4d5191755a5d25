/*
 * Holds one menu entry's name in a public, mutable field.
 */
package sitemenu;

public class MenuItem
{
	public String name;
}
