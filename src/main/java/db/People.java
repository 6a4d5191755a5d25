/*
 * Manages user accounts. init builds the people table, including columns registered through
 * addColumn, and the user_roles table linked to it by user name. When no person exists, init seeds
 * an administrator account. newViewDef supplies the "account", "people" and "user_roles" views.
 * handleRequest serves the account form and the "show inactive" request sent by PeopleViewDef.
 * syncUserRoles realigns user_roles rows with people.
 */
package db;

import db.column.Column;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.realm.SecretKeyCredentialHandler;

import web.AdminTask;
import web.Util;

public class People extends Module
{
  /**
   * Read once by init, so columns must be added before init runs.
   */
  private List<JDBCColumn> m_additional_columns =
    new ArrayList<JDBCColumn>();

  public People() {}
  /**
   * @return the stored form of a password: salt, iterations and PBKDF2 hash, as the realm in
   * META-INF/context.xml checks them
   */
  public static String hashPassword(String password)
  {
    try
    {
      // mutate generates a fresh random salt on each call, so hashing the same password twice
      // gives different stored strings.
      SecretKeyCredentialHandler handler = new SecretKeyCredentialHandler();
      handler.setAlgorithm("PBKDF2WithHmacSHA256");
      return handler.mutate(password);
    }
    catch (NoSuchAlgorithmException e)
    {
      // Rethrown unchecked so callers need no checked-exception handling.
      throw new RuntimeException(e);
    }
  }
  public People addColumn(JDBCColumn col)
  {
    m_additional_columns.add(col);
    return this;
  }

  /**
   * True when the user name stored for the current user's id no longer equals the name the
   * container authenticated, for example after that user was renamed.
   */
  public static boolean forceLogout(Request request)
  {
    String user_name = request.db_2.lookupString(
      "people","user_name","id=" + request.getUser().getId());
    return !request.request.getRemoteUser().equals(user_name);
  }

  public boolean handleRequest(Request request)
    throws IOException
  {
    if (super.handleRequest(request)) { return true; }

    // A path whose last segment is "account" gets the current user's own edit form.
    String last_path_segment = request.getPathSegment(-1);
    if ("account".equals(last_path_segment))
    {
      writeEditForm(request);
      return true;
    }
    else if (request.getParameter("show_inactive") != null)
    {
      // The view state is the one for the view def named in the request's db_view_def parameter.
      ViewState view_state = (ViewState)
        request.getOrCreateState(
          ViewState.class,request.getParameter("db_view_def"));
      // Removing " AND active" from the base filter lets inactive people appear. Nothing is
      // written here; the client reloads the component afterwards.
      view_state.setBaseFilter(
        Util.remove(view_state.getBaseFilter()," AND active"));
      return true;
    }
    else
    {
      return false;
    }
  }

  public void init(Site site,DBConnection db)
  {
    JDBCTable table_def =
      new JDBCTable()
        .add(new JDBCColumn("first",Types.VARCHAR,30))
        .add(new JDBCColumn("last",Types.VARCHAR,30))
        .add(new JDBCColumn("email",Types.VARCHAR,60))
        .add(new JDBCColumn("user_name",Types.VARCHAR,30)
          .setUnique(true))
        .add(new JDBCColumn("password",Types.VARCHAR))
        .add(new JDBCColumn("last_login",Types.TIMESTAMP));
    // Appended to the definition so the dropExtraColumns call below keeps them.
    for( JDBCColumn col : m_additional_columns )
    {
      table_def.add(col);
    }
    db.getTable("people",true)
      .createMissingColumns(table_def,db)
      .dropExtraColumns(table_def,db);
    // The user_name reference uses ON UPDATE CASCADE, so renaming a person carries over to their
    // role rows where the database enforces the constraint.
    db.createManyTable(
      "people","user_roles",
      "user_name VARCHAR(30) REFERENCES people(user_name) "+
      "ON UPDATE CASCADE, "+
      "role VARCHAR(30)");
    // Runs only on the first setup of an empty table. It adds the admin account with the
    // administrator role, plus the site default role when one is set.
    if (!db.exists("people",null))
    {
      int id = db.insert("people",
        "first,user_name,password",
        "'Administrator','admin','"+hashPassword("admin")+"'");
      db.insert("user_roles",
        "people_id,user_name,role",
        id + ",'admin','administrator'");
      if (site.getDefaultRole() != null)
      {
        db.insert("user_roles",
          "people_id,user_name,role",
          id + ",'admin','"+site.getDefaultRole()+"'");
      }
    }
    Roles.addRole("people",db);
  }

