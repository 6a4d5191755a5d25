/*
 * Handles email addresses. On submit, the parameter is parsed as a list of addresses and each one
 * is checked. On display, the escaped address becomes a mailto link, or plain text in
 * printer-friendly views. An empty value prints a non-breaking space.
 */
package db.column;

import db.Request;
import db.Rows;
import db.View;

import java.io.IOException;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import web.WriterBase;

/**
 * A form for email addresses. Creates mailto links when printing.
 */
public class EmailColumn extends ColumnBase<EmailColumn> {

    /**
     * Initializes the EmailColumn.
     * 
     * @param name
     *            the name of the column
     */
    public EmailColumn(String name) {
        super(name);
    }

    @Override
    public String validate(Request request) {
        // Base validation runs first and its error takes precedence; returning null means the
        // value passed.
        String error = super.validate(request);
        if (error != null)
            return error;
        String value = request.getParameter(m_name);
        if (value != null && value.length() > 0)
            try {
                InternetAddress[] addresses = InternetAddress.parse(value,
                        false);
                for (InternetAddress address : addresses)
                    address.validate();
            } catch (AddressException e) {
                // The error comes back as a JavaScript dialog_alert call, and the user's text is
                // escaped before it goes into the quoted message.
                return "dialog_alert('Invalid Address','\""
                        + WriterBase.escape(value)
                        + "\" is not a valid email address')";
            }
        return null;
    }

    @Override
    public boolean writeValue(View v, Map<String, Object> data,
            Request request) throws IOException {
        Rows d = v.data();
        if (d == null)
            return false;
        String value = WriterBase.escape(d.getString(m_name));
        // The same escaped value is used in the href and as the link text.
        if (value != null && value.length() > 0) {
            if (v.isPrinterFriendly())
                request.writer.write(value);
            else {
                request.writer.write("<a href=\"mailto:");
                request.writer.write(value);
                request.writer.write("\">");
                request.writer.write(value);
                request.writer.write("</a>");
            }
        } else
            request.writer.nbsp();
        return true;
    }
}
