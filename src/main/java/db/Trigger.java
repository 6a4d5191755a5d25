/*
 * Holds a column and tag, plus an optional attribute, or a trigger tag and value. Each constructor
 * sets one subset and leaves the rest null.
 */
package db;

public class Trigger 
{
    String column,tag,trigger_tag,trigger_value,attribute;

    public Trigger(String column,String tag)
    {
	this.column=column;
	this.tag=tag;
    }
    
    public Trigger(String column,String tag,String attribute)
    {
	this.column=column;
	this.tag=tag;
	this.attribute=attribute;
    }
    
    public Trigger(String column,String trigger_tag,String trigger_value,String tag)
    {
	this.column=column;
	this.trigger_tag=trigger_tag;
	this.trigger_value=trigger_value;
	this.tag=tag;
    }
    
}
