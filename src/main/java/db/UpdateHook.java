package db;

public interface UpdateHook 
{
    public boolean beforeUpdate(String table_name,NameValuePairs name_value_pairs,Request request);
    public void afterUpdate(String table_name,NameValuePairs name_value_pairs,Request request);
    public boolean update(Request request);
}
