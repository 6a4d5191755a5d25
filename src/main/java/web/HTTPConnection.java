/*
 * Reads a URL's content either as UTF-8 text through a BufferedReader or as XML fed to a SAX
 * ContentHandler.
 */
package web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A GET request to a URL.
 */
public class HTTPConnection
{
	private URL m_url;

	public HTTPConnection(String url) throws IOException
	{
		m_url = new URL(url);
	}

	public BufferedReader getReader() throws IOException
	{
		// The caller must close the returned reader, which also closes the stream opened here.
		return new BufferedReader(new InputStreamReader(m_url.openStream(), StandardCharsets.UTF_8));
	}

	public void parseXML(ContentHandler handler) throws IOException, SAXException
	{
		// try-with-resources closes the stream whether parsing succeeds or throws.
		try (InputStream in = m_url.openStream()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Turns off external general entities, external parameter entities and external DTD
			// loading. A feature the factory does not support raises ParserConfigurationException,
			// which is wrapped below, or a SAXException, which goes to the caller.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		}
		catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
}
