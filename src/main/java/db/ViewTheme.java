/*
 * Holds the look of the add, delete and edit buttons and writes each one through an HTMLWriter.
 * When an image URL has been set, the button is an img carrying the onclick handler and a pointer
 * cursor. Otherwise it is a text button from aButtonOnClick with the configured label. Image
 * setters return the theme so calls can chain.
 */
package db;

import java.io.IOException;

import web.HTMLWriter;

public class ViewTheme
{

    /**
     * Null until setAddImg is called; while null, writeButtonAdd falls back to m_add_text, as the
     * delete and edit pairs do.
     */
    private String m_add_img;
    private String m_add_text = "add";

    private String m_delete_img;
    private String m_delete_text = "delete";

    private String m_edit_img;
    private String m_edit_text = "edit";

    public ViewTheme()
    {
    }

    public ViewTheme setAddImg(String url)
    {
        m_add_img = url;
        return this;
    }

    /**
     * Unlike the image setters this returns void, so it cannot end a chain of calls.
     */
    public void setAddText(String text)
    {
        m_add_text = text;
    }

    public ViewTheme setDeleteImg(String url)
    {
        m_delete_img = url;
        return this;
    }

    public void setDeleteText(String text)
    {
        m_delete_text = text;
    }

    public ViewTheme setEditImg(String url)
    {
        m_edit_img = url;
        return this;
    }

    public void setEditText(String text)
    {
        m_edit_text = text;
    }

    public void writeButtonAdd(String on_click, HTMLWriter writer)
        throws IOException
    {
        if (m_add_img != null)
        {
            // The handler goes on the image itself, with a pointer cursor so the image reads as
            // clickable.
            writer.setAttribute("onclick", on_click);
            writer.addStyle("cursor:pointer");
            writer.img(m_add_img);
        }
        else
        {
            writer.aButtonOnClick(m_add_text, on_click);
        }
    }

    public void writeButtonDelete(String on_click, HTMLWriter writer)
        throws IOException
    {
        if (m_delete_img != null)
        {
            writer.setAttribute("onclick", on_click);
            writer.addStyle("cursor:pointer");
            writer.img(m_delete_img);
        }
        else
        {
            writer.aButtonOnClick(m_delete_text, on_click);
        }
    }

    public void writeButtonEdit(String on_click, HTMLWriter writer)
        throws IOException
    {
        if (m_edit_img != null)
        {
            writer.setAttribute("onclick", on_click);
            writer.addStyle("cursor:pointer");
            writer.img(m_edit_img);
        }
        else
        {
            writer.aButtonOnClick(m_edit_text, on_click);
        }
    }

}
