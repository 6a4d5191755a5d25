/*
 * Serves pages stored in the database. A request's servlet path is looked up as a Page, and the
 * page is rendered either inside its Design or on its own. Pages and designs are loaded lazily and
 * kept in two shared maps for later requests. init makes sure the design and page tables and their
 * item and file tables have the listed columns. newViewDef builds the admin views, whose update
 * and delete hooks evict cached entries so the next request reloads the changed rows.
 */
package db;

import db.column.Column;
import db.column.LookupColumn;
import db.column.TextAreaColumn;

import java.io.IOException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import web.HTMLWriter;
import web.Table;

public class Pages extends Module
{
  /**
   * Designs keyed by row id. Filled by getDesign; an entry is removed when that design row is
   * updated through the "designs" view.
   */
  Map<Integer,Design> m_designs;
  /**
   * Pages keyed by the request path they were found under, which can match either the url column
   * or "/" plus the name column. The whole map is cleared on any page update or delete.
   */
  Map<String,Page> m_pages;

  public Pages()
  {
    // Both maps are shared by every request this module handles, so each get, put, remove and
    // clear goes through Collections.synchronizedMap's lock.
    m_designs = Collections.synchronizedMap(new HashMap<Integer,Design>());
    m_pages = Collections.synchronizedMap(new HashMap<String,Page>());
  }

  public void add(Page page)
  {
    // Keyed by getURL so handleRequest finds the page by servlet path without querying the
    // database.
    m_pages.put(page.getURL(),page);
  }

  /**
   * Resolves the name to an id through the site's shared Pages instance so its cache is used.
   * lookupInt falls back to -1 when no design has that name. The name is escaped before it is
   * placed inside the quoted SQL literal.
   */
  public static Design getDesign(String name,Request request)
  {
    Pages pages = request.site.getPages();
    return pages.getDesign(
      request.db_2.lookupInt("designs",
        "id","name='" + DBConnection.escape(name) + "'", -1),
        request.db_2);
  }

  /**
   * On a miss, fills a new Design from the designs row with this id and caches it. load's boolean
   * result is ignored, so the object is cached even if no row matched, and this method never
   * returns null.
   */
  protected Design getDesign(Integer id,DBConnection db)
  {
    Design design = m_designs.get(id);
    if (design == null)
    {
      design = new Design();
      DBObject.load(design,"designs","id=" + id,db);
      m_designs.put(id,design);
    }
    return design;
  }

  /**
   * On a miss, the url column is tried first, then the name column with the first character of the
   * path removed. For example, "/about" tries url='/about' and then name='about'. Only successful
   * loads are cached, so a path that matches nothing is queried again on every request. An empty
   * url makes substring(1) throw StringIndexOutOfBoundsException.
   */
  public Page getPage(String url,DBConnection db)
  {
    Page page = m_pages.get(url);
    if (page == null)
    {
      page = new Page();
      // The same Page object is reused for the name lookup when the url lookup fails.
      if( DBObject.load(page,"pages","url='" + DBConnection.escape(url) + "'",db) )
      {
        m_pages.put(url,page);
      }
      else if(DBObject.load(page,"pages","name='" +
        DBConnection.escape(url.substring(1)) + "'",db) )
      {
        m_pages.put(url,page);
      }
      else
      {
        page = null;
      }
    }
    return page;
  }

  /**
   * Holds only the pages added or requested so far, not every row of the pages table.
   */
  public Collection<Page> getPages() { return m_pages.values(); }

  /**
   * Loads and caches the page as a side effect when it exists.
   */
  public boolean hasPage(String url,DBConnection db)
    { return getPage(url,db) != null; }

