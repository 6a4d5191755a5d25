/*
 * Callback run by Form after a form closes, given view, mode and print flag.
 */
package db;

import java.io.IOException;

public interface FormHook {

	public void after(View view, View.Mode mode, boolean print, Request request) throws IOException;

}
