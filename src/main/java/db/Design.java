/*
 * Renders a page inside a stored design. The design's CSS and JavaScript filenames go into the
 * page head, and its ordered items are streamed to the request's writer. Items come from
 * designs_items for this design's id, sorted by _order_. An html item writes its data raw, and a
 * page item marks where the page's own content is written. write does the whole sequence and then
 * closes the request, while writeBeforePage and writeAfterPage write only the html and text items
 * on either side of the first page item.
 */
package db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import web.HTMLWriter;
import web.Head;

public class Design extends DBObject
{
/**
 * Key of this design's rows; every query here filters designs_css_files, designs_js_files or
 * designs_items on it.
 */
@DBField private int m_id;

public Head getHead(Request r) throws IOException
  {
  Head h=new Head(r,r.site.getDisplayName());
  
  // All stylesheets are added to the head before any script include is added.
  List<String> css_files=r.db_2.readValues("SELECT filename FROM designs_css_files WHERE designs_id="+m_id);
  
  for(String css:css_files)
    h.styleSheet(css);
  
  List<String> jses=r.db_2.readValues("SELECT filename FROM designs_js_files WHERE designs_id="+m_id);
  
  for(String js:jses)
      h.javascriptInclude(js);

  return h;
  }

//------------------------------------------------------------------------------
// write(p,r)
//------------------------------------------------------------------------------
/**
* Write the design and its page.
* <p>
* @param p a <code>Page</code> object.
* @param r a <code>Request</code> object.
*/

public void write(Page p, Request r) throws IOException
  {
  Head h=getHead(r);
  
  // The head is finished before any design item is written.
  h.close();
  
  HTMLWriter h_w=r.writer;
  
  ResultSet r_s=
    r.db_2.select("SELECT * FROM designs_items WHERE designs_id="+m_id+" ORDER BY _order_");

  try
    {
    while(r_s.next())
      {
      String type=r_s.getString("type");

      if("html".equals(type))
        h_w.write(r_s.getString("data"));
      else if("page".equals(type))
        p.write(r);
      }
    }
  catch(SQLException e)
    {
    }
  finally
    {
    // Closing the statement releases the result set, and a failure while closing is rethrown
    // unchecked.
    try { r_s.getStatement().close(); }
    catch(SQLException e) { throw new RuntimeException(e); }
    }

  r.close();
  }

//------------------------------------------------------------------------------
// writeAfterPage(r)
//------------------------------------------------------------------------------
/**
* Write only the html and text design items that come after the page.
* <p>
* @param r a <code>Request</code> object.
*/

public void writeAfterPage(Request r) throws IOException
  {
  ResultSet r_s=
    r.db_2.select("SELECT * FROM designs_items WHERE designs_id="+m_id+" ORDER BY _order_");

  try
    {
    boolean after_page=false;

    while(r_s.next())
      {
      String type=r_s.getString("type");

      // Every html or text item after the first page item is written, while the page item itself
      // and any later page items write nothing.
      if("page".equals(type))
        after_page=true;
      else if(after_page && ("html".equals(type) || "text".equals(type)))
        r.writer.write(r_s.getString("data"));
      }
    }
  catch(SQLException e)
    {
    System.out.println(e);
    }
  finally
    {
    try { r_s.getStatement().close(); }
    catch(SQLException e) { throw new RuntimeException(e); }
    }
  }

//------------------------------------------------------------------------------
// writeBeforePage(r)
//------------------------------------------------------------------------------
/**
* Write only the html and text design items that come before the page.
* <p>
* @param r a <code>Request</code> object.
*/

public void writeBeforePage(Request r) throws IOException
  {
  ResultSet r_s=
    r.db_2.select("SELECT * FROM designs_items WHERE designs_id="+m_id+" ORDER BY _order_");

  try
    {
    while(r_s.next())
      {
      String type=r_s.getString("type");

      // Stops at the first page item, so only the items before it are written; with no page item,
      // every html and text item is written.
      if("page".equals(type))
        break;
      else if("html".equals(type) || "text".equals(type))
        r.writer.write(r_s.getString("data"));
      }
    }
  catch(SQLException e)
    {
    System.out.println(e);
    }
  finally
    {
    try { r_s.getStatement().close(); }
    catch(SQLException e) { throw new RuntimeException(e); }
    }
  }

}
