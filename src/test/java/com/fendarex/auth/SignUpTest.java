/*
 * Tests the sign-up flow end to end: each test first calls signUp(), then checks stored rows,
 * Redis keys and the messages that reach the email and SMS endpoints. OTPs are looked up per
 * recipient with otp(), keyed by the email for mail and by "+91" plus the contact for SMS.
 * Verification must follow sign-up, and resend counts build up per email within a test.
 */
package com.fendarex.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendarex.auth.util.EncryptionDecryption;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Sign-up, OTP verification and resend, with mail through the email service. */
class SignUpTest extends ServiceTestBase {

    @Autowired
    EncryptionDecryption encryptionDecryption;

    @Test
    void signUpStoresRequestAndSendsBothOtps() throws Exception {
        signUp();

        // A stored value starting with "$2a$" is a BCrypt hash, not the plain password.
        assertThat(jdbc.queryForObject("select password from activation_request where email = ?", String.class, email))
                .startsWith("$2a$");
        String mail = awaitMessage("/api/email-service", email);
        assertThat(mail).contains("name=\"subject\"", "OTP Verification", "Your OTP is: " + otp(email));
        String sms = awaitMessage("/api/sms", "+91" + contact);
        assertThat(sms).contains("Your OTP is: " + otp("+91" + contact));
    }

    @Test
    void verifyOtpActivatesAndReturnsEmployeeToken() throws Exception {
        signUp();
        JsonNode data = verify();

        Map<String, Object> claims = claims(data.get("jwtToken").asText());
        assertThat(claims).containsEntry("ROLE", "EMPLOYEE").containsEntry("EMAIL", email);
        // HIERARCHY is carried encrypted, and it must decrypt to "7" for a newly activated
        // employee.
        assertThat(encryptionDecryption.decrypt((String) claims.get("HIERARCHY"))).isEqualTo("7");
        // Exactly one joined row means verification created the person_info row and set both
        // verified flags.
        assertThat(jdbc.queryForObject("select count(*) from activation_request a join person_info p on p.id = a.person_info_id "
                + "where a.email = ? and a.is_email_verified and a.is_contact_verified", Integer.class, email)).isOne();
        awaitMessage("/api/email-service", email, "Account Registration");

        // The same email with a different contact is still refused, so either field alone counts
        // as a duplicate.
        expectError(post("/auth/api/sign-up", Map.of("email", email, "contact", "1" + contact, "password", PASSWORD)),
                500, "EMAIL_OR_CONTACT_ALREADY_EXIST");
    }

    @Test
    void verifyOtpRefusesWrongAndExpiredOtps() {
        signUp();
        String emailOtp = otp(email);
        String mobileOtp = otp("+91" + contact);
        // Prefixing a digit gives a value that cannot match the real OTP, so it can be reused for
        // both the mail and the mobile check.
        String wrong = "1" + emailOtp;

        expectError(verify(wrong, mobileOtp), 500, "EMAIL_OTP_INVALID");
        expectError(verify(emailOtp, wrong), 500, "MOBILE_OTP_INVALID");
        // Removing the "OTP_" key for the email acts as expiry, so even the correct pair now gets
        // OTP_EXPIRED.
        redis.delete("OTP_" + email);
        expectError(verify(emailOtp, mobileOtp), 500, "OTP_EXPIRED");
    }

    @Test
    void resendOtpSendsNewOtpByMailAndSms() throws Exception {
        signUp();
        // The sign-up messages are drained first, so the later waits pick up only the resent OTPs.
        awaitMessage("/api/email-service", email);
        awaitMessage("/api/sms", "+91" + contact);

        post("/auth/api/resend-otp", Map.of("email", email)).expectStatus().isOk();
        assertThat(awaitMessage("/api/email-service", email)).contains("Your OTP is: " + otp(email));
        post("/auth/api/resend-otp", Map.of("contact", contact)).expectStatus().isOk();
        assertThat(awaitMessage("/api/sms", "+91" + contact)).contains("Your OTP is: " + otp("+91" + contact));
        // One resend by email and one by contact both count under the email's key, so the counter
        // reads "2".
        assertThat(redis.opsForValue().get("RESEND_COUNT_PREFIX_" + email)).isEqualTo("2");
    }

    @Test
    void resendOtpStopsAfterFiveInTheWindow() {
        signUp();
        // Four resends pass, and the fifth in the same window is refused with 503.
        for (int i = 0; i < 4; i++) {
            post("/auth/api/resend-otp", Map.of("email", email)).expectStatus().isOk();
        }
        expectError(post("/auth/api/resend-otp", Map.of("email", email)), 503, "RESENT_OTP_LIMIT_EXCEEDS");
    }
}
