/*
 * Turns a parsed XML stream into column values in m_nvp. The SAX callbacks here are empty; the
 * element logic sits in handleStartElement and handleEndElement, which return true when they
 * consumed an element. Text is gathered only while m_characters points at a buffer, usually the
 * shared m_value, and set stores it under a column. Reading is driven by setValue (the current
 * element's text), readNextValue (the next element with a given tag) or collect (a set of
 * triggers), checked in that order at each end tag.
 */
package db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLHandler implements ContentHandler
{

    /**
     * Target buffer for character data; null means text is ignored.
     */
    private StringBuilder m_characters;
    /**
     * Depth at which an active collect ends; 0 means no collect is in progress.
     */
    private int m_collect_depth;
    private String m_column_name;
    protected DBConnection m_db;
    protected int m_depth;
    private String m_next_column;
    private String m_next_tag;
    protected NameValuePairs m_nvp = new NameValuePairs();
    private boolean m_start_at_next_tag;
    private Trigger m_trigger;
    private Trigger [] m_triggers;
    protected StringBuilder m_value = new StringBuilder();

    public XMLHandler(DBConnection db)
    {
        m_db = db;
    }

    public void characters(char [] ch, int start, int length)
        throws SAXException
    {
        if (m_characters != null)
        {
            m_characters.append(ch, start, length);
        }
    }

    /**
     * Starts collecting for the given triggers until the enclosing element closes; with
     * start_at_next_tag the first return to that depth only clears the flag, so collecting lasts
     * until the depth is reached again.
     */
    protected void collect(Trigger [] triggers, boolean start_at_next_tag)
    {
        m_triggers = triggers;
        m_start_at_next_tag = start_at_next_tag;

        // start collect at the next tag after the next tag we are looking for
        m_collect_depth = m_depth - 1;
    }

    public void endDocument() throws SAXException
    {
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
    }

    /**
     * Returns true when a reading mode used the element or it lies inside an active collect, false
     * when the caller may handle it.
     */
    protected boolean handleEndElement(String localName)
    {
        if (m_column_name != null)
        {
            set(m_column_name, m_value);
            m_column_name = null;
            m_characters = null;
            return true;
        }

        if (m_next_tag != null)
        {
            // Ends of other elements are swallowed until the awaited tag closes.
            if (!localName.equals(m_next_tag))
            {
                return true;
            }

            set(m_next_column, m_characters);
            m_characters = null;
            m_next_tag = null;
            return true;
        }

        // Depth is not counted on the readNextValue path, which matches handleStartElement.
        m_depth--;

        if (m_collect_depth != 0 && m_collect_depth == m_depth)
        {
            if (!m_start_at_next_tag)
            {
                m_characters = null;

                m_collect_depth = 0;

                // Gives each trigger column an entry, null where nothing matched; set then leaves
                // these names unchanged.
                for (Trigger trigger : m_triggers)
                {
                    if (!m_nvp.containsName(trigger.column))
                    {
                        m_nvp.set(trigger.column, (String)null);
                    }
                }

                m_triggers = null;
                return true;
            }

            // We wanted to start at tag after next tag.

            m_start_at_next_tag = false;

            return true;
        }

        if (m_trigger != null && localName.equals(m_trigger.tag))
        {
            set(m_trigger.column, m_characters);
            m_characters = null;
            m_trigger = null;
            return true;
        }

        if (m_triggers != null)
        {
            // Snapshot of the text just read, taken before any set call clears the shared buffer.
            String value = m_value.toString();

            for (Trigger trigger : m_triggers)
            {
                if (trigger.trigger_tag == null
                    && localName.equals(trigger.tag))
                {
                    if (trigger.attribute == null)
                    {
                        set(trigger.column, m_characters);
                        m_characters = null;
                    }

                    return true;
                }

                // An element named trigger_tag whose text equals trigger_value arms this trigger.
                // For example, with trigger_tag name, trigger_value price and tag value, the input
                // name=price followed by value=9 stores 9 in the column.
                if (localName.equals(trigger.trigger_tag)
                    && value.equals(trigger.trigger_value))
                {
                    m_trigger = trigger;
                    m_characters = null;

                    return true;
                }
            }
        }

        // Any other element drops its text.
        m_characters = null;

        // Inside a collect every element is consumed, even when nothing matched.
        if (m_collect_depth != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Mirrors handleEndElement: it picks where the element's text goes and returns true when the
     * element belongs to an active reading mode or collect.
     */
    protected boolean handleStartElement(String localName, Attributes attributes)
    {
        if (m_next_tag != null)
        {
            if (localName.equals(m_next_tag))
            {
                m_characters = m_value;
                m_characters.setLength(0);
            }

            return true;
        }

        m_depth += 1;

        // An armed trigger captures the text of its tag.
        if (m_trigger != null && localName.equals(m_trigger.tag))
        {
            m_characters = m_value;
            m_characters.setLength(0);
            return true;
        }

        if (m_triggers != null)
        {
            for (Trigger trigger : m_triggers)
            {
                // Triggers with a trigger_tag wait for that tag first; the others match on their
                // own tag.
                if (localName.equals(trigger.trigger_tag != null
                    ? trigger.trigger_tag : trigger.tag))
                {
                    if (trigger.attribute != null)
                    {
                        // Attribute triggers store their value at once with no text read; getValue
                        // returns null when the attribute is absent.
                        m_nvp.set(
                            trigger.column, attributes.getValue(
                            trigger.attribute));
                    }
                    else
                    {
                        m_characters = m_value;
                        m_characters.setLength(0);
                    }

                    return true;
                }
            }
        }

        if (m_collect_depth != 0)
        {
            return true;
        }

        return false;
    }

    public void ignorableWhitespace(char [] ch, int start, int length)
        throws SAXException
    {
    }

    /**
     * Parses the connection's response with this object as the content handler, wrapping SAX and
     * I/O errors in RuntimeException.
     */
    public void parse(URLConnection url_connection)
    {
        try
        {
            InputStream input = url_connection.getInputStream();
            XMLReader parser = XMLReaderFactory.createXMLReader();
            // do not resolve external entities or DTDs
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setContentHandler(this);
            parser.parse(new InputSource(input));
            input.close();
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void processingInstruction(String target, String data)
        throws SAXException
    {
    }

    /**
     * Arms a one-shot read: the text of the next element named tag goes into column, and other
     * elements are consumed until it closes.
     */
    protected void readNextValue(String tag, String column)
    {
        m_next_tag = tag;
        m_next_column = column;
    }

    /**
     * Points text collection at the caller's builder, cleared first.
     */
    protected void readValue(StringBuilder value)
    {
        m_characters = value;
        m_characters.setLength(0);
    }

    /**
     * Keeps the first value seen for a column and stores empty text as null. The builder is
     * cleared either way, so the shared buffer starts empty for the next element.
     */
    protected void set(String column, StringBuilder value)
    {
        if (!m_nvp.containsName(column))
        {
            if (value.length() > 0)
            {
                m_nvp.set(column, value.toString());
            }
            else
            {
                m_nvp.set(column, (String)null);
            }
        }

        value.setLength(0);
    }

    /**
     * Reads the text of the open element into column_name; handleEndElement stores it at the next
     * end tag.
     */
    protected void setValue(String column_name)
    {
        m_column_name = column_name;
        m_characters = m_value;
        m_characters.setLength(0);
    }

    public void setDocumentLocator(Locator locator)
    {
    }

    public void skippedEntity(String name) throws SAXException
    {
    }

    public void startDocument() throws SAXException
    {
    }

    public void startElement(
        String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
    }

    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
    }

}
