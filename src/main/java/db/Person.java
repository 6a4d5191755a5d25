/*
 * Holds the signed-in user for a request. The administrator flag and user name come from the
 * container. When a people table exists, the id and the @DBField picture and theme are loaded from
 * the matching row. The display name is looked up on first use and kept.
 */
package db;

public class Person
{

  protected int m_id;
  private boolean m_is_administrator;
  private String m_name;
  @DBField private String m_picture;
  @DBField private String m_theme;
  private String m_username;

  /**
   * Without a people table, m_id stays 0. When no row has this user name, m_id is -1 and the load
   * uses id=-1.
   */
  public Person(Request request)
  {
    m_is_administrator = request.userHasRole("administrator");
    m_username = request.request.getRemoteUser();
    if( request.db_2.tableExists("people") )
    {
      m_id = request.db_2.lookupInt(
        "people",
        "id",
        "user_name='" + DBConnection.escape(m_username) + "'",
        -1);
      DBObject.load(this,"people","id=" + m_id,request.db_2);
    }
  }

  public String getEmail(DBConnection db)
  {
    return db.lookupString("people","email","id=" + getId());
  }

  public int getId() { return m_id; }

  /**
   * Falls back to the user name when there is no people table. A null lookup result is queried
   * again on the next call.
   */
  public String getName(DBConnection db)
  {
    if( m_name == null )
    {
      if( db.tableExists("people") )
      {
        m_name = db.lookupString(
          "people",
          "first,last",
          "id=" + getId());
      }
      else
      {
        m_name = m_username;
      }
    }
    return m_name;
  }

  public String getPicture() { return m_picture; }

  public String getTheme() { return m_theme; }

  public String getUsername() { return m_username; }

  public boolean isAdministrator() { return m_is_administrator; }

}
