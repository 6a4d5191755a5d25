/*
 * Holds the single per-application site object that ties together modules, object collections,
 * view definitions, pages, settings and cached tables. newInstance builds it once from the servlet
 * context. It then registers settings, pages and the modules listed in the _modules_ table through
 * addModule, which restores each module's saved JSON before calling its init. View definitions are
 * built on demand by getViewDef and kept in a synchronized cache until cleared. The object also
 * renders shared page pieces such as the head, login form and user dropdown, and runs nightly
 * module work followed by an optional backup command.
 */
package db;

import db.column.ColumnBase;

import email.Mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import web.FilePathStringBuilder;
import web.HTMLWriter;
import web.Head;
import web.NavBar;

public abstract class Site
{
  /**
   * Single shared instance; assigned only inside the synchronized newInstance and read through
   * getInstance.
   */
  static Site s_site;

  private boolean m_allow_remote;
  /**
   * Filesystem root of the web application as derived in newInstance; paths for themes, site.def,
   * file dates and the backup command are built from it.
   */
  protected final String m_base_directory;
  private String m_context;
  /**
   * Left null when the JNDI lookup fails, because the constructor only prints the NamingException.
   */
  private DataSource m_data_source;
  private int m_diff_hours;
  protected final String m_db;
  private final String m_default_role;
  /**
   * Theme used by newHead when neither the user nor the theme cookie supplies one.
   */
  protected String m_default_theme = "site";
  protected Map<String,String> m_log_pages;
  /**
   * Keyed by lower-cased module name so getModule and removeModule match regardless of case; the
   * TreeMap fixes the name order in which newViewDef and nightly visit modules.
   */
  private Map<String,Module> m_modules = new TreeMap<String,Module>();
  /**
   * Keyed by lower-cased collection name, like the module map, and consulted by newViewDef after
   * every module.
   */
  private Map<String,DBObjects<?>> m_objects = new TreeMap<String,DBObjects<?>>();
  protected Pages m_pages = new Pages();
  /**
   * Person id to display name cache filled by lookupName and emptied per id by clearName;
   * synchronized because concurrent requests share it.
   */
  private Map<String,String> m_people = Collections.synchronizedMap(new HashMap<String,String>());
  protected Filter m_people_filter;
  protected Settings m_settings = new Settings();
  /**
   * Table metadata cache handed to the package through getDBCache and emptied by clearCache.
   */
  private Map<String,JDBCTable> m_table_cache = Collections.synchronizedMap(new TreeMap<String,JDBCTable>());
  /**
   * Sorted names under the themes directory, without dot entries; null when the directory is
   * missing, which turns off theme handling in newHead and the dropdown.
   */
  private String[] m_themes;
  /**
   * Background threads that destroy interrupts.
   */
  private List<Thread> m_threads = new ArrayList<Thread>();
  /**
   * Pages shown in the user dropdown, iterated in page-name order.
   */
  private Map<String,Page> m_user_dropdown_items = new TreeMap<String,Page>();
  /**
   * View definitions built on demand by getViewDef, keyed by name; cleared by clearCache and
   * readSiteDef.
   */
  Map<String,ViewDef> m_view_defs = Collections.synchronizedMap(new TreeMap<String,ViewDef>());


  /**
   * Looks up the jdbc/db data source under java:/comp/env; a naming failure is printed and does
   * not stop construction.
   */
  public Site(String base_directory, String db, String default_role)
  {
    m_base_directory = base_directory;
    m_db = db;
    m_default_role = default_role;
    try
    {
      m_data_source = (DataSource)((Context)new InitialContext().lookup("java:/comp/env")).lookup("jdbc/db");
    }
    catch (NamingException e)
    {
      System.out.println(e.toString());
    }
  }

