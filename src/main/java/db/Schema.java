/*
 * Compares the local database schema with one published by a remote server and can create tables
 * or columns to match it. Each public action first calls parse, which downloads the remote schema
 * as XML. Acting as the SAX ContentHandler, the class fills m_tables_remote with a JDBCTable per
 * table element and a JDBCColumn per column element; only startElement does work, and the other
 * callbacks are empty. addMissingColumns and createTable then apply one remote table to db_2,
 * while diff writes an HTML table of differences with JavaScript links for each fix. writeXML
 * produces the same XML format from a local connection.
 */
package db;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import web.HTMLWriter;
import web.HTTPConnection;
import web.Util;

public class Schema implements ContentHandler {
  private String                m_remote_url;
  private String                m_table;
  /**
   * Keyed by table name. The TreeMap keeps names sorted, so remote-only tables appear
   * alphabetically in diff. Entries are added by each parse and never removed.
   */
  private Map<String, JDBCTable>    m_tables_remote = new TreeMap<String, JDBCTable>();

  /** Add missing columns in the local @table by comparing them to the remote table schema. */
  public void addMissingColumns(String table, String remote_url, Request request) {
    // parse fills m_tables_remote from the remote server before any lookup, so each public action
    // costs one HTTP request.
    m_remote_url = remote_url;
    parse(request);
    JDBCTable table_remote = m_tables_remote.get(table);
    // A table that the remote schema lacks is left untouched.
    if (table_remote == null) {
      return;
    }
    request.db_2.getTable(table).createMissingColumns(table_remote, request.db_2);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
  }

  public void createTable(String table, String remote_url, Request request) {
    m_remote_url = remote_url;
    parse(request);
    JDBCTable jdbc_table = m_tables_remote.get(table);
    if (jdbc_table != null) {
      jdbc_table.create(request.db_2);
    }
  }

