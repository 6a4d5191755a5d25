/*
 * Serves an administrative file browser over the site's base folder that can list a folder, create
 * directories, upload files and edit text files. Every path taken from a request is joined to the
 * base path through appendInside, which refuses any result that normalizes to a place outside that
 * folder. write emits the listing together with the client-side script that calls back into admin
 * actions, and handleFile, writeFile and writeFileEditor handle the upload, save and edit
 * requests. Folders travel as the dir parameter relative to the base, and root or no parameter
 * means the base itself.
 */
package db;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;

import web.FilePathStringBuilder;
import web.HTMLWriter;
import web.Table;

//##############################################################################
//# FileManager
//##############################################################################

public class FileManager
{
//==============================================================================
// appendInside
//==============================================================================
/**
* Appends path to folder, which it may lead into a subfolder of but not out of.
*
* @return folder
*/

public static FilePathStringBuilder appendInside(FilePathStringBuilder folder,String path)
  {
  // Path.startsWith compares whole name elements. With base /site, the path a/../../etc normalizes
  // to /etc and is refused, and ../site2 gives /site2, which is refused too even though it shares
  // the prefix text.
  Path base=Paths.get(folder.toString()).normalize();

  // The passed builder is the one extended and returned; write relies on this by using its own
  // builder after the call.
  if(!Paths.get(folder.append(path).toString()).normalize().startsWith(base))
    throw new RuntimeException("the path "+path+" leads out of its folder");

  return folder;
  }

//==============================================================================
// handleFile
//==============================================================================
/**
* Handles a file upload.
*/

public static void handleFile(Request r)
  {
  try
    {
    // The upload is stored under its submitted name in the folder named by dir, and that path is
    // checked to stay inside the base path.
    FileItem fi=r.getFileItem("file");
    String name=fi.getName();

    File file=new File(appendInside(r.getBaseFilePath(),new FilePathStringBuilder(r.getParameter("dir")).append(name).toString()).toString());

    fi.write(file);

    HTMLWriter w=r.writer;

    // The reply is script that calls replace() on the element whose id came back through the
    // form's hidden id field.
    w.write("$('"+HTMLWriter.escapeJavascriptString(r.getParameter("id"))+"').replace()");
    }
  catch(Exception e)
    {
    // Any failure, including a path outside the base, is rethrown unchecked.
    throw new RuntimeException(e);
    }
  }

//==============================================================================
// write
//==============================================================================
/**
* Write the file manager.
*
* @param r a <code>Request</code> object.
*/

public static void write(final Request r) throws IOException
  {
  String dir=r.getParameter("dir");
  // No dir means the first, full view, which is wrapped in a component that loads dir=root, the
  // value the next branch maps back to the base folder.
  boolean full=dir==null;
  String id=null;

  HTMLWriter w=r.writer;

  if(full)
    {
    // Only the full view gets a component id; nested views leave id null.
    id=w.componentOpen("admin?action=get file manager&dir=root","/");

    }
  else if(dir.equals("root"))
    dir=null;

  // The create request carries the current folder as path, omitted for the base folder, and the
  // name typed into the prompt as dir.
  String qs="action=create directory";

  if(dir!=null)
    qs+="&path="+URLEncoder.encode(dir,"UTF-8");

  // When the request completes, the enclosing component is replaced so that the new directory
  // shows up; cancelling the prompt sends nothing.
  w.aOnClickOpen
    ("var d=prompt('enter directory name');"+
     "if(d)new Request.HTML({"+
       "method:'post',"+
       "url:context+'/admin',"+
       "onComplete:function(){c_(this).replace();}.bind(this)"+
     "}).send('"+qs+"&dir='+d);");

  w.setAttribute("style","padding-right:3px;margin-bottom:-2px;");
  w.img("folder.png").write("Create Directory").tagClose();
  w.nbsp();
  // The upload form starts hidden and this link only reveals it; its cancel button hides it again.
  w.aOnClickOpen("$('upload_form').setStyle('display','')");
  w.setAttribute("style","padding-right:3px;margin-bottom:-2px;");
  w.img("upload.png").write("Upload").tagClose();
  w.setAttribute("id","upload_form");
  w.setAttribute("style","display:none;");

  web.Form form=new web.Form("f",r.getContext()+"/admin",w) {
    protected void writeButtons() throws IOException
      {
      m_writer.aButtonOnClick("cancel","$('upload_form').setStyle('display','none')");
      m_writer.write(" | ");
      writeSubmit();
      }
    }.setMultipart(true).setSubmitText("upload");

  form.open();
  w.hiddenInput("action","file manager");
  // dir and id are posted back so the upload lands in the folder being shown and the reply can
  // target this component's id.
  w.hiddenInput("dir",dir);
  w.hiddenInput("id",id);
  form.rowOpen("file");
  w.setAttribute("required","yes");
  w.setAttribute("title","file");
  w.fileInput("file");
  form.rowClose();
  form.close();
  w.hr();

  // A random id keeps this listing's crumbs element distinct from any other element on the page.
  String crumbs_id=UUID.randomUUID().toString();

  w.write("<div id=\"").write(crumbs_id).write("\" style=\"background-color:#eee\"></div>");
  w.javascript("c_($('"+crumbs_id+"')).writeCrumbs($('"+crumbs_id+"'));");

  FilePathStringBuilder fpsb=r.getBaseFilePath();

  if(dir!=null) appendInside(fpsb,dir);

  // dir must name an existing directory under the base path; otherwise listFiles returns null and
  // the sort fails.
  File[] files=new File(fpsb.toString()).listFiles();

  Arrays.sort(files);

  Table t=new Table(r.writer);

  t.tr();
  w.setAttribute("valign","top");
  t.td();

  Table file_table=new Table(r.writer);
  Date date=new Date();
  DateFormat df=DateFormat.getDateTimeInstance();
  NumberFormat nf=NumberFormat.getInstance();

  nf.setMaximumFractionDigits(2);

  for(File file:files)
    {
    String file_name=file.getName();

    // Dot names and the CVS and WEB-INF entries are never listed; names are taken to be non-empty
    // for charAt(0).
    if(
        file_name.charAt(0)=='.' ||
        file_name.equals("CVS") ||
        file_name.equals("WEB-INF"))
      {
      //skip

      }
    else
      {
      file_table.tr().td();

      if(file.isDirectory())
        {
        w.setAttribute("style","color:black;");
        // Opening a folder pushes a nested view onto the component for dir extended by the
        // folder's name.
        w.aOnClickOpen
          ("c_(this).push("+
            "'admin?action=get file manager&dir="+
            URLEncoder.encode(new FilePathStringBuilder(dir).append(file_name).toString(),"UTF-8")+"',"+
            "'"+HTMLWriter.escapeJavascriptString(file_name)+"')");
        w.setAttribute("style","padding-right:3px;margin-bottom:-2px;");
        w.img("folder.png");
        w.write(HTMLWriter.escape(file_name));
        w.tagClose();

        }
      else if(
          file_name.endsWith(".png") ||
          file_name.endsWith(".jpg") ||
          file_name.endsWith(".gif"))
        {
        w.setAttribute("style","color:black;");

        String src=r.getContext();

        // Backslashes become slashes so the image URL uses forward slashes whatever separator dir
        // holds.
        if(dir!=null) src+="/"+dir.replaceAll("\\\\","/");

        // Images preview as an img tag in the cell with id file, next to the listing.
        w.aOnClickOpen("$('file').set('html',"+
          "'<img src=&quot;'+encodeURI('"+HTMLWriter.escapeJavascriptString(src+"/"+file_name)+"')+'&quot; />"+"')");
        w.setAttribute("style","padding-right:3px;margin-bottom:-2px;");
        w.img("page_white.png");
        w.write(HTMLWriter.escape(file_name));
        w.tagClose();

        }
      else if(
          file_name.endsWith(".jsp") ||
          file_name.endsWith(".htm") ||
          file_name.endsWith(".html") ||
          file_name.endsWith(".js") ||
          file_name.endsWith(".css"))
        {
        w.setAttribute("style","color:black;");
        // Text types load the edit file action for this path into the same file cell.
        w.aOnClickOpen
          ("$('file').replace('admin?action=edit file"+
            "&file="+HTMLWriter.escapeJavascriptString(new FilePathStringBuilder(dir).append(file_name).toString())+"')");
        w.setAttribute("style","padding-right:3px;margin-bottom:-2px;");
        w.img("page_white.png");
        w.write(HTMLWriter.escape(file_name));
        w.tagClose();

        }
      else
        {
        // Other files are listed without a link.
        w.setAttribute("style","padding-right:3px;margin-bottom:-2px;");
        w.img("page_white.png");
        w.write(HTMLWriter.escape(file_name));
        }

      date.setTime(file.lastModified());

      long file_length=file.length();

      w.setAttribute("style","padding:0 20px;text-align:right;");
      // Sizes scale by powers of 1024 with at most two decimals: 1536 bytes shows as 1.5 k and
      // 5,000,000 bytes as 4.77 M, and a size under 1024 shows as the plain byte count.
      file_table.td
        (file_length<1024?
          Long.toString(file_length):
          file_length<1048576?
            nf.format(file_length/1024.0)+" k":
            file_length<1073741824?
              nf.format(file_length/1048576.0)+" M":
              nf.format(file_length/1073741824.0)+" G");
      file_table.td(df.format(date));
      }
    }

  file_table.close();
  w.setAttribute("valign","top");
  // The second cell of the outer table is the empty target named file that previews and the editor
  // load into.
  w.setAttribute("id","file");
  t.td();
  t.close();

  // Closes the component opened for the full view.
  if(full)
    w.tagClose();
  }

//==============================================================================
// writeFile
//==============================================================================

public static void writeFile(String file,String data,Request r) throws IOException
  {
  // The file's content is replaced by data, written in the platform's default encoding; a path
  // leaving the base folder is refused before anything is opened.
  FileWriter fw=new FileWriter(appendInside(r.getBaseFilePath(),file).toString());

  fw.write(data);
  fw.close();

  // The confirmation script is only reached if the write succeeded.
  r.writer.write("dialog_alert('','file saved');");
  }

//==============================================================================
// writeFileEditor
//==============================================================================

public static void writeFileEditor(String file,Request r) throws IOException
  {
  HTMLWriter w=r.writer;
  web.Form form=new web.Form("edit file","admin",w);

  form.open();

  // Submitting posts the edited text as data along with the same file path that writeFile takes.
  w.hiddenInput("action","write file");
  w.hiddenInput("file",file);

  w.setAttribute("id","data");
  w.setAttribute("name","data");
  w.setAttribute("style","width:100%;height:100%;");

  w.tagOpen("textarea");
  w.write(new File(appendInside(r.getBaseFilePath(),file).toString()),true);
  w.tagClose();

  // The editor mode follows the suffix: .css gives css, .js gives javascript, and anything else,
  // such as .jsp or .html, gives xml.
  w.javascript("code_mirror('data','"+(file.endsWith("css")?"css":file.endsWith("js")?"javascript":"xml")+"',true);");

  form.close();
  }

}
