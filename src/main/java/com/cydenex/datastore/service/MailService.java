/*
 * Wraps an SMTP mailer as a Restlet service that is switched on only when the mailer can be built.
 * Both constructors end in the five-argument one, which defaults to plain SMTP transport, and
 * sendMail forwards to the mailer.
 */
package com.cydenex.datastore.service;

import org.codemonkey.simplejavamail.Email;
import org.codemonkey.simplejavamail.MailException;
import org.codemonkey.simplejavamail.Mailer;
import org.codemonkey.simplejavamail.TransportStrategy;
import org.restlet.service.Service;

public class MailService extends Service {

    public static final String MAIL_PROTOCOL_SMTP = "smtp";

    private Mailer mailer;

    public MailService(String host, Integer port, String username, String password) {
        this(host, port, username, password, TransportStrategy.SMTP_PLAIN);
    }

    public MailService(String host, Integer port, String username, String password,
                       TransportStrategy transportStrategy) {
        super();
        // A MailException here leaves mailer null, and setEnabled then disables the service
        // instead of failing construction.
        try {
            mailer = new Mailer(host, port, username, password, transportStrategy);
        } catch (MailException ex) {
            mailer = null;
        }
        setEnabled(mailer != null);
    }

    protected Mailer getMailer() {
        return mailer;
    }

    public final void sendMail(Email email) {
        // Does nothing for a null email, a missing mailer or a disabled service.
        if (email != null && getMailer() != null && isEnabled()) {
            getMailer().sendMail(email);
        }
    }

}
