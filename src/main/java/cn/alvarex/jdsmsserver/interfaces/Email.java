/*
 * Reads a mailbox once per call to getMessagesToSend. The call connects, turns every mail in the
 * folder into messages, flags each mail deleted, and closes the folder with expunge. The store is
 * closed in finally. A throw before folder.close skips the expunge, so the flagged mails stay in
 * the mailbox. The settings are read again on each call, so changes take effect at the next poll.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.OutboundMessage;
import cn.alvarex.crypto.PwdConf;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The mailbox monitor ("monmail"): each mail in the mailbox set by monmail.mailbox_* (protocol pop3
 * or imap, host, port, user, password, folder name) becomes SMS to send. The recipients are the
 * numbers in the subject (settings.get_from_title), in the body (get_from_content) and/or in
 * settings.recipients (get_from_conf); the text is the subject
 * (settings.get_content_from_mail_title) and/or the body (get_content_from_mail_content). A mail
 * read is deleted from the mailbox.
 */
public class Email extends Interface<Integer> {

	public Email(String id, PropertiesConfiguration props, JDSMSServer server, InterfaceTypes type) {
		super(id, props, server, type);
		setDescription("Mailbox interface.");
	}

	@Override
	public Collection<OutboundMessage> getMessagesToSend() throws Exception {
		List<OutboundMessage> list = new ArrayList<OutboundMessage>();
		// As the console shows them: "from the subject" when none of the choices is set.
		String toSubject = props.getString("settings.get_from_title", "");
		String toBody = props.getString("settings.get_from_content", "");
		String toConf = props.getString("settings.get_from_conf", "");
		// Example: with all three recipient settings empty, the subject is used. With only
		// get_from_content "yes", numbers in the subject are ignored.
		boolean toFromSubject = "yes".equals(toSubject) || (toSubject + toBody + toConf).isEmpty();
		String textSubject = props.getString("settings.get_content_from_mail_title", "");
		String textBody = props.getString("settings.get_content_from_mail_content", "");
		boolean textFromSubject = "yes".equals(textSubject) || (textSubject + textBody).isEmpty();

		String password = getProperty("mailbox_password", "");
		// A value of 32 characters or more is treated as encrypted and decoded through PwdConf.
		// Shorter values are used as written.
		if (password.length() >= 32) {
			password = PwdConf.decPwd(password);
		}
		String port = getProperty("mailbox_port", "").trim();
		Store store = Session.getInstance(new Properties()).getStore(getProperty("mailbox_protocol", "pop3"));
		// An empty port becomes -1, which makes JavaMail use the protocol's default port.
		store.connect(getProperty("mailbox_host", ""), port.isEmpty() ? -1 : Integer.parseInt(port),
				getProperty("mailbox_user", ""), password);
		try {
			Folder folder = store.getFolder(getProperty("mailbox_name", "INBOX"));
			folder.open(Folder.READ_WRITE);
			for (Message mail : folder.getMessages()) {
				String subject = mail.getSubject() == null ? "" : mail.getSubject();
				String body = text(mail);
				// LinkedHashSet drops a number found twice, for example in both the subject and
				// the body, and keeps the order in which numbers were found.
				Set<String> recipients = new LinkedHashSet<String>();
				if (toFromSubject) {
					numbers(subject, recipients);
				}
				if ("yes".equals(toBody)) {
					numbers(body, recipients);
				}
				if ("yes".equals(toConf)) {
					// The configuration splits a list written with "," into several values.
					for (String value : props.getStringArray("settings.recipients")) {
						numbers(value, recipients);
					}
				}
				// Example: with subject "Hi", body "x" and both text settings "yes", the text is
				// "Hi\nx". With the subject setting off, the text is just "x".
				String text = textFromSubject ? subject : "";
				if ("yes".equals(textBody)) {
					text = text.isEmpty() ? body : text + "\n" + body;
				}
				for (String recipient : recipients) {
					list.add(new OutboundMessage(recipient, text));
				}
				// A mail with no recipients gives no message but is still flagged deleted below.
				if (recipients.isEmpty()) {
					Logger.getInstance().logError("Email: no recipient in mail \"" + subject + "\"", null, null);
				}
				mail.setFlag(Flags.Flag.DELETED, true);
			}
			// close(true) expunges the mails flagged deleted.
			folder.close(true);
		} finally {
			store.close();
		}
		if (list.size() > 0) {
			Logger.getInstance().logInfo("Email: " + list.size() + " message(s) from the mailbox", null, null);
		}
		return list;
	}

	/** The numbers among the words of a text (separated by blanks, ";", "," or ":"). */
	private static void numbers(String text, Set<String> numbers) {
		// Example: "+86123;456, abc" gives "+86123" and "456". "abc" is dropped because only
		// digits with an optional leading '+' count.
		for (String word : text.trim().split("[;,:\\s]+")) {
			if (word.matches("\\+?\\d+")) {
				numbers.add(word);
			}
		}
	}

	/** The text of a mail: its text, or the first text part of a multipart mail. */
	private static String text(Part part) throws Exception {
		// String.valueOf keeps a non-String content from throwing here and turns a null content
		// into "null".
		if (part.isMimeType("text/*")) {
			return String.valueOf(part.getContent()).trim();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			// Parts are searched depth first and the first non-empty text wins, so in a
			// multipart/alternative mail the part listed first is used.
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = text(multipart.getBodyPart(i));
				if (!text.isEmpty()) {
					return text;
				}
			}
		}
		return "";
	}
}
