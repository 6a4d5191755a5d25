/*
 * Renders a quick search box for a view and a line summarising the active search. write emits a
 * text input plus an inline script. Clicking Search or pressing Enter posts db_cmd=quicksearch
 * with the view definition name and the typed value, then replaces the component around the input.
 * writeRowWindowControlsSpan reads the same search text from the view state and lists the searched
 * columns, with a link that clears the search. init must run before write, because the script
 * needs m_view_def's name.
 */
package db;

import java.io.IOException;
import java.util.UUID;

import web.HTMLWriter;

public class Quicksearch extends Feature
  {
  private String[] m_columns;
  private String m_placeholder;
  private ViewDef m_view_def;

  public Quicksearch (String[] columns, String placeholder)
    {
    m_columns = columns;
    m_placeholder = placeholder;
    }

  public String[] getColumns ()
    {
    return m_columns;
    }

  public void init (ViewDef view_def)
    {
    m_view_def = view_def;
    }

  public String write (View view, Request request) throws IOException
    {
    HTMLWriter writer = request.writer;
    
    // Each render gets a fresh id, so the script's $(id) lookups find only this input even when
    // the page has several boxes.
    String id = UUID.randomUUID ().toString ();

    writer
      .write ("<div>");

    writer.write ("<div style=\"display:inline-block;vertical-align:middle;\"><div class=\"input-group\" style=\"margin-bottom:0;\"><span class=\"input-group-addon\">")
    .icon ("search")
    .write ("</span><input id=\"").write (id).write ("\" type=\"text\" class=\"form-control\"");
    if (m_placeholder != null)
      {
      writer.write (" placeholder=\"").write (m_placeholder).write ('"');
      }
    String quicksearch = view.getState ().quicksearch;
    if (quicksearch != null)
      {
      // The stored text is escaped so that quotes or angle brackets in it cannot end the value
      // attribute.
      writer.write (" value=\"").write (escape (quicksearch)).write ('"');
      }
    writer.write (" autocomplete=\"off\"></div></div> <a class=\"btn btn-default btn-xs\" style=\"vertical-align:middle;\" onclick=\"quicksearch()\">Search</a></div>");
    
    writer.scriptOpen ();
    // encodeURIComponent keeps an & or = in the typed text from splitting the posted form fields.
    writer.write ("function quicksearch(){new Request({url:context+'/db',onComplete:function(){c_($('")
      .write (id)
      .write ("')).replace();}}).post('db_cmd=quicksearch&db_view_def=")
      .write (m_view_def.getName ())
      .write ("&value='+encodeURIComponent($('")
      .write (id)
      .write ("').value));}");
    writer.write ("$('").write (id).write ("').addEvent('keydown',function(event){if(event.key=='enter'){quicksearch()}});");
    writer.scriptClose ();
    return null;
    }  

  public void writeRowWindowControlsSpan (View view, Request request) throws IOException
    {
    String quicksearch = view.getState ().quicksearch;
    if (quicksearch != null && quicksearch.length () > 0)
      {
      HTMLWriter writer = request.writer;
      writer.write (" where ");
      // For example, columns {"first","last"} with search "bob" print: where first or last
      // contains "bob" (view all).
      for (int i=0; i<m_columns.length; i++)
        {
        if (i > 0)
          {
          writer.write (" or ");
          }
        writer.write (m_columns[i]);
        }
      writer.write (" contains \"").write (escape (quicksearch)).write ("\" (");
      // Posts an empty value, which clears the search for this view definition.
      writer.aOnClick
        ("view all","XHR_post(context+'/db','db_cmd=quicksearch&value=&db_view_def=" + view.getViewDef ().getName () + "',function(t){c_(this).replace()}.bind(this))");
      writer.write (")");
      }
    }  

  // Escapes user text for use in HTML content and attribute values
  private static String escape (String s)
    {
    // The & is replaced first, so the entities added by the later replacements are not escaped
    // again.
    return s.replace ("&","&amp;").replace ("<","&lt;").replace (">","&gt;").replace ("\"","&quot;");
    }
  }
