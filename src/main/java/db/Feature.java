package db;

import java.io.IOException;

//------------------------------------------------------------------------------
// Feature
//------------------------------------------------------------------------------
/**
* A class defining some special View feature.
* <p>
*/

public abstract class Feature
{
//==============================================================================
// init
//==============================================================================

/**
* Allow the Feature to reference other columns.  Should be defined in order to
* reference other columns.
* <p>
* @param view_def a ViewDef object.
*/

public void init(ViewDef view_def) {}

//==============================================================================
// write
//==============================================================================

/**
* Write the feature for the View.  Must be defined by all subclasses.
* <p>
* @param view a View object being written out.
* @param r a Request object.
*/

public abstract String write(View view,Request r) throws IOException;

//==============================================================================
// writeRowWindowControlsSpan
//==============================================================================

/*
 * Can be defined in order to alter the span of the row window controls (like
 * the edit and delete icons).
 */

public void writeRowWindowControlsSpan(View view,Request r) throws IOException {}

}
