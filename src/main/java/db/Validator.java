/*
 * A check on a request that returns a String result.
 */
package db;

public interface Validator 
{
    public String validate(Request request);
}
