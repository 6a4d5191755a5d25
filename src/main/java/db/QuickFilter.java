/*
 * Declares a Feature that supplies a default value and a filter string.
 */
package db;

public abstract class QuickFilter extends Feature
  {
  public abstract String getDefaultValue ();
  public abstract String getFilter ();
  }