  /**
   * Handlers in the superclass get the first chance at the request. A page the user may not view
   * returns false, the same as a missing page.
   */
  public boolean handleRequest(Request request)
    throws IOException
  {
    if (super.handleRequest(request))
    {
      return true;
    }
    else
    {
      Page page = getPage(request.request.getServletPath(),request.db_2);
      if (page != null )
      {
        if ( page.canView(request) )
        {
          // A design id of 0 means the page has no design and writes itself.
          int designs_id = page.getDesignID();
          if (designs_id != 0)
          {
            Design design = getDesign(new Integer(designs_id),request.db_2);
            if (design != null)
            {
              design.write(page,request);
            }
            else
            {
              page.write(request);
            }
          }
          else
          {
            page.write(request);
          }
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Each getTable call passes true, and the result chain adds missing columns and drops any column
   * absent from the definition. Columns added to these tables by other means are therefore removed
   * whenever init runs.
   */
  public void init(Site site,DBConnection db)
  {
    JDBCTable table_def =
      new JDBCTable()
        .add(new JDBCColumn("name",Types.VARCHAR,30));
    db.getTable("designs",true)
      .createMissingColumns(table_def,db)
      .dropExtraColumns(table_def,db);

    table_def =
      new JDBCTable()
        .add(new JDBCColumn("designs"))
        .add(new JDBCColumn("description",Types.VARCHAR,30))
        .add(new JDBCColumn("type",Types.VARCHAR))
        .add(new JDBCColumn("data",Types.VARCHAR))
        .add(new JDBCColumn("_order_",Types.INTEGER));
    db.getTable("designs_items",true)
      .createMissingColumns(table_def,db)
      .dropExtraColumns(table_def,db);

    table_def =
      new JDBCTable()
        .add(new JDBCColumn("designs"))
        .add(new JDBCColumn("filename",Types.VARCHAR,30));
    db.getTable("designs_css_files",true)
      .createMissingColumns(table_def,db)
      .dropExtraColumns(table_def,db);

    table_def =
      new JDBCTable()
        .add(new JDBCColumn("designs"))
        .add(new JDBCColumn("filename",Types.VARCHAR,30));
    db.getTable("designs_js_files",true)
      .createMissingColumns(table_def,db)
      .dropExtraColumns(table_def,db);

    // The pages table's own columns come from Page's class through DBObject.init, not from a
    // JDBCTable built here.
    DBObject.init("pages",Page.class,db);
    table_def =
      new JDBCTable()
        .add(new JDBCColumn("pages"))
        .add(new JDBCColumn("description",Types.VARCHAR,30))
        .add(new JDBCColumn("type",Types.VARCHAR))
        .add(new JDBCColumn("data",Types.VARCHAR))
        .add(new JDBCColumn("_order_",Types.INTEGER));
    db.getTable("pages_items",true)
      .createMissingColumns(table_def,db)
      .dropExtraColumns(table_def,db);
  }

  /**
   * Builds the views for six table names and leaves every other name to the superclass.
   */
  public ViewDef newViewDef(String name,Site site)
  {
    if (name.equals("designs"))
    {
      return new ViewDef(name)
      {
        public boolean beforeUpdate(
                String key_value,
                NameValuePairs name_value_pairs,
                Request request)
        {
          // Evicts only this design, so the next getDesign call reloads it. key_value must parse
          // as an integer, otherwise NumberFormatException is thrown before the update runs.
          m_designs.remove(Integer.valueOf(key_value));
          return super.beforeUpdate(key_value,name_value_pairs,request);
        }
      }
        .setDefaultOrderBy("name")
        .setRecordName("Design")
        .addRelationshipDef(new OneToMany("designs_items"))
        .addRelationshipDef(new OneToMany("designs_css_files"))
        .addRelationshipDef(new OneToMany("designs_js_files"));
    }

    else if (name.equals("designs_css_files"))
    {
      return new ViewDef(name).setRecordName("Style Sheets");
    }

    else if (name.equals("designs_items"))
    {
      // The type select calls type_change, which the form hook defines after the form. Each type
      // choice shows or hides the data and description rows.
      return new ViewDef(name)
        .addFormHook(new FormHook()
        {
          public void after(
            View view,View.Mode view_mode,boolean printer_friendly,
            Request request)
          throws IOException
          {
            writeJavascript(request.writer);
          }
        })
        .setRecordName("Design Item")
        .setReorderable(new Reorderable())
        .setColumnNamesTable(new String[]{"type","description"})
        .setColumn(new TextAreaColumn("data")
          .setIsInitiallyHidden(true))
        .setColumn(new Column("type")
          .setInputRenderer(new SelectRenderer(
            new String[]{"html","page"})
            .setOnChange("type_change(this)")));
    }

    else if (name.equals("designs_js_files"))
    {
      return new ViewDef(name).setRecordName("Javascript Files");
    }

    else if( name.equals("pages") )
    {
      // The same column list is used for both the form and the table.
      String column_names[] = new String[]{
        "name","designs_id","url","on_main_menu","role"};

      return new ViewDef(name)
      {
        public boolean beforeUpdate(
          String key_value,
          NameValuePairs name_value_pairs,
          Request request)
        {
          // The whole map is cleared because entries are keyed by path, and an edit can change the
          // url or name a page was cached under.
          m_pages.clear();
          return super.beforeUpdate(
            key_value,name_value_pairs,request);
        }
        public boolean beforeDelete(StringBuilder where,Request request)
        {
          m_pages.clear();
          return super.beforeDelete(where,request);
        }
      }
        .setAlternateRows(true)
        .setDefaultOrderBy("name")
        .setRecordName("Page")
        .setColumnNamesForm(column_names)
        .setColumnNamesTable(column_names)
        .setColumn(
          new LookupColumn(
            "designs_id","designs","name")
            .setDisplayName("design")
        )
        .setColumn(
          new Column("role")
          .setInputRenderer(
            new SelectRenderer(
              ((DBObjects<Role>)site.getObjects("_roles_")).getObjects())
              .setAllowNoSelection(true))
        )
        .addRelationshipDef(new OneToMany("pages_items"));
    }

    else if (name.equals("pages_items"))
    {
      return new ViewDef(name)
        .addFormHook(new FormHook()
        {
          public void after(
            View view,View.Mode view_mode,boolean printer_friendly,
            Request request)
          throws IOException
          {
            writeJavascript(request.writer);
          }
        })
        .setRecordName("Page Items")
        .setReorderable(new Reorderable())
        .setColumnNamesTable(new String[]{"type","description"})
        .setColumn(new TextAreaColumn("data")
          .setIsInitiallyHidden(true))
        .setColumn(new Column("type")
          .setInputRenderer(
            new SelectRenderer(
              new String[]{"html","images","view"})
            .setOnChange("type_change(this)")));
    }

    else
    {
      return super.newViewDef(name,site);
    }
  }

  /**
   * Lays out three top-aligned cells in one row: the superclass's admin pane, the designs view and
   * the pages view. Each setAttribute call applies to the td that follows it.
   */
  public void writeAdminPane(Request request)
    throws IOException
  {
    HTMLWriter writer = request.writer;
    Table table = new Table(writer);
    table.tr();

      writer.setAttribute("valign","top");
      table.td();
        super.writeAdminPane(request);

      writer.setAttribute("valign","top");
      table.td();
        writer.h3("Designs");
        request.site.newView("designs",request)
          .writeComponent();

      writer.setAttribute("valign","top");
      table.td();
        writer.h3("Pages");
        request.site.newView("pages",request)
          .writeComponent();

    table.close();
  }

  /**
   * Defines type_change, which works from the selected option's text. "html" shows the data and
   * description rows and calls code_mirror('data'). "page" hides both rows, "view" shows both, and
   * "images" changes nothing. The script then calls type_change on the current type select so the
   * form first opens in the state matching the stored type. It relies on $ and code_mirror being
   * defined elsewhere on the page.
   */
  static void writeJavascript(HTMLWriter writer)
    throws IOException
  {
    writer.scriptOpen();
    writer.write(
      "function type_change(e)"
      + "{var type=e.options[e.selectedIndex].text;"
      + "if(type=='html')"
        + "{$('data_row').style.display='';"
        + "$('description_row').style.display='';"
        + "code_mirror('data')}"
      + "else if(type=='images'){}"
      + "else if(type=='page')"
        + "{$('data_row').style.display='none';"
        + "$('description_row').style.display='none';}"
      + "else if(type=='view')"
        + "{$('data_row').style.display='';"
        + "$('description_row').style.display='';}"
      + "}"

    );
    writer.write("type_change($('type'));");
    writer.scriptClose();
  }
}