  /**
   * Registers the module, then overlays any state saved in the json column of its _modules_ row
   * before calling init, so init sees the restored values; a module with no row keeps its
   * defaults. A module whose lower-cased name is already registered replaces the earlier one.
   */
  public void addModule(Module module, DBConnection db)
  {
    m_modules.put(module.getName().toLowerCase(), module);
    String json = db.lookupString("_modules_", "json", "name='" + DBConnection.escape(module.getName()) + "'");
    if (json != null)
    {
      DBObject.fromJSON(module, json);
    }
    module.init(this, db);
  }

  public void addObjects(DBObjects<?> objects)
  {
    m_objects.put(objects.getName().toLowerCase(), objects);
  }

  public void addThread(Thread thread)
  {
    m_threads.add(thread);
  }

  /**
   * The page joins the site pages with its main-menu flag turned off, so it is reached only from
   * the dropdown.
   */
  public void addUserDropdownItem(Page page)
  {
    m_pages.add(page.setOnMainMenu(false));
    m_user_dropdown_items.put(page.getName(), page);
  }

  public void addViewDef(ViewDef view_def)
  {
    m_view_defs.put(view_def.getName(), view_def);
  }

  boolean allowRemote()
  {
    return m_allow_remote;
  }

  /**
   * Runs the backup cmd setting as a program path relative to the base directory, with the base
   * directory as working directory; an empty or missing setting skips it. Only a failure to start
   * the process is reported, by log and by mail to the contact email; the process is not awaited.
   */
  public void backup()
  {
    String cmd = m_settings.getString("backup cmd");
    if (cmd != null && cmd.length() > 0)
    {
      try
      {
        Runtime.getRuntime().exec(getBaseFilePath().append(cmd).toString(), null, new File(getBaseFilePath().toString()));
      }
      catch (IOException e)
      {
        log(getDisplayName() + " backup failed");
        System.out.println(e.toString());
        new Mail(this).send(m_settings.getString("contact email"), getDisplayName() + " backup failed", e.toString(), false);
      }
    }
  }

  protected void clearCache()
  {
    m_view_defs.clear();
    m_table_cache.clear();
  }

  public void clearName(String id)
  {
    m_people.remove(id);
  }

  /**
   * Interrupts each registered thread without waiting for any of them to finish.
   */
  public void destroy()
  {
    for (Thread thread : m_threads)
    {
      thread.interrupt();
    }
  }

  protected Collection<DBObjects<?>> getAllObjects()
  {
    return m_objects.values();
  }

  public FilePathStringBuilder getBaseFilePath()
  {
    return new FilePathStringBuilder(m_base_directory);
  }

  protected Class<?>[] getClasses()
  {
    return new Class<?>[0];
  }

  public String getContext()
  {
    return m_context;
  }

  Map<String,JDBCTable> getDBCache()
  {
    return m_table_cache;
  }

  public String getDefaultPage()
  {
    return "index.jsp";
  }

  public String getDefaultRole()
  {
    return m_default_role;
  }

  public int getDiffHours()
  {
    return m_diff_hours;
  }

  public abstract String getDisplayName();

  public String getDomain()
  {
    return m_settings.getString("mail list domain");
  }

  /**
   * Formats the last-modified time of a path under the base directory as full month name, day and
   * four-digit year; File.lastModified returns 0 for a missing file, which yields the epoch date.
   */
  public String getFileDate(String path)
  {
    return new SimpleDateFormat("MMMM d, yyyy").format(new Date(new File(getBaseFilePath().append(path).toString()).lastModified()));
  }

  /**
   * Builds the site on the first call; synchronized together with newInstance so concurrent first
   * requests create it only once.
   */
  public static synchronized Site getInstance(HttpServletRequest request)
  {
    if (s_site == null)
    {
      newInstance(request);
    }
    return s_site;
  }

  public Map<String,String> getLogPages()
  {
    return m_log_pages;
  }

  public Module getModule(String name)
  {
    return m_modules.get(name.toLowerCase());
  }

  public Collection<Module> getModules()
  {
    return m_modules.values();
  }

