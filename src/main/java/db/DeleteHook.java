/*
 * Callback pair for row deletes, given the where clause as mutable text or a string.
 */
package db;

public interface DeleteHook {
	public void afterDelete(String where, Request request);
	public boolean beforeDelete(StringBuilder where, Request request);
}
