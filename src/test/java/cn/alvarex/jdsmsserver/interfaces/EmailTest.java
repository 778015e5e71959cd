/*
 * Turns mail in a local POP3 mailbox into outbound SMS through the Email interface. Each test
 * starts a GreenMail server with POP3 and SMTP, then sends a mail over SMTP. getMessagesToSend()
 * then reads that mail from POP3 and builds one OutboundMessage per recipient. The settings.* keys
 * are put into the shared props after the Email is built, so Email must read them when messages
 * are fetched.
 */
package cn.alvarex.jdsmsserver.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The monmail interface against a local POP3 mailbox (GreenMail). */
public class EmailTest {

	/**
	 * GreenMail server for one test; started in startMailbox and stopped in stopMailbox.
	 */
	private GreenMail mail;

	/**
	 * Configuration shared with the Email instance; tests add their settings.* keys to it before
	 * fetching.
	 */
	private PropertiesConfiguration props;

	private Email email;

	@Before
	public void startMailbox() {
		// Port 0 on both setups lets the server pick free ports; the POP3 port is read back below
		// and the SMTP setup is passed to each send.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "pop3"), new ServerSetup(0, "127.0.0.1", "smtp") });
		mail.start();
		// Mailbox sms@localhost with login "sms" and password "secret", which match the
		// monmail.mailbox_* properties below.
		mail.setUser("sms@localhost", "sms", "secret");
		props = new PropertiesConfiguration();
		props.setProperty("monmail.mailbox_protocol", "pop3");
		props.setProperty("monmail.mailbox_host", "127.0.0.1");
		props.setProperty("monmail.mailbox_port", "" + mail.getPop3().getPort());
		props.setProperty("monmail.mailbox_user", "sms");
		props.setProperty("monmail.mailbox_password", "secret");
		// "monmail" is the prefix under which Email reads its mailbox_* keys.
		email = new Email("monmail", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND);
	}

	@After
	public void stopMailbox() {
		mail.stop();
	}

	/** Numbers from the subject, text from the body; the mail is read once. */
	@Test
	public void mailBecomesSmsToEachNumber() throws Exception {
		props.setProperty("settings.get_content_from_mail_content", "yes");
		GreenMailUtil.sendTextEmail("sms@localhost", "boss@localhost", "13800000001; 13800000002", "meeting at ten",
				mail.getSmtp().getServerSetup());
		// The subject "13800000001; 13800000002" gives two recipients in subject order, and both
		// get the mail body as their text.
		assertEquals("[13800000001:meeting at ten, 13800000002:meeting at ten]", text(email.getMessagesToSend()));
		// A second fetch finds nothing, so the first fetch consumed the mail.
		assertTrue(email.getMessagesToSend().isEmpty());
	}

	/** Recipients from settings.recipients, text from the subject (the default). */
	@Test
	public void recipientsFromTheConf() throws Exception {
		props.setProperty("settings.get_from_title", "no");
		props.setProperty("settings.get_from_conf", "yes");
		props.setProperty("settings.recipients", "13800000009,13800000008");
		GreenMailUtil.sendTextEmail("sms@localhost", "boss@localhost", "server down", "details", mail.getSmtp().getServerSetup());
		// Both configured numbers, in conf order, get the subject "server down"; the body
		// "details" is not used.
		assertEquals("[13800000009:server down, 13800000008:server down]", text(email.getMessagesToSend()));
	}

	/**
	 * Renders messages as "recipient:text" in iteration order inside List.toString brackets, e.g.
	 * "[1:a, 2:b]", so one assertion checks order and content.
	 */
	private static String text(Collection<OutboundMessage> list) {
		List<String> out = new ArrayList<String>();
		for (OutboundMessage msg : list) {
			out.add(msg.getRecipient() + ":" + msg.getText());
		}
		return out.toString();
	}
}