  public DBObjects<?> getObjects(String name)
  {
    return m_objects.get(name.toLowerCase());
  }

  public Pages getPages()
  {
    return m_pages;
  }

  public Filter getPeopleFilter()
  {
    return m_people_filter;
  }

  public Settings getSettings()
  {
    return m_settings;
  }

  public List<Thread> getThreads()
  {
    return m_threads;
  }

  /**
   * Returns the cached definition, or builds one with newViewDef and caches it when the result is
   * non-null. A null name skips the cache lookup.
   */
  public ViewDef getViewDef(String name)
  {
    ViewDef view_def = null;
    if (name != null)
    {
      view_def = m_view_defs.get(name);
    }
    if (view_def == null)
    {
      view_def = newViewDef(name);
      if (view_def != null)
      {
        m_view_defs.put(name, view_def);
      }
    }
    return view_def;
  }

  /**
   * Registers Admin first, then builds by class name each module listed in _modules_ that is not
   * yet registered, so settings, pages and Admin are not created twice. Rows whose class cannot be
   * built, where newObject returns null, are skipped. Ends by collecting the theme directory
   * listing.
   */
  public void init(DBConnection db)
  {
    addModule(new Admin(), db);

    List<String[]> rows = db.readRows("SELECT class,name FROM _modules_");
    for (String[] row : rows)
    {
      Module module = getModule(row[1]);
      if (module == null)
      {
        // row[0] is the class column and row[1] the name column, following the SELECT order.
        module = (Module)DBObject.newObject(row[0], row[1]);
        if (module != null)
        {
          addModule(module, db);
        }
      }
    }
    m_themes = new File(getBaseFilePath().append("themes").toString()).list(
      new FilenameFilter()
      {
        @Override
        public boolean accept(File dir, String filename)
        {
          // Skips entries whose names start with a dot.
          if (filename.charAt(0) != '.')
          {
            return true;
          }
          return false;
        }
      });
    // File.list returns null when the directory does not exist; sorting gives an alphabetical
    // theme menu.
    if (m_themes != null && m_themes.length > 0)
    {
      Arrays.sort(m_themes);
    }
  }

