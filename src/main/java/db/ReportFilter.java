/*
 * Callback that decides for each row whether the view's current row is kept.
 */
package db;

public interface ReportFilter
{
	public boolean
	accept(
		View view,
		Request request);
}
