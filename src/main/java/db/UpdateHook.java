/*
 * Callbacks around a record update, with the key and values, plus a request-level update.
 */
package db;

public interface UpdateHook 
{
    public boolean beforeUpdate(String key_value,NameValuePairs name_value_pairs,Request request);
    public void afterUpdate(String key_value,NameValuePairs name_value_pairs,Request request);
    public boolean update(Request request);
}
