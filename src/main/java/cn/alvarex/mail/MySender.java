/*
 * Sends one plain-text email over SMTP with password login, using the server settings and
 * credentials stored by setInfo. setInfo must run first, because doSendMail builds a new mail
 * session from those fields on every call, and a null host or port makes Properties.setProperty
 * throw a NullPointerException.
 */
package cn.alvarex.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MySender {
    private String smtpHost;
    private String smtpPort;
    private String user;
    private String password;
    private boolean useSsl;

    /**
     * Only stores the values. Nothing is checked or connected until doSendMail runs.
     */
    public void setInfo(String szSvrAddress, String szSvrPort, String szUser, String szPwd, boolean isSSL) {
        smtpHost = szSvrAddress;
        smtpPort = szSvrPort;
        user = szUser;
        password = szPwd;
        useSsl = isSSL;
    }

    public boolean doSendMail(String szFrom, String szTo, String szSubject, String szTxt) {
        Properties mailProps = new Properties();
        mailProps.setProperty("mail.smtp.host", smtpHost);
        mailProps.setProperty("mail.smtp.port", smtpPort);
        // Without the flag, no SSL or STARTTLS property is set, so the session uses plain SMTP on
        // the given port.
        if (useSsl) {
            mailProps.put("mail.smtp.ssl.enable", "true");
            mailProps.put("mail.smtp.ssl.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        mailProps.setProperty("mail.smtp.auth", "true");
        // The authenticator reads user and password only when the server asks for login, so it
        // sees the field values as they are at that moment.
        Session session = Session.getInstance(mailProps, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        // bOk becomes true only if Transport.send returns. Any MessagingException, including an
        // AddressException from a malformed szFrom or szTo, is logged at info level and the method
        // returns false.
        boolean bOk = false;
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(szFrom));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(szTo));
            message.setSubject(szSubject);
            message.setText(szTxt);
            Transport.send(message);
            bOk = true;
        } catch (MessagingException e) {
            Logger.getRootLogger().info("send mail error:" + e.toString());
        }
        return bOk;
    }
}
