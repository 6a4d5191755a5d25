/*
 * Base for a named action run against one record of a view, with perform supplied by subclasses.
 * write outputs either a POST form or a link that posts the same fields by XHR: the task, the
 * view-def name and the key. reload_component chooses what happens after the request. Either the
 * enclosing component is redrawn at the current scroll position, or a "done" alert appears.
 */
package db;

import java.io.IOException;

import web.HTMLWriter;

public abstract class Task 
{
    private String m_name;
    private boolean m_reload_component,m_uses_form;

    public Task(String name,boolean uses_form,boolean reload_component)
    {
	m_name=name;
	m_reload_component=reload_component;
	m_uses_form=uses_form;
    }

    public String getName()
    {
	return m_name;
    }

    public abstract void perform(Request request);

    public void write(String view_def_name,String id,Request request) throws IOException
    {
	if (m_uses_form)
	    writeForm(view_def_name,id,request);
	else 
	    writeLink(view_def_name,id,request);
    }

    private void writeFields(HTMLWriter writer) throws IOException
    {
	writer.setAttribute("style","width:80px;margin-left:10px");
	if (m_reload_component)
	    writer.aButtonOnClick(m_name,"send_form(this,function(t){c_(this).replace(null,{top:document.getScroll().y})})");
	else
	    writer.aButtonOnClick(m_name,"send_form(this)");    
    }

    private void writeForm(String view_def_name,String id,Request request) throws IOException
    {
	HTMLWriter writer=request.writer;
	writer.formOpen("POST",request.getContext()+"/db");
	// These hidden field names match the query string built in writeLink, so both paths send the
	// same parameters.
	writer.hiddenInput("db_task",m_name);
	writer.hiddenInput("db_view_def",view_def_name);
	writer.hiddenInput("db_key_value",id);
	writeFields(writer);
	writer.tagClose();    
    }
    
    protected void writeLink(String view_def_name,String id,Request request) throws IOException
    {
	StringBuilder on_click=new StringBuilder();
	if (m_reload_component)
	    on_click.append("$(this).getParent().appendText('running...');this.setStyle('display','none');");
	on_click.append("XHR_post('");
	on_click.append(request.getContext());
	on_click.append("/db','db_task=");
	on_click.append(m_name);
	on_click.append("&db_view_def=");
	on_click.append(view_def_name);
	on_click.append("&db_key_value=");
	on_click.append(id);
	on_click.append("',function(t){");
	if (m_reload_component)
	    on_click.append("c_(this).replace(null,{top:document.getScroll().y})");
	else
	    on_click.append("dialog_alert('','done')");
	on_click.append("}.bind(this))");
	request.writer.aOnClick(m_name,on_click.toString());
    }

}
