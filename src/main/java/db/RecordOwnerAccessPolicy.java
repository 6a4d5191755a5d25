/*
 * Limits record access to the user who owns each record, in one of two modes. In the first mode,
 * an _owner_ column on the record holds the user id. In the second, set by setManyManyTable, a
 * link table pairs record ids with user ids. The insert hooks record ownership, getWhere gives an
 * SQL condition for owned rows, and the show and can checks combine the inherited button flags
 * with userOwnsRecord. Call setTable before setManyManyTable, because the latter compares against
 * m_users_table to work out m_table.
 */
package db;

import db.column.ColumnBase;
import db.column.LookupColumn;

public class RecordOwnerAccessPolicy extends AccessPolicy
  {
  private static final String OWNER_COLUMN = "_owner_";
  
  /**
   * Used only in the _owner_ column mode.
   */
  protected boolean m_allow_no_owner = true;
  protected String m_many_many_table;
  protected String m_table;
  protected String m_users_table = "people";
  protected boolean m_view_owned_records_only;

  //-----------
  
  public RecordOwnerAccessPolicy (boolean show_add_link, boolean show_delete_link, boolean show_edit_link, boolean show_view_link)
    {
    super (show_add_link,show_delete_link,show_edit_link,show_view_link);
    }

  //-----------
  
  public void adjustQuery (Query query)
    {
    // In column mode the owner must be in the selected data so the row checks can read it; in link
    // mode ownership is found from "id".
    if (m_many_many_table == null)
      {
      query.addColumns (OWNER_COLUMN);
      }
    }
  
  //-----------
  
  public void afterInsert (NameValuePairs name_value_pairs, int row_id, Request request)
    {
    // Insert via a many-to-many table if one has been defined.
    if (m_many_many_table != null)
      {
      // Runs after the insert because the new row_id is needed. For example, with documents and
      // people and row 42 and user 7, it inserts documents_id=42, people_id=7.
      request.db_2.insert (m_many_many_table,m_table + "_id," + m_users_table + "_id",row_id + "," + request.getUser ().getId ());
      }
    }
  
  //-----------
  
  public boolean beforeInsert (NameValuePairs name_value_pairs, Request request)
    {
    // Not used with a many-to-many table. afterInsert() does the insert instead.
    if (m_many_many_table == null && ! name_value_pairs.containsName (OWNER_COLUMN))
      {
      int user_id = request.getUser ().getId ();
      if (user_id != -1)
        {
        name_value_pairs.set (OWNER_COLUMN,user_id);
        }
      }
    return true;
    }

  //-----------
  
  public boolean canDeleteRow (String from, String value, Request request)
    {
    if (m_show_delete_buttons && userOwnsRecord (from,value,request))
      {
      return true;
      }
    return false;
    }  

  //-----------
  
  public boolean canUpdateRow (String from, String key_value, Request request)
    {
    if (m_show_edit_buttons && userOwnsRecord (from,key_value,request))
      {
      return true;
      }
    return false;
    }  

  //-----------

  public ColumnBase<?> getColumn (String display_name, Site site)
    {
    // A read-only lookup from _owner_ into the users table, showing its first and last columns.
    return 
      new LookupColumn (OWNER_COLUMN,m_users_table,"first,last")
        .setDefaultToUserId ()
        .setDisplayName (display_name)
        .setIsReadOnly (true);
    }  
  
  //-----------
  
  public String getOwnerColumn ()
    {
    // In link mode, ownership is tied to the record's id, not to a column on the record.
    if (m_many_many_table != null)
      {
      return "id";
      }
    return OWNER_COLUMN;
    }  
  
  //-----------
  
  public String getWhere (Request request)
    {
    if (m_many_many_table != null)
      {
      // For example, this gives "id IN (SELECT documents_id FROM documents_people WHERE
      // people_id=7)", and "_owner_=7" in column mode.
      return "id IN (SELECT " + m_table + "_id FROM " + m_many_many_table + " WHERE " + m_users_table + "_id=" + request.getUser ().getId () + ")";
      }
    return OWNER_COLUMN + "=" + request.getUser ().getId ();
    }
  
  //-----------
  
  /**
   * Sets whether records without an owner count as owned by every user.
   */
  public RecordOwnerAccessPolicy setAllowNoOwner (boolean allow_no_owner)
    {
    m_allow_no_owner = allow_no_owner;
    return this;
    }
  
  //-----------
  
  public RecordOwnerAccessPolicy setManyManyTable (String many_many_table)
    {
    // The name must be two table names joined by an underscore. For example, with users table
    // "people", both "documents_people" and "people_documents" give m_table "documents".
    String[] tables = many_many_table.split ("_");
    m_many_many_table = many_many_table;
    // The table that's not the users table
    m_table = m_users_table.equals (tables[0]) ? tables[1] : tables[0];
    return this;
    }
  
  //-----------
  
  /**
   * You can use this to override the people table with another users table.
   */
  public RecordOwnerAccessPolicy setTable (String users_table)
    {
    m_users_table = users_table;
    return this;
    }
  
  //-----------
  
  public RecordOwnerAccessPolicy setViewOwnedRecordsOnly (boolean view_owned_records_only)
    {
    m_view_owned_records_only = view_owned_records_only;
    return this;
    }

  //-----------
  
  public boolean showDeleteButtonForRow (View view, Request request)
    {
    if (m_show_delete_buttons && userOwnsRecord (view.data (),request))
      {
      return true;
      }
    return false;
    }  
  
  //-----------
  
  public boolean showDeleteButtonForRow (String[] columns, String[] values, Request request)
    {
    if (m_show_delete_buttons && userOwnsRecord (columns,values,request))
      {
      return true;
      }
    return false;
    }  
  
  //-----------
  
  public boolean showEditButtonForRow (View view, Request request)
    {
    // A null view skips the ownership check.
    if (m_show_edit_buttons && (view == null || userOwnsRecord (view.data (),request)))
      {
      return true;
      }
    return false;
    }  
  
  //-----------
  
  public boolean showEditButtonForRow (String[] columns, String[] values, Request request)
    {
    if (m_show_edit_buttons && userOwnsRecord (columns,values,request))
      {
      return true;
      }
    return false;
    }  
  
  //-----------
  
  public boolean showRow (View view, Request request)
    {
    // Administrators always see every row. Other users are limited to their own rows only when the
    // flag is set.
    if (m_view_owned_records_only && ! request.isUserAdministrator ())
      {
      return userOwnsRecord (view.data (),request);
      }
    return true;
    }
  
  //-----------
  //-----------
  //-----------
  
  private boolean userOwnsRecord (Rows data, Request request)
    {
    Person user = request.getUser ();
    // With no user, nothing counts as owned.
    if (user == null)
      {
      return false;
      }

    if (m_many_many_table == null)
      {
      // A null owner counts as owned when m_allow_no_owner is set
      if (user.getId () != data.getInt (OWNER_COLUMN) && ! (m_allow_no_owner && data.wasNull ()))
        {
        return false;
        }
      return true;
      }

    // Owned when a link row pairs this record's id with the user.
    return request.db_2.rowExists
      (m_many_many_table,m_table + "_id=" + data.getString ("id") + " AND " + m_users_table + "_id=" + user.getId ());    
    }
  
  //-----------
  
  private boolean userOwnsRecord (String[] columns, String[] values, Request request)
    {
    Person user = request.getUser ();
    if (user == null)
      {
      return false;
      }

    if (m_many_many_table == null)
      {
      // The owner is the last value; an empty value means no owner
      if (values[values.length - 1].length () != 0 && user.getId () != Integer.parseInt (values[values.length - 1]))
        {
        return false;
        }
      return true;
      }

    // In link mode, the last value is taken as the record id and quoted as a literal.
    return request.db_2.rowExists
      (m_many_many_table,m_table + "_id=" + literal (values[values.length - 1]) + " AND " + m_users_table + "_id=" + user.getId ());    
    }
  
  //-----------
  
  private boolean userOwnsRecord (String from, String key_value, Request request)
    {
    // Selects only the owner column, or only "id" in link mode, for the keyed row. next() moves
    // onto that row before it is read, and close() runs once the check is done.
    Rows data = new Rows (request.db_2).select (new Query (m_many_many_table == null ? OWNER_COLUMN : "id",from,"id=" + literal (key_value)));
    data.next ();
    boolean user_owns_record = userOwnsRecord (data,request);
    data.close ();
    
    return user_owns_record;
    }
  
  //-----------
  
  private static String literal (String value)
    {
    // Doubles each single quote and wraps the value in quotes, so O'Brien becomes 'O''Brien'.
    return "'" + value.replace ("'","''") + "'";
    }
  }
