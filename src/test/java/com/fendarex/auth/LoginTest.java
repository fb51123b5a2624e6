/*
 * Drives login end to end: by email or contact, for unverified accounts, by system-admin flag and
 * person status, with several roles and select-role, and logout. Helpers write person_info and
 * person_role_view rows with SQL, and each token() or login call is a new login, so the token
 * reflects rows changed just before it.
 */
package com.fendarex.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Login and its branches, select-role, logout. */
class LoginTest extends ServiceTestBase {

    /**
     * The role id doubles as hierarchy: assignRole(p, 4, "HR_ADMIN") stores hierarchy 4, and
     * is_default is always false.
     */
    void assignRole(long personId, long roleId, String roleName) {
        jdbc.update("insert into person_role_view (person_id, role_id, role_name, hierarchy, is_default) values (?, ?, ?, ?, false)",
                personId, roleId, roleName, roleId);
    }

    /**
     * Status 1 with submitted details and company 5 is the state in which assigned roles reach the
     * token; status 2 gives EMPLOYEE with COMPANY_ID instead.
     */
    void approve(long personId) {
        jdbc.update("update person_info set is_details_submitted = true, status = 1, company_id = 5 where id = ?", personId);
    }

    @Test
    void loginByContactReturnsEmployeeTokenAndRefusesWrongPassword() {
        verifiedPerson();

        JsonNode data = login(contact, PASSWORD, 1);
        // Contact logs in like email; a new person has no company, so no COMPANY_ID claim.
        assertThat(claims(data.get("jwtToken").asText())).containsEntry("ROLE", "EMPLOYEE").doesNotContainKey("COMPANY_ID");
        call(HttpMethod.POST, "/auth/api/login", null, Map.of("username", email, "password", "wrong"))
                .expectStatus().is5xxServerError();
    }

    @Test
    void loginOfUnverifiedAccountSendsNewOtps() throws Exception {
        signUp();

        JsonNode data = login(email, PASSWORD, 1);
        // An unverified account gets no token, and the resend counter for the email is expected at
        // 2 after sign-up and this one login.
        assertThat(data.get("isEmailVerified").asBoolean()).isFalse();
        assertThat(data.get("jwtToken").isNull()).isTrue();
        assertThat(redis.opsForValue().get("RESEND_COUNT_PREFIX_" + email)).isEqualTo("2");
        // The SMS must carry the OTP now stored in Redis.
        awaitMessage("/api/sms", "+91" + contact, otp("+91" + contact));
    }

    @Test
    void loginBranchesBySystemAdminAndStatus() {
        long personId = verifiedPerson();
        // The flag alone switches the role claim to SYSTEM_ADMIN.
        jdbc.update("update person_info set is_system_admin = true where id = ?", personId);
        assertThat(claims(token())).containsEntry("ROLE", "SYSTEM_ADMIN");

        jdbc.update("update person_info set is_system_admin = false, is_details_submitted = true, status = 2, company_id = 5 where id = ?", personId);
        assertThat(claims(token())).containsEntry("ROLE", "EMPLOYEE").containsKey("COMPANY_ID");

        approve(personId);
        assignRole(personId, 4, "HR_ADMIN");
        JsonNode data = login(email, PASSWORD, 1);
        assertThat(claims(data.get("jwtToken").asText())).containsEntry("ROLE", "HR_ADMIN");
        // One assigned role means no role choice, so isTwoStepLogIn is left null.
        assertThat(data.get("isTwoStepLogIn").isNull()).isTrue();
    }

    @Test
    void severalRolesGiveTwoStepLoginThenSelectRole() {
        long personId = verifiedPerson();
        approve(personId);
        assignRole(personId, 4, "HR_ADMIN");
        assignRole(personId, 7, "EMPLOYEE");

        JsonNode data = login(email, PASSWORD, 1);
        // Two roles turn on two-step login; the token's role stays EMPLOYEE until one is chosen.
        assertThat(data.get("isTwoStepLogIn").asBoolean()).isTrue();
        assertThat(data.get("role").asText()).isEqualTo("EMPLOYEE");
        assertThat(data.get("roles")).hasSize(2);
        String token = data.get("jwtToken").asText();
        // The test expects roles in hierarchy order, HR_ADMIN (4) before EMPLOYEE (7).
        String hrAdmin = data.get("roles").get(0).get("roleId").asText();
        String employee = data.get("roles").get(1).get("roleId").asText();

        JsonNode selected = data(call(HttpMethod.POST, "/auth/api/login/select-role", token, Map.of("encryptedRoleId", hrAdmin)));
        // ROLE_ID holds the same encrypted text the login listed, since encryption is
        // deterministic.
        assertThat(claims(selected.get("jwtToken").asText())).containsEntry("ROLE", "HR_ADMIN").containsEntry("ROLE_ID", hrAdmin);

        // Removing role 7 after login shows select-role checks current rows, not the first token's
        // list; that first token is still used afterwards.
        jdbc.update("delete from person_role_view where person_id = ? and role_id = 7", personId);
        expectError(call(HttpMethod.POST, "/auth/api/login/select-role", token, Map.of("encryptedRoleId", employee)),
                500, "Role is not assigned to user");
    }

    @Test
    void logoutRefusesTheTokenUntilTheNextLogin() {
        verifiedPerson();
        String token = token();

        call(HttpMethod.POST, "/auth/api/logout", token, null).expectStatus().isOk();
        // The old token is refused after logout; token() then logs in again and its new token
        // passes.
        expectError(call(HttpMethod.GET, "/api/portals", token, null), 500, "PERSON_IS_NOT_LOGGED_IN");
        call(HttpMethod.GET, "/api/portals", token(), null).expectStatus().isOk();
    }
}
