/*
 * Collects the parts of a SQL SELECT statement in separate buffers and joins them in toString. The
 * parts are the select list, the FROM text with its joins, ANDed WHERE conditions, ORDER BY, GROUP
 * BY, DISTINCT settings and a limit. Callers build the object with columns, table and condition,
 * then change it through the add, join and set methods; the set and join methods return this so
 * calls can be chained. toString always writes the clauses in SQL order, whatever order the
 * methods were called in. Several methods check fixed character positions of the select list, so
 * they depend on how that list begins.
 */
package db;

public class Query
  {
  /**
   * Comma-separated select list, which may start with "*"; never null.
   */
  private StringBuilder m_columns = new StringBuilder ();
  private boolean m_distinct;
  /**
   * Written as DISTINCT ON(...) only when m_distinct is also true.
   */
  private String m_distinct_on;
  private StringBuilder m_from = new StringBuilder ();
  private String m_group_by;
  /**
   * Zero or below means no LIMIT clause is written.
   */
  private int m_limit;
  /**
   * Stays null until an ORDER BY key is given, and getOrderBy returns null in that case.
   */
  private StringBuilder m_order_by;
  private StringBuilder m_where;

  public Query (String columns, String from, String where)
    {
    this (columns, from, where, null);
    }

  public Query (String columns, String from, String where, String order_by)
    {
    m_columns.append (columns);
    m_from.append (from);
    // A null or empty condition leaves m_where null, so no WHERE clause is written. Each condition
    // is wrapped in parentheses, so a later andWhere cannot change its precedence: "a=1 OR b=2"
    // plus andWhere("c=3") gives "(a=1 OR b=2) AND (c=3)".
    if (where != null && where.length () > 0)
      {
      m_where = new StringBuilder ();
      m_where.append ('(');
      m_where.append (where);
      m_where.append (')');
      }
    // Unlike the condition, only null is skipped here.
    if (order_by != null)
      {
      m_order_by = new StringBuilder ();
      m_order_by.append (order_by);
      }
    }

  public void addColumn (String column, String alias)
    {
    // Always adds a leading comma, so the list must already hold a column. For example, "a" plus
    // addColumn("b+1","total") gives "a,b+1 AS total".
    m_columns.append (',');
    m_columns.append (column);
    m_columns.append (" AS ");
    m_columns.append (alias);
    }

  public void addColumns (String columns)
    {
    // When selecting * only subqueries are added
    if (columns.charAt (0) == '(' || m_columns.charAt (0) != '*')
      {
      m_columns.append (',');
      m_columns.append (columns);
      }
    }

  public void addFrom (String from)
    {
    // The first table is added without a comma, and later tables are comma-separated.
    if (m_from.length () > 0)
      m_from.append (',');
    m_from.append (from);
    }

  public void addOrderBy (String order_by)
    {
    if (order_by == null || order_by.length () == 0)
      return;
    
    // Each comma-separated key is reduced to its alias. For example, "a, b AS x" splits into "a"
    // and " b AS x", which become "a" and "x", and these are appended after any existing keys.
    String[] columns = order_by.split (",");
    for (String c: columns)
      {
      if (m_order_by == null)
        m_order_by = new StringBuilder ();
      else
        m_order_by.append (',');
      
      int index = c.indexOf (" AS ");
      if (index != -1)
        m_order_by.append (c.substring (index + 4));
      else
        m_order_by.append (c);
      }
    }

  public void addRelationColumn (String columns)
    {
    // Qualify * with the table name
    if (m_columns.charAt (0) == '*')
      {
      // A leading "*" is qualified with the whole FROM text. For example, "*" with FROM "people"
      // and columns "x" gives "people.*,x".
      m_columns.insert (0,'.');
      m_columns.insert (0,m_from);
      }
    else if (m_distinct)
      {
      // When DISTINCT is set, the "*" is looked for at index 9 instead, so the list must then be
      // at least ten characters long.
      if (m_columns.charAt (9) == '*')
        {
        m_columns.insert (9,'.');
        m_columns.insert (9,m_from);
        }
      }
    m_columns.append (',');
    m_columns.append (columns);
    }

  public void andWhere (String where)
    {
    if (m_where == null)
      m_where = new StringBuilder ();
    else
      m_where.append (" AND ");
    m_where.append ('(');
    m_where.append (where);
    m_where.append (')');
    }

  public String getColumns ()
    {
    return m_columns.toString ();
    }

  public String getFirstTable ()
    {
    // Returns the text up to the earliest comma or space. For example, "people p, orders" and
    // "people JOIN x" both give "people".
    int comma = m_from.indexOf (",");
    int space = m_from.indexOf (" ");
    if (comma != -1)
      {
      if (space != -1)
        return m_from.substring (0,Math.min (comma, space));
      else
        return m_from.substring (0,comma);
      }
    else if (space != -1)
      return m_from.substring (0,space);
    else
      return m_from.toString ();
    }

  public String getFrom ()
    {
    return m_from.toString ();
    }

  public String getOrderBy ()
    {
    return m_order_by == null ? null : m_order_by.toString ();
    }

  public String getWhere ()
    {
    return m_where == null ? null : m_where.toString ();
    }

  public void insertOrderBy (String order_by)
    {
    if (order_by == null || order_by.length () == 0)
      return;
    
    // The new key goes in front, so it sorts first: existing "b" plus insertOrderBy("a") gives
    // "a,b". Unlike addOrderBy, the text is neither split nor stripped of aliases.
    if (m_order_by == null)
      m_order_by = new StringBuilder ();
    else
      m_order_by.insert (0,',');
    m_order_by.insert (0,order_by);
    }

  public Query join (String one_table, String many_table)
    {
    // Assumes the many table holds a foreign key named after the one table. For example,
    // join("people","orders") appends " JOIN orders ON people.id=orders.people_id".
    m_from.append (" JOIN ");
    m_from.append (many_table);
    m_from.append (" ON ");
    m_from.append (one_table);
    m_from.append (".id=");
    m_from.append (many_table);
    m_from.append ('.');
    m_from.append (one_table);
    m_from.append ("_id");
    return this;
    }

  public Query join (String one_table, String many_table, String many_to_many_table)
    {
    // For example, join("people","groups","groups_people") appends " JOIN (groups JOIN
    // groups_people ON groups.id=groups_people.groups_id) ON people.id=groups_people.people_id".
    m_from.append (" JOIN (");
    m_from.append (many_table);
    m_from.append (" JOIN ");
    m_from.append (many_to_many_table);
    m_from.append (" ON ");
    m_from.append (many_table);
    m_from.append (".id=");
    m_from.append (many_to_many_table);
    m_from.append ('.');
    m_from.append (many_table);
    m_from.append ("_id) ON ");
    m_from.append (one_table);
    m_from.append (".id=");
    m_from.append (many_to_many_table);
    m_from.append ('.');
    m_from.append (one_table);
    m_from.append ("_id");
    return this;
    }

  public Query leftJoin (String one_table, String many_table)
    {
    // " LEFT" is written before the join text, so the result reads " LEFT JOIN ...".
    m_from.append (" LEFT");
    return join (one_table,many_table);
    }

  public Query leftJoin (String one_table, String many_table, String many_to_many_table)
    {
    m_from.append (" LEFT");
    return join (one_table,many_table,many_to_many_table);
    }

  public Query setColumns (String columns)
    {
    // Clears the buffer in place instead of making a new one.
    m_columns.setLength (0);
    m_columns.append (columns);
    return this;
    }

  public Query setDistinct (boolean distinct, String distinct_on)
    {
    m_distinct = distinct;
    m_distinct_on = distinct_on;
    return this;
    }

  public Query setGroupBy (String group_by)
    {
    m_group_by = group_by;
    return this;
    }

  public Query setLimit (int limit)
    {
    m_limit = limit;
    return this;
    }

  public String toString ()
    {
    StringBuilder sb = new StringBuilder ("SELECT ");
    if (m_distinct)
      {
      sb.append ("DISTINCT ");
      if (m_distinct_on != null)
        {
        sb.append ("ON(");
        // PostgreSQL requires DISTINCT ON expressions to match the leftmost ORDER BY expressions.
        // So the current order keys, with " DESC" removed, come first. For example, order "last
        // DESC,first" with distinct_on "id" gives "DISTINCT ON(last,first,id)".
        if (m_order_by != null)
          {
          sb.append (m_order_by.toString ().replaceAll (" DESC",""));
          sb.append (',');
          }
        sb.append (m_distinct_on);
        sb.append (')');
        }
      }
    sb.append (m_columns);
    sb.append (" FROM ");
    sb.append (m_from);
    // Checks the length as well as null, so an empty condition buffer writes no WHERE.
    if (m_where != null && m_where.length () > 0)
      {
      sb.append (" WHERE ");
      sb.append (m_where);
      }
    if (m_group_by != null)
      {
      sb.append (" GROUP BY ");
      sb.append (m_group_by);
      }
    if (m_order_by != null)
      {
      sb.append (" ORDER BY ");
      sb.append (m_order_by);
      }
    // Only a positive limit is written.
    if (m_limit > 0)
      {
      sb.append (" LIMIT ");
      sb.append (m_limit);
      }
    return sb.toString ();
    }
  }
