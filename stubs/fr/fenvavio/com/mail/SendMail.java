// Stand-in for the fenvavio mail library's SendMail, which can't be had here: sends for real over
// SMTP with Jakarta Mail.
package fr.fenvavio.com.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;
import java.util.Properties;

public class SendMail {

	/**
	 * Sends a plain text mail, authenticating and using STARTTLS where the server offers them; a
	 * failure is printed on stderr.
	 */
	public static void sendMail(String from, String to, String subject, String body, String smtpHost, String smtpPort, String user, String password, String cc,
			String bcc) {
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", smtpPort);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(from);
			message.setRecipients(Message.RecipientType.TO, to);
			if (cc != null) {
				message.setRecipients(Message.RecipientType.CC, cc);
			}
			if (bcc != null) {
				message.setRecipients(Message.RecipientType.BCC, bcc);
			}
			message.setSubject(subject, "UTF-8");
			message.setText(body, "UTF-8");
			Transport.send(message, user, password);
		} catch (MessagingException e) {
			System.err.println("Can't send mail to " + to + ": " + e);
		}
	}

}