  public void diff(String remote_url, Request request) throws IOException {
    m_remote_url = remote_url;
    parse(request);
    HTMLWriter writer = request.writer;
    writer.write("<table border=\"1\"><tr><th>table</th><th>column</th><th>local</th><th>remote</th></tr>");
    // Defines the page's schema_diff function, which reloads this diff. The links below pass it as
    // their callback so the table refreshes after each action.
    writer.javascriptFunction("schema_diff", null, "$('results').replace('admin?action=schema_diff&url=" + js(remote_url) + "');");
    String[] tables_local = request.db_2.getTableNames(true);
    for (String table_name_local : tables_local) {
      JDBCTable table_remote = m_tables_remote.get(table_name_local);
      if (table_remote != null) {  // table exists on both - i.e. it's not obsolete and not remote
        JDBCTable table_local = request.db_2.getTable(table_name_local);
        // Counts the rows written for this table, so writeColumnRowOpen prints the table name only
        // in the first row.
        int num_col_differences = 0;
        // obsolete columns
        for (String column_name_local : table_local.getColumnNamesAll()) {
          if (table_remote.getColumn(column_name_local) == null) {
            num_col_differences = writeColumnRowOpen(table_name_local, column_name_local, num_col_differences, writer);
            writer.write("<td><a href=\"#\" onclick=\"return column_drop('");
            writer.write(js(table_name_local));
            writer.write("','");
            writer.write(js(column_name_local));
            writer.write("',schema_diff)\">drop</a> | <a href=\"#\" onclick=\"return column_rename('");
            writer.write(js(table_name_local));
            writer.write("','");
            writer.write(js(column_name_local));
            writer.write("',schema_diff)\">rename</a></td><td align=\"center\">X</td></tr>");
          }
        }
        // column type differences and remote columns
        int num_missing_columns = 0;
        // Walks the remote table's columns to find missing and differing ones; obsolete local
        // columns were handled in the loop above.
        for (JDBCColumn column_remote : table_remote) {
          JDBCColumn column_local = table_local.getColumn(column_remote.name);
          if (column_local != null) {
            // The checks are exclusive: type first, then size (string columns only, ignoring a
            // remote size of 0 or less), then primary table, so each shared column yields at most
            // one row. For example, local size 50 against remote size 100 on string columns of the
            // same type gives one size row showing 50 and 100.
            if (column_remote.getType() != column_local.getType()) {
              num_col_differences = writeColumnRowOpen(table_name_local, column_remote.name, num_col_differences, writer);
              writer.write("<td>type: ");
              writer.write(html(column_local.type_name));
              writer.write("</td><td>type: ");
              writer.write(html(column_remote.type_name));
              writer.write("</td></tr>");
            }
            else if (column_local.isString() && (column_remote.size != column_local.size) && column_remote.size > 0) {
              num_col_differences = writeColumnRowOpen(table_name_local, column_remote.name, num_col_differences, writer);
              writer.write("<td>size: ");
              writer.write(column_local.size);
              writer.write("</td><td>size: ");
              writer.write(column_remote.size);
              writer.write("</td></tr>");
            }
            else if (!Util.areEqual(column_remote.getPrimaryTable(), column_local.getPrimaryTable())) {
              num_col_differences = writeColumnRowOpen(table_name_local, column_remote.name, num_col_differences, writer);
              writer.write("<td>primary table: ");
              writer.write(column_local.getPrimaryTable() == null ? "&nbsp;" : html(column_local.getPrimaryTable()));
              writer.write("</td><td>primary table: ");
              writer.write(column_remote.getPrimaryTable() == null ? "&nbsp;" : html(column_remote.getPrimaryTable()));
              writer.write("</td></tr>");
            }
          } else {
            // For a column that exists only remotely, this offers a create link carrying its name,
            // type name and size, and counts it.
            num_col_differences = writeColumnRowOpen(table_name_local, column_remote.name, num_col_differences, writer);
            writer.write("<td><a href=\"#\" onclick=\"XHR_post('admin','action=column_add&table=");
            writer.write(js(table_name_local));
            writer.write("&column=");
            writer.write(js(column_remote.name));
            writer.write("&type=");
            writer.write(js(column_remote.type_name));
            writer.write("&size=");
            writer.write(column_remote.size);
            writer.write("',schema_diff);return false\">create</a></td>" +
                         "<td>&nbsp;</td></tr>");
            num_missing_columns += 1;
          }
        }
        // A bulk create link appears only when two or more columns are missing; it points the
        // server back at m_remote_url.
        if (num_missing_columns > 1) {
          writer.write("<tr><td>&nbsp;</td><td colspan=\"3\">" +
                       "<a href=\"#\" onclick=\"XHR_post('admin','action=schema_columns_create&table=");
          writer.write(js(table_name_local));
          writer.write("&url=");
          writer.write(js(m_remote_url));
          writer.write("',schema_diff);return false\">create all missing columns</a></td></tr>");
        }
      } else {  // table on local but not remote
        // For a local table absent remotely, the drop and rename links also refresh the nav list
        // before reloading the diff.
        writer.write("<tr><td>");
        writer.write(html(table_name_local));
        writer.write("</td><td>&nbsp;</td><td><a href=\"#\" onclick=\"return table_drop('");
        writer.write(js(table_name_local));
        writer.write("',function(){get_nav_list('remote');schema_diff();})\">drop</a> | <a href=\"#\" onclick=\"return table_rename('");
        writer.write(js(table_name_local));
        writer.write("',function(){get_nav_list('remote');schema_diff();})\">rename</a></td><td align=\"center\">X</td></tr>");
      }
    }
    // tables on remote but not on local
    for (String table : m_tables_remote.keySet()) {
      // Lists remote tables with no local counterpart. Their drop link posts to the remote
      // server's own /remote endpoint.
      if (Util.indexOf(tables_local, table) == -1) {
        writer.write("<tr><td>");
        writer.write(html(table));
        writer.write("</td><td>&nbsp;</td><td><a href=\"#\" onclick=\"XHR_post('admin','action=schema_table_create&table=");
        writer.write(js(table));
        writer.write("&url=");
        writer.write(js(remote_url));
        writer.write("',function(){get_nav_list('remote');schema_diff()});return false\">create</a></td>" +
                     "<td><a href=\"#\" onclick=\"XHR_post('");
        writer.write(js(m_remote_url));
        writer.write("/remote','action=table_drop&table=");
        writer.write(js(table));
        writer.write("&remote=");
        writer.write(js(remote_url));
        writer.write("',function(){schema_diff()});return false\">drop</a></td></tr>");
      }
    }
    writer.write("</table>");
  }

  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  /**
   * Escapes the five HTML special characters and returns null for null; for example, a<b becomes
   * a&lt;b.
   */
  private static String html(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  private static String js(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c < 128 && Character.isLetterOrDigit(c)) || "_.-:/".indexOf(c) != -1) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Fetches the remote get_schema XML and feeds it to this handler's SAX callbacks. SAX and I/O
   * errors are rethrown unchecked.
   */
  private void parse(Request request) {
    try {
      new HTTPConnection(m_remote_url + "/remote?action=get_schema").parseXML(this);
    } catch (SAXException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) throws SAXException {
    // A table element starts a new entry and becomes current, replacing any earlier entry of the
    // same name. Each later column element is added to the current table, so columns must follow
    // their table. A missing or non-numeric type or size makes parseInt throw.
    if (localName.equals("table")) {
      m_table = attributes.getValue("name");
      m_tables_remote.put(m_table, new JDBCTable(m_table));
    }
    else if (localName.equals("column")) {
      JDBCColumn column = new JDBCColumn(attributes.getValue("name"),
                                          Integer.parseInt(attributes.getValue("type")),
                                          Integer.parseInt(attributes.getValue("size")));
      if (attributes.getValue("primarytable") != null) {
        column.setPrimaryTable(attributes.getValue("primarytable"));
      }
      m_tables_remote.get(m_table).add(column);
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  /**
   * Writes the first two cells of a difference row and leaves the row open for the caller's local
   * and remote cells, then returns the incremented count.
   */
  private int writeColumnRowOpen(String table, String column, int num_col_differences, HTMLWriter writer) throws IOException {
    writer.write("<tr><td>");
    writer.write(num_col_differences == 0 ? html(table) : "&nbsp;");
    writer.write("</td><td>");
    writer.write(html(column));
    writer.write("</td>");
    return num_col_differences + 1;
  }

  /**
   * Emits the format that startElement reads: a database element holding one table element per
   * sorted local table, and one empty column element per column with name, type, size and optional
   * primarytable attributes. Attributes are set before each tagOpen so they land on that tag.
   */
  public static void writeXML(DBConnection db, HTMLWriter writer) throws IOException {
    String[] tables_db = db.getTableNames(true);
    Arrays.sort(tables_db);
    writer.tagOpen("database");
    for (String table_db : tables_db) {
      writer.setAttribute("name", table_db);
      writer.tagOpen("table");
      writer.write('\n');
      JDBCTable jdbc_table = db.getTable(table_db);
      for (String column_db : jdbc_table.getColumnNamesAll()) {
        JDBCColumn column = jdbc_table.getColumn(column_db);
        writer.setAttribute("name", column_db);
        writer.setAttribute("type", column.getType());
        writer.setAttribute("size", column.size);
        if (column.getPrimaryTable() != null) {
          writer.setAttribute("primarytable", column.getPrimaryTable());
        }
        writer.tagOpen("column");
        writer.tagClose();
        writer.write('\n');
      }
      writer.tagClose();
      writer.write('\n');
    }
    writer.tagClose();
  }
}
