/*
 * Callbacks around record inserts: beforeInsert and insert return booleans; afterInsert receives
 * the id.
 */
package db;

public interface InsertHook {

	public boolean beforeInsert(NameValuePairs name_value_pairs, Request r);

	public void afterInsert(NameValuePairs name_value_pairs, int id, Request r);

	public boolean insert(Request r);

}
