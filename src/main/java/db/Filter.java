/*
 * Decides, for a result set and the current request, whether to accept it.
 */
package db;

import java.sql.ResultSet;

//------------------------------------------------------------------------------
// Filter
//------------------------------------------------------------------------------

public abstract interface Filter
{
public abstract boolean accept(ResultSet r_s,Request r);
}
