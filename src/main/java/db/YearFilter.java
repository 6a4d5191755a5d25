package db;

import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

import web.HTMLWriter;

/**
 * Filter to allow single year selection.
 */
public class YearFilter extends QuickFilter
{

    private String m_table;

    public YearFilter(String table)
    {
        m_table = table;
    }

    /**
     * The current year from the default Calendar.
     */
    public String getDefaultValue()
    {
        return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
    }

    public String getFilter()
    {
        // TODO key value should be tracked by quick filter

        return "extract(year from date)";
    }

    public String write(View view, Request request) throws IOException
    {

        // TODO object that does years needs database connection
        // TODO these may not be date columns

        int this_year
            = Calendar.getInstance().get(Calendar.YEAR);

        // get year in view filter if it exists otherwise this year
        // TODO won't work if other clauses in filter, method needed for this
        int year = this_year;
        String filter = view.getState().filter;
        // The prefix is 25 characters long. The year is taken as the four characters after it,
        // e.g. extract(year from date)='NNNN' yields NNNN. A filter without the prefix leaves this
        // year selected.
        int index = filter == null ? -1 : filter.indexOf("extract(year from date)='");
        if (index != -1) {
            year = Integer.parseInt(filter.substring(index + 25, index + 29));
        }

        // base the range on full data set
        // TODO maybe a setting should allow this to be set to data set in view

        int earliest_year = request.db_2.lookupInt(
            m_table, "extract(year from min(date))",
            view.getState().getBaseFilter(), this_year);
        // A 0 result is also replaced by this year, so the range never starts at year 0.
        if (earliest_year == 0) {
            earliest_year = this_year;
        }

        int latest_year = request.db_2.lookupInt(
            m_table, "extract(year from max(date))",
            view.getState().getBaseFilter(), this_year);
        if (latest_year == 0) {
            latest_year = this_year;
        }

        // TODO '<' and '>' to shift year forwards and backwards'

        HTMLWriter writer = request.writer;

        // A fresh random id is returned, so the caller can address this select element.
        String id = UUID.randomUUID().toString();

        writer.setAttribute("id", id);
        writer.setAttribute("class", "form-control");
        writer.setAttribute("style",
            "display:inline;font-size:inherit;height:inherit;width:inherit;");

        writer.tagOpen("select");
        // The range is inclusive at both ends. A filtered year outside it leaves no option
        // selected. The options carry no value attribute, so their text is what gets submitted.
        for (int i = earliest_year; i <= latest_year; i++) {
            writer.write("<option");
            if (i == year) {
                writer.write(" selected=\"selected\"");
            }
            writer.write(">").write(i).write("</option>");
        }
        writer.tagClose();

        return id;
    }
}