  /**
   * Writes a short-style date and time, the display name and the message to standard output,
   * separated by " - ".
   */
  public void log(String message)
  {
    System.out.print(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Calendar.getInstance().getTime()));
    System.out.print(" - ");
    System.out.print(getDisplayName());
    System.out.print(" - ");
    System.out.println(message);
  }

  public void log(Exception e)
  {
    if (e != null)
    {
      log(e.toString());
      e.printStackTrace(System.out);
    }
  }

  /**
   * Returns the cached display name for a person id, querying the first and last columns of people
   * on a miss. A lookup that finds nothing caches null, so the next call queries again.
   */
  public String lookupName(String id, DBConnection db)
  {
    String name = m_people.get(id);
    if (name == null)
    {
      name = db.lookupString("people", "first,last", "id=" + id);
      m_people.put(id, name);
    }
    return name;
  }

  /**
   * Resets a user's password to a random UUID string, stores its hash from People.hashPassword,
   * and mails the plain value to the person's email. Returns false without changing anything when
   * the user name is null or unknown, or when the person has no email.
   */
  public boolean mailPassword(String user_name, Request request)
  {
    if (user_name == null)
    {
      return false;
    }
    String id = request.db_2.lookupString("SELECT id FROM people WHERE user_name='" + DBConnection.escape(user_name) + "'");
    if (id == null)
    {
      return false;
    }
    String email = request.db_2.lookupString("SELECT email FROM people WHERE id=" + id);
    if (email == null)
    {
      return false;
    }
    String password = UUID.randomUUID().toString();
    request.db_2.update("people", "password='" + People.hashPassword(password) + "'", "id=" + id);
    StringBuilder message = new StringBuilder();
    message.append("Hello,\n\n");
    message.append("Your password for the ").append(getDisplayName()).append(" web site has been reset and is now \"").append(password);
    message.append("\". After you log in, change your password by clicking on the popup menu with your name in the upper right and selecting Settings.");
    new Mail(this).send(email, getDisplayName() + " Website Account", message.toString(), false);
    return true;
  }

  /**
   * Wraps SQLException in an unchecked exception so callers need no checked handling.
   */
  Connection newConnection()
  {
    try
    {
      return m_data_source.getConnection();
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * With themes present, takes the user's theme, else the theme cookie, else the default, writes
   * the choice back as the theme cookie and links /themes/<theme>/<theme>. Example: no user theme
   * and a cookie of dark give /themes/dark/dark. Without a themes directory only the site
   * stylesheet is linked.
   */
  public Head newHead(Request request) throws IOException
  {
    if (m_themes != null)
    {
      String theme = null;
      Person user = request.getUser();
      if (user != null)
      {
        theme = user.getTheme();
      }
      if (theme == null)
      {
        theme = request.getCookieValue("theme");
      }
      if (theme == null)
      {
        theme = m_default_theme;
      }
      request.setCookie("theme", theme, true);
      return new Head(request, request.site.getDisplayName()).javascriptInclude("site").styleSheet("/themes/" + theme + "/" + theme).favIcon();
    }
    return new Head(request, request.site.getDisplayName()).javascriptInclude("site").styleSheet("site");
  }

  /**
   * The class named by the site_class init parameter must have a public constructor taking one
   * String. Setup order matters: the system tables are initialized before any module is added, the
   * three settings defaults are added after addModule has restored stored settings, and pages are
   * registered before init loads the remaining modules.
   */
  public static synchronized void newInstance(HttpServletRequest request)
  {
    if (s_site == null)
    {
      try
      {
        ServletContext servlet_context = request.getSession().getServletContext();
        String base_dir = servlet_context.getRealPath("admin");
        // Drops the last six characters of the real path of admin, for example /srv/app/admin
        // becomes /srv/app.
        base_dir = base_dir.substring(0, base_dir.length() - 6);
        s_site = (Site)Class.forName(servlet_context.getInitParameter("site_class"), true, Thread.currentThread().getContextClassLoader()).getConstructor(String.class).newInstance(base_dir);
        s_site.m_context = request.getContextPath();
        DBConnection db = new DBConnection(s_site);
        db.createConcatAggregate();
        ViewDef._init_(db);
        Module._init_(db);
        Roles._init_(db);
        if (s_site.m_default_role != null)
        {
          Roles.addRole(s_site.m_default_role, db);
        }
        s_site.addModule(s_site.m_settings, db);
        s_site.m_settings.add("backup cmd", "", s_site)
                         .add("backup email", "", s_site)
                         .add("contact email", "", s_site);
        s_site.addModule(s_site.m_pages, db);
        // init runs before db is closed because it reads _modules_ over the same connection.
        s_site.init(db);
        db.close();
        s_site.addObjects(new DBObjects<Role>(new Query("role", "_roles_", null, "role"), Role.class, s_site));
        // The nightly thread, when NightlyThread supplies one, is tracked so destroy can interrupt
        // it.
        Thread thread = NightlyThread.getThread();
        if (thread != null)
        {
          s_site.addThread(thread);
        }
      }
      catch (ClassNotFoundException e)
      {
        // Every checked reflection exception comes from the instance creation step, before s_site
        // is assigned, so it stays null and a later request tries again.
        throw new RuntimeException(e);
      }
      catch (SecurityException e)
      {
        throw new RuntimeException(e);
      }
      catch (NoSuchMethodException e)
      {
        throw new RuntimeException(e);
      }
      catch (IllegalArgumentException e)
      {
        throw new RuntimeException(e);
      }
      catch (InstantiationException e)
      {
        throw new RuntimeException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new RuntimeException(e);
      }
      catch (InvocationTargetException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * ViewState receives the named view definition; any other class must have an accessible
   * no-argument constructor.
   */
  public Object newState(Class<?> state_class, String name, Request request) throws InstantiationException, IllegalAccessException
  {
    if (state_class == ViewState.class)
    {
      return new ViewState(getViewDef(name), request);
    }
    return state_class.newInstance();
  }

  public Person newUser(Request request)
  {
    return new Person(request);
  }

  public View newView(String name, Request request)
  {
    return request.site.getViewDef(name).newView(request);
  }

  /**
   * Lookup order is each module in name order, then each object collection, then the three
   * built-in system views, and last a definition read from the database; the first non-null answer
   * wins. When _load_ returns false the new definition only gets the name as its record name, so
   * an unknown name still yields a definition instead of null.
   */
  protected ViewDef newViewDef(String name)
  {
    for (Module module : m_modules.values())
    {
      ViewDef view_def = module.newViewDef(name, this);
      if (view_def != null)
      {
        return view_def;
      }
    }
    for (DBObjects<?> objects : m_objects.values())
    {
      ViewDef view_def = objects.newViewDef(name, this);
      if (view_def != null)
      {
        return view_def;
      }
    }
    if (name.equals("_columns_"))
    {
      return ColumnBase._new_view_def_(name);
    }
    if (name.equals("_relationship_defs_"))
    {
      return RelationshipDef._new_view_def_(name);
    }
    if (name.equals("_views_"))
    {
      return ViewDef._new_view_def_(name);
    }
    DBConnection db = new DBConnection(this);
    ViewDef view_def = new ViewDef(name);
    if (!view_def._load_(db))
    {
      view_def.setRecordName(name);
    }
    db.close();
    return view_def;
  }

  /**
   * Does nothing when the base directory starts with /Users. Otherwise runs each module's nightly
   * work on one connection in module-name order, then the backup; a RuntimeException from any
   * module skips the remaining modules and the backup and is only printed.
   */
  public void nightly()
  {
    if (m_base_directory.startsWith("/Users"))
    {
      return;
    }
    log("Site.nightly start");
    DBConnection db = new DBConnection(this);
    try
    {
      for (Module module : m_modules.values())
      {
        module.nightly(this, db);
      }
      db.close();
      backup();
    }
    catch (RuntimeException e)
    {
      db.close();
      System.out.println("Site.nightly: " + e);
    }
    log("Site.nightly end");
  }

  /**
   * Drops the three definition tables, recreates them with ViewDef._init_, and reads three table
   * definitions in sequence from site.def, the file writeSiteDef produces. The view definition
   * cache is cleared afterward so later lookups use the reloaded tables.
   */
  public void readSiteDef(Request request) throws IOException
  {
    request.db_2.dropTable("_relationship_defs_");
    request.db_2.dropTable("_columns_");
    request.db_2.dropTable("_views_");
    ViewDef._init_(request.db_2);
    BufferedReader reader = new BufferedReader(new FileReader(m_base_directory + "/site.def"));
    request.db_2.readTableDef(reader);
    request.db_2.readTableDef(reader);
    request.db_2.readTableDef(reader);
    m_view_defs.clear();
  }

  public void removeModule(Module module)
  {
    m_modules.remove(module.getName().toLowerCase());
  }

  public void removeObjects(DBObjects<?> objects)
  {
    m_objects.remove(objects.getName().toLowerCase());
  }

  public void removeViewDef(String name)
  {
    if (name != null && m_view_defs.containsKey(name))
    {
      m_view_defs.remove(name);
    }
  }

  void setAllowRemote(boolean allow_remote)
  {
    m_allow_remote = allow_remote;
  }

  public void setDiffHours(int diff_hours)
  {
    m_diff_hours = diff_hours;
  }

  public void setSettingDefaultValue(String name, String value)
  {
    m_settings.add(name, value, this);
  }

  /**
   * Writes the container login form posting to j_security_check, a hidden forgot-password panel
   * whose reset button sends the typed user name to /resetpw, and, when account creation is
   * allowed, a hidden people add form.
   */
  public void writeLoginForm(Request request) throws IOException
  {
    HTMLWriter writer = request.writer;
    // Reloads the page once whenever the browser's year-month-day-hour string differs from the
    // datehours cookie; the cookie is written first so the reload does not repeat.
    writer.javascript("var d = new Date();var datehours = d.getFullYear()+'-'+d.getMonth()+'-'+d.getDate()+'-'+d.getHours();if (datehours!=Cookie.read('datehours')) {Cookie.write('datehours',datehours);document.location=document.location;}");
    writer.write("<table style=\"margin:0 auto;\"><tr><td>")
      .write("<form method=\"post\" action=\"j_security_check\">")
      .write("<table><tr>")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\">user name</td>")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\"><div class=\"input-group input-group-sm\" style=\"margin-bottom:0\"><span class=\"input-group-addon\">").icon("user").write("</span>")
      .write("<input id=\"user_name\" type=\"text\" name=\"j_username\" class=\"form-control\" autofocus autocomplete=\"off\" autocorrect=\"off\" autocapitalize=\"off\" spellcheck=\"false\"/></div></td>")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\" id=\"label\">password</td>")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\" id=\"pw\"><div class=\"input-group input-group-sm\" style=\"margin-bottom:0\"><span class=\"input-group-addon\">").icon("lock").write("</span>")
      .write("<input type=\"password\" name=\"j_password\" class=\"form-control\"/></div></td>")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\" id=\"login\"><input class=\"btn btn-default btn-sm\" type=\"submit\" value=\"login\" /></td>")
      .write("<td style=\"vertical-align:middle;\"><a id=\"link\"")
      .write(" href=\"#\" onclick=\"$('label').style.display='none';$('pw').style.display='none';$('login').style.display='none';$('link').style.display='none';$('senddiv').style.display='table';return false\" style=\"font-size: smaller\">forgot password?</a></td>")
      .write("</tr></table></form></td><td>")
      .write("<table id=\"senddiv\" style=\"display: none\"><tr>")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\">enter your user name and click reset</td>")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\"><input class=\"btn btn-default btn-sm\" type=\"button\" value=\"reset\" onclick=\"new Request({url:context+'/resetpw',evalResponse:true}).send('user_name='+$('user_name').value);\" />")
      .write("<td style=\"padding-right:10px;vertical-align:middle;\"><input class=\"btn btn-default btn-sm\" type=\"button\" value=\"cancel\"")
      .write(" onclick=\"$('link').style.display='';")
      .write("$('label').style.display='';$('pw').style.display='';$('login').style.display='';$('senddiv').style.display='none';return false\" />")
      .write("</td></tr></table></td></tr></table>");

    // Any non-null setting value turns the account form on, an empty string included.
    if (m_settings.getString("allow create accounts") != null)
    {
      writer.write("<p>");
      writer.setAttribute("id", "createa");
      writer.aOnClick("create a new account", "document.getElementById('creatediv').style.display='block';document.getElementById('createa').style.display='none'");
      writer.write("<div id=\"creatediv\" style=\"display:none\">");
      writer.javascriptFunction("go_back", null, "document.getElementById('creatediv').style.display='none';dialog_alert('','account added')");
      // Turns off the return link for the people view before its add form is rendered.
      ViewState.setShowReturnLink("people", false, request);
      request.site.newView("people", request).writeAddForm();
      writer.write("</div></p>");
    }
  }

  public void writePageOpen(String current_page, Request request) throws IOException
  {
    writePageOpen(current_page, newHead(request), request);
  }

  /**
   * The base version only closes the head; an override can write the page opening after it.
   */
  public void writePageOpen(String current_page, Head head, Request request) throws IOException
  {
    head.close();
  }

  /**
   * Writes _views_, _columns_ and _relationship_defs_, every column and no filter, in that order
   * to site.def under the base directory; an IOException becomes unchecked.
   */
  public void writeSiteDef(Request request)
  {
    try
    {
      FileWriter fw = new FileWriter(m_base_directory + "/site.def");
      request.db_2.writeTable("_views_", "*", null, fw);
      request.db_2.writeTable("_columns_", "*", null, fw);
      request.db_2.writeTable("_relationship_defs_", "*", null, fw);
      fw.close();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * For a logged-in user, opens a dropdown labelled with the name, prefixed by a 20-pixel picture
   * from /people/<id>/<picture> when one is set, and adds an admin link for administrators unless
   * the last path segment is already admin. Nothing is written when no one is logged in.
   */
  public void writeUserDropdown(NavBar nav_bar, Request request) throws IOException
  {
    Person user = request.getUser();
    if (user != null)
    {
      String name = user.getName(request.db_2);
      nav_bar.dropdownOpen(user.getPicture() != null ?
                             "<img src=\"" + request.getContext() + "/people/" + user.getId() + "/" + user.getPicture() + "\" style=\"height:20px;width:20px;\">&nbsp;" + name :
                             name);
      writeUserDropdownItems(nav_bar, request);
      nav_bar.dropdownClose();
      if (user.isAdministrator() && !"admin".equals(request.getPathSegment(-1)))
      {
        nav_bar.a("admin", request.getContext() + "/admin");
      }
    }
  }

  /**
   * Writes the viewable dropdown pages with a divider only if at least one was shown, then
   * settings, then a theme submenu, and always ends with Logout.
   */
  protected void writeUserDropdownItems(NavBar nav_bar, Request request) throws IOException
  {
    if (m_user_dropdown_items.size() > 0)
    {
      boolean at_least_one = false;
      for (Page page : m_user_dropdown_items.values())
      {
        if (page.canView(request))
        {
          page.a(nav_bar, request);
          at_least_one = true;
        }
      }
      if (at_least_one)
      {
        nav_bar.divider();
      }
    }
    writeUserDropdownSettings(nav_bar, request);
    if (m_themes != null && m_themes.length > 0)
    {
      request.writer.write("<li class=\"menu-item dropdown dropdown-submenu\"><a href=\"#\" class=\"dropdown-toggle\" data-toggle=\"dropdown\">Theme</a><ul class=\"dropdown-menu\" style=\"left: 158px;\">");
      // Relies on a logged-in user; writeUserDropdown calls this only when getUser is non-null.
      String current_theme = request.getUser().getTheme();
      for (String theme : m_themes)
      {
        request.writer.write("<li id=\"theme_")
          .write(theme)
          .write("\" class=\"menu-item");
        // The current theme is shown disabled; each other entry posts set_theme to the server and
        // applies the theme in the browser once the post returns.
        if (theme.equals(current_theme))
        {
          request.writer.write(" disabled");
        }
        request.writer.write("\"><a href=\"#\" onclick=\"XHR_post(context+'/db','db_cmd=set_theme&theme=")
          .write(theme)
          .write("',function(){set_theme('")
          .write(theme)
          .write("')})\">")
          .write(theme)
          .write("</a></li>");
      }
      request.writer.write("</ul></li>");
      nav_bar.divider();
    }
    nav_bar.aOnClick("Logout", "document.location=context+'/logout'");
  }

  /**
   * The Settings entry appears only when a module named people is registered.
   */
  protected void writeUserDropdownSettings(NavBar nav_bar, Request request) throws IOException
  {
    if (m_modules.get("people") != null)
    {
      nav_bar.aOnClick("Settings", "new Dialog({cancel:true,ok:{text:'save'},reload_page:true,title:'Settings',url:context+'/People/account',width:'auto'})");
    }
  }

}
