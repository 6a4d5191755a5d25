/*
 * Defines the people table's view, shared by the "people" and "account" views. It sets up the
 * columns and uses insert, update and delete hooks to keep user_roles rows, passwords and the
 * cached user in step with edits. beforeUpdate saves the previous user name in the session and
 * afterUpdate reads it back, so the two run as a pair in that order.
 */
package db;

import db.column.Column;
import db.column.EmailColumn;
import db.column.PasswordColumn;
import db.column.PictureColumn;
import db.column.UserNameColumn;

import java.io.IOException;
import java.sql.Date;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

import web.Util;

public class PeopleViewDef extends ViewDef
{
  /**
   * When true, afterInsert gives each new person the site's default role.
   */
  private boolean m_auto_add_role = true;
  public PeopleViewDef(
    String name,
    AccessPolicy access_policy)
  {
    super(name);
    setAccessPolicy(access_policy);
    setFrom("people");
    setDefaultOrderBy("last,first");
    setDialogModes(
      View.Mode.ADD_FORM,
      View.Mode.EDIT_FORM,
      View.Mode.READ_ONLY_FORM);
    setRecordName("Person");
    setRowWindowSize(0);
    setColumn(
      new Column("active")
        .setDefaultValue(true)
        .setViewRole("people")
      );
    // Age is computed, not stored: it is derived from birthday and written only outside the add
    // and filter forms. It stays blank when birthday is null.
    setColumn(
      new Column("age")
      {
        public boolean writeValue(
          View view,Map<String,Object> data,Request request)
          throws IOException
        {
          if (view.getMode() != View.Mode.ADD_FORM &&
              view.getMode() != View.Mode.FILTER_FORM)
          {
            Date date = view.data().getDate("birthday");
            if (date != null)
            {
              Calendar birthday = Calendar.getInstance();
              birthday.setTime(date);
              request.writer.write(Util.calcAge(birthday));
            }
          }
          return true;
        }
      }.setIsReadOnly(true)
    );
    setColumn(new EmailColumn("email"));
    setColumn(
      new Column("last_login")
        .setIsReadOnly(true));
    setColumn(
      new PasswordColumn("password")
        .setIsRequired(true));
    setColumn(new PictureColumn(
      "picture",this,"people",0,50)
      .setDirColumn("id")
      .setDisplayName("profile picture"));
    setColumn(new UserNameColumn("user_name"));
    addRelationshipDef(
      new OneToMany("user_roles")
        .setSpanFormCols(false)
        .setViewRole("people"));
  }
  /**
   * The role row uses the new row id and the escaped submitted user name. It is skipped when no
   * default role is set.
   */
  public void afterInsert(
    NameValuePairs name_value_pairs,
    int row_id,Request request)
  {
    if (m_auto_add_role && request.site.getDefaultRole() != null)
    {
      request.db_2.insert("user_roles",
        "people_id,user_name,role",
        row_id + ",'" +
        DBConnection.escape(name_value_pairs.getString("user_name")) + "','" +
        request.site.getDefaultRole() + "'");
    }
    super.afterInsert(name_value_pairs,row_id,request);
  }
  /**
   * Adds the button only when the people table has an active column, at least one inactive row
   * exists, and the base filter still contains " AND active". The button posts show_inactive with
   * this view's name to People's handler and replaces the component with the response.
   */
  protected void afterList(
    View view,boolean printer_friendly,Request request)
    throws IOException
  {
    super.afterList(view,printer_friendly,request);
    String base_filter = view.getState().getBaseFilter();
    if (request.db_2.getTable("people").getColumn("active") != null &&
        request.db_2.rowExists("people","NOT active") &&
        base_filter != null &&
        base_filter.indexOf(" AND active") != -1)
    {
      request.writer.aButtonOnClick(
        "show inactive people",
        "new Request.HTML({" +
        "url:context+'/People'," +
        "onComplete:function()" +
        "{c_(this).replace();}" +
        ".bind(this)}).send(" +
        "'show_inactive=true&db_view_def=" +
        m_name + "')"
      );
    }
  }
  /**
   * On a rename, role rows move from the old name to the new one. If the renamed person is the
   * current user, the session is invalidated so they sign in again under the new name. Editing the
   * current user also drops the cached "user" session attribute, and the site's cached name for
   * this row is cleared.
   */
  public void afterUpdate(
    String key_value,
    NameValuePairs name_value_pairs,
    Request request)
  {
    String new_user_name =
      name_value_pairs.getString("user_name");
    String old_user_name = (String)
      request.getSessionAttribute("old_user_name");
    if (new_user_name != null &&
        !old_user_name.equals(new_user_name))
    {
      request.db_2.update(
        "user_roles",
        "user_name='" +
        DBConnection.escape(new_user_name) + "'",
        "user_name='" +
        DBConnection.escape(old_user_name) + "'");
      if (request.getUser().getUsername().equals(old_user_name))
      {
        request.request.getSession().invalidate();
      }
    }
    Person user = request.getUser();
    if (user != null)
    {
      if (user.getUsername().equals(old_user_name))
      {
        request.removeSessionAttribute("user");
      }
    }
    request.site.clearName(key_value);
    super.afterUpdate(key_value,name_value_pairs,request);
  }
  /**
   * The user name is read with the same where clause before the delete runs, because role rows are
   * removed by name.
   */
  public boolean beforeDelete(
    StringBuilder where,Request request)
  {
    String user_name =
      request.db_2.lookupString(
        "people","user_name",where.toString());
    request.db_2.delete("user_roles",
      "user_name='" + DBConnection.escape(user_name) + "'");
    return super.beforeDelete(where,request);
  }
  /**
   * active defaults to true when the column exists and the form did not send it. The submitted
   * password is hashed before it is stored.
   */
  public boolean beforeInsert(
    NameValuePairs name_value_pairs,Request request)
  {
    if (request.db_2.getTable("people")
        .getColumn("active") != null)
    {
      if (!name_value_pairs.containsName("active"))
      {
        name_value_pairs.set("active",true);
      }
    }
    name_value_pairs.set(
      "password",People.hashPassword(
        name_value_pairs.getString("password")));
    return super.beforeInsert(name_value_pairs,request);
  }
  public boolean beforeUpdate(
    String key_value,
    NameValuePairs name_value_pairs,
    Request request)
  {
    name_value_pairs.addUnspecifiedBools(request);
    // Acts only when active differs from the stored value. Deactivating replaces the password with
    // a random UUID cut to the column size when that size is positive (36 characters become 30 for
    // a 30-character column) and deletes the person's role rows. Reactivating inserts a
    // default-role row, with the user name copied from people by a subquery.
    if (name_value_pairs.containsName("active"))
    {
      boolean active = name_value_pairs.getBoolean("active");
      if (active != request.db_2.lookupBoolean(
        new Query(
          "active","people",
          "id=" + key_value)))
      {
        if (!active)
        {
          int max = request.db_2.getTable("people")
            .getColumn("password").size;
          String uuid = UUID.randomUUID().toString();
          if (max > 0 && uuid.length() > max)
          { uuid = uuid.substring(0,max); }
          name_value_pairs.set("password",uuid);
          request.db_2.delete(
            "user_roles",
            "people_id="+key_value);
        }
        else
        {
          request.db_2.insert("user_roles",
            "people_id,user_name,role",
            key_value+",(SELECT user_name FROM people WHERE id="+
            key_value+"),'"+request.site.getDefaultRole()+"'");
        }
      }
    }
    // Saved for afterUpdate, which compares it with the submitted user name.
    request.setSessionAttribute(
      "old_user_name",
      request.db_2.lookupString(
        new Query("user_name","people","id="+key_value)));
    return super.beforeUpdate(key_value,name_value_pairs,request);
  }
  public PeopleViewDef setAutoAddRole(boolean auto_add_role)
  {
    m_auto_add_role = auto_add_role;
    return this;
  }
}
