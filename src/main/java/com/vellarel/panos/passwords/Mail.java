package com.vellarel.panos.passwords;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain-text mail sent over SMTP, logging in with the given user and password. The server is
 * taken from the system properties mail.smtp.host and mail.smtp.port (JavaMail's defaults when unset).
 */
public class Mail {

	private final String user, password;
	private String[] to;
	private String from, subject, body;

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** Throws when the mail cannot go. */
	public void send() throws Exception {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++)
			addresses[i] = new InternetAddress(to[i]);
		message.setRecipients(Message.RecipientType.TO, addresses);
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message);
	}
}
