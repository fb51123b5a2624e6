/*
 * Covers the reset flow: forgot-password by email or contact mails a link, the link's token is
 * kept in Redis, only the latest token validates, and a reset changes the login password and
 * spends the token.
 */
package com.fendarex.auth;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Forgot password, validate the reset link, reset the password. */
class PasswordResetTest extends ServiceTestBase {

    /** Asks for a reset link and returns the token that the mailed link carries. */
    String resetToken() throws Exception {
        post("/auth/api/forgot-password", Map.of("data", email)).expectStatus().isOk();
        String mail = awaitMessage("/api/email-service", email, "Reset Password");
        // Takes the text after reset-password?token= (21 characters) up to the next whitespace:
        // "...reset-password?token=abc123 Thanks" gives abc123.
        return mail.substring(mail.indexOf("reset-password?token=") + 21).split("\\s")[0];
    }

    @Test
    void forgotPasswordMailsResetLinkAndKeepsToken() throws Exception {
        verifiedPerson();

        String token = resetToken();
        // The key is RESET_URL_TOKEN_PREFIX followed directly by the email, with no separator.
        assertThat(redis.opsForValue().get("RESET_URL_TOKEN_PREFIX" + email)).isEqualTo(token);
    }

    @Test
    void forgotPasswordByContactMailsTheAccountsEmail() throws Exception {
        verifiedPerson();

        post("/auth/api/forgot-password", Map.of("data", contact)).expectStatus().isOk();
        awaitMessage("/api/email-service", email, "Reset Password");
    }

    @Test
    void validateResetTokenWhileCurrentOnly() throws Exception {
        verifiedPerson();
        String first = resetToken();

        post("/auth/api/validate-reset-token", Map.of("token", first)).expectStatus().isOk()
                .expectBody().jsonPath("$.data").isEqualTo(email);
        Thread.sleep(1000); // a newer link, issued in another second
        // awaitMessage removed the first mail, so this call finds only the newer one.
        resetToken();
        expectError(post("/auth/api/validate-reset-token", Map.of("token", first)), 500, "PASSWORD_IS_ALREADY_CHANGED");
    }

    @Test
    void resetPasswordLetsTheNewPasswordLogIn() throws Exception {
        verifiedPerson();
        String token = resetToken();

        post("/auth/api/reset-password", Map.of("token", token, "newPassword", "new-secret")).expectStatus().isOk();
        login(email, "new-secret", 1);
        // After a reset the same token reads as expired, not as already changed.
        expectError(post("/auth/api/validate-reset-token", Map.of("token", token)), 500, "URL_EXPIRED");
    }
}
