/*
 * Sends a notification email after a record is inserted, listing the configured columns with their
 * submitted values. The recipient, record name and column list are fixed at construction.
 * beforeInsert always lets the insert go ahead, and insert always returns false.
 */
package db;

import email.Mail;

//==============================================================================
// EmailInsertHook
//==============================================================================

public class EmailInsertHook implements InsertHook
{
/**
 * Columns listed in the body, in this order; null lists none.
 */
private String[] m_columns;
private String m_record_name;
private String m_to;

//------------------------------------------------------------------------------
// EmailInsertHook
//------------------------------------------------------------------------------

public EmailInsertHook(String to,String record_name,String[] columns)
  {
  m_to=to;
  m_record_name=record_name;
  m_columns=columns;
  }

//------------------------------------------------------------------------------
// afterInsert
//------------------------------------------------------------------------------

public void afterInsert(NameValuePairs name_value_pairs,int row_id,Request r)
  {
  StringBuilder sb=new StringBuilder("A new ");

  sb.append(m_record_name);
  sb.append(" has been added.\n\n");

  if(m_columns!=null)
    for(String c:m_columns)
      {
      sb.append(c);
      sb.append(": ");

      // For a person column the body shows the name the site looks up for the submitted value,
      // rather than the value itself.
      if(c.equals("person"))
        sb.append(r.site.lookupName(name_value_pairs.getString(c),r.db_2));
      else
        sb.append(name_value_pairs.getString(c));

      sb.append("\n");
      }

  // The subject repeats the first line: record name event gives A new event has been added.
  new Mail(r.site).send(m_to,m_to,"A new "+m_record_name+" has been added",sb.toString(),false);
  }

//------------------------------------------------------------------------------
// beforeInsert
//------------------------------------------------------------------------------

public boolean beforeInsert(NameValuePairs data,Request r) { return true; }

//------------------------------------------------------------------------------
// insert
//------------------------------------------------------------------------------

public boolean insert(Request r) { return false; }

}
