/*
 * Runs sign-up against an in-process GreenMail SMTP server, with the property override switching
 * mail delivery from the HTTP email service to SMTP. The test then reads back the one delivered
 * message and checks its recipient, subject and OTP.
 */
package com.fendarex.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.test.context.TestPropertySource;

/** With email.service.config=1 the OTP mail goes out by SMTP (GreenMail on port 3025). */
@TestPropertySource(properties = "email.service.config=1")
class SmtpMailTest extends ServiceTestBase {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Test
    void signUpMailsOtpBySmtp() throws Exception {
        signUp();

        // Delivery can lag the sign-up response, so this waits up to 5000 ms for one message and
        // fails if none arrives.
        assertThat(greenMail.waitForIncomingEmail(5000, 1)).isTrue();
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertThat(mail.getAllRecipients()[0].toString()).isEqualTo(email);
        assertThat(mail.getSubject()).isEqualTo("OTP Verification");
        assertThat(GreenMailUtil.getBody(mail)).contains("Your OTP is: " + otp(email));
    }
}
