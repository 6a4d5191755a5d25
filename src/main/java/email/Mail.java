package email;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import db.Site;

/**
 * Sends mail through the SMTP server named by the system properties mail.smtp.host and
 * mail.smtp.port (localhost:25 by default).
 */
public class Mail
{
	private Site m_site;

	public Mail(Site site)
	{
		m_site = site;
	}

	/**
	 * Sends a message from the site's contact email address.
	 */
	public void send(String to, String subject, String text, boolean html)
	{
		send(m_site.getSettings().getString("contact email"), to, subject, text, html);
	}

	public void send(String from, String to, String subject, String text, boolean html)
	{
		try {
			// The session reads mail.smtp.host and mail.smtp.port from the system properties.
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			// With no from address, setFrom() takes the sender from the session's mail properties
			// or the local user.
			if (from == null || from.isEmpty()) {
				message.setFrom();
			}
			else {
				message.setFrom(new InternetAddress(from));
			}
			// to may hold several addresses separated by commas.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setText(text, "UTF-8", html ? "html" : "plain");
			Transport.send(message);
		}
		catch (MessagingException e) {
			// The failure is logged with the site, then rethrown unchecked.
			m_site.log(e);
			throw new RuntimeException(e);
		}
	}
}