  public ViewDef newViewDef(String name,Site site)
  {
    if( name.equals("account") )
    {
      return new PeopleViewDef(
                     name,
                     new AccessPolicy(false,false,true,false))
        .setDialogModes(View.Mode.EDIT_FORM)
        .setFrom("people");
    }

    else if( name.equals("people") )
    {
      return new PeopleViewDef(
                     name,
                     new RoleAccessPolicy("people",true,true,true,true));
    }

    else if( name.equals("user_roles") )
    {
      return new ViewDef(name)
        .setAccessPolicy(
          new RoleAccessPolicy("people",true,true,false,false))
        .setDefaultOrderBy("role")
        .setDialogModes(
          View.Mode.ADD_FORM,View.Mode.EDIT_FORM)
        .setRecordName("Role")
        .addInsertHook(new RolesInsertHook())
        .setColumn(new Column("user_name").setIsHidden(true))
        .setColumn(
          new Column("role")
            .setInputRenderer(
              new SelectRenderer(
                ((DBObjects<Role>)site.getObjects("_roles_")).getObjects()
              )
            )
          );
    }

    else
    {
      // Names not handled here return null rather than going to the superclass.
      return null;
    }
  }

  /**
   * Runs in four steps: delete incomplete rows, copy each row's user_name from its people_id,
   * optionally give each active named person the default role, then delete rows whose name matches
   * no person. The copy runs before the final delete so a row with a valid people_id but an
   * outdated name is repaired rather than removed.
   */
  @AdminTask("add default role")
  static public void syncUserRoles(
    boolean add_default_role,Request request)
  {
    request.db_2.delete(
      "user_roles","user_name IS NULL OR role IS NULL");
    request.db_2.update("user_roles",
      "user_name=" +
      "(SELECT user_name FROM people WHERE " +
      "people.id=user_roles.people_id)",
      "people_id IS NOT NULL");
    try
    {
      if (add_default_role)
      {
        ResultSet people = request.db_2.select(
          "*","people","active AND NOT user_name IS NULL");
        while (people.next())
        {
          // Trimmed and escaped once, then used in both the existence check and the insert.
          String person = DBConnection.escape(people.getString("user_name").trim());
          if (!request.db_2.rowExists(
            "user_roles",
            "user_name='" + person +
            "' AND role='" +
            request.site.getDefaultRole() +
            "'"))
          {
            request.db_2.insert("user_roles",
              "people_id,user_name,role",
              people.getInt("id") + ",'" + person +
              "','" + request.site.getDefaultRole() + "'");
          }
        }
      }
    }
    catch (SQLException exception)
    {
      throw new RuntimeException(exception);
    }
    request.db_2.delete("user_roles",
      "NOT EXISTS"
      + " (SELECT 1 FROM people"
      + " WHERE people.user_name=user_roles.user_name)");
  }

  /**
   * Points the "account" view at the current user's id and hides its return link before the view
   * is created, so the form always edits the user's own row.
   */
  public static void writeEditForm(Request request)
    throws IOException
  {
    ViewState.setKeyValue(
      "account",
      Integer.toString(request.getUser().getId()),
      request);
    ViewState.setShowReturnLink("account",false,request);

    View view = request.site.newView("account",request);
    view.writeEditForm();
  }

}
