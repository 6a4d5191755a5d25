/*
 * Renders an enum-typed column as a drop-down of the enum's constants and pre-selects the stored
 * constant when editing; it writes nothing when only showing a value.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnInputRenderer;
import db.column.ColumnValueRenderer;

import java.io.IOException;
import java.util.ArrayList;

import web.Select;

//##############################################################################
//# EnumRenderer
//##############################################################################

public class EnumRenderer implements ColumnInputRenderer,ColumnValueRenderer
{
/**
 * Must be an enum class, since its constants are read and cast to Enum.
 */
private Class<?> m_type;

/*==============================================================================
 * constructor
 *============================================================================*/

public EnumRenderer(Class<?> type)
  {
  m_type=type;
  }

/*==============================================================================
 * writeInput
 *============================================================================*/

@Override
public boolean writeInput(View v,Form f,ColumnBase<?> c,View.Mode mode,String value,Request r)
    throws IOException
  {
  ArrayList<String> s=new ArrayList<String>();

  for(Object o:m_type.getEnumConstants())
    s.add(((Enum<?>)o).name());

  String[] l=s.toArray(new String[s.size()]);
  String[] k=new String[s.size()];

  for(int i=0;i<l.length;i++)
    {
    // Each option pairs a qualified key with a readable label: constant DARK_RED of enum p.Color
    // gives key p.Color.DARK_RED and label dark red.
    k[i]=m_type.getName()+"."+l[i];
    l[i]=l[i].toLowerCase().replace('_',' ');
    }

  Select select=new Select(c.getName(),l,k);

  if(mode==View.Mode.EDIT_FORM)
    {
    String stored_value=v.data().getString(c.getName());

    // The stored value is a qualified key. The text after its last dot is converted the same way
    // to get the label to select, and with nothing stored no option is chosen.
    if(stored_value!=null)
      select.setSelectedOption(stored_value.substring(stored_value.lastIndexOf('.')+1).toLowerCase().replace('_',' '),stored_value);
    }

  select.write(r);

  return true;
  }

/*==============================================================================
 * writeValue
 *============================================================================*/

@Override
public void writeValue(View v,ColumnBase<?> c,Request r) throws IOException
  {
  // nothing
  }

}
