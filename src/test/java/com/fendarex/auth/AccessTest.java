/*
 * Runs the service's access checks end to end against a newly verified person per test: current
 * versus expired tokens, URL rights per role, app-version checks, person existence and details,
 * portals, the request filter's refusals and CORS. The tests rely on a newly verified person's
 * token carrying role 7, so they write role 7's URL and portal rows with SQL, deleting first so
 * exactly one row remains even when rows are left from earlier runs. Ids in paths are encrypted
 * with the application's EncryptionDecryption bean.
 */
package com.fendarex.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.fendarex.auth.repository.PersonInfoRepository;
import com.fendarex.auth.repository.RoleURLViewRepository;
import com.fendarex.auth.util.EncryptionDecryption;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.WebTestClient;

/** Token checks, role rights, app versions, person details and portals. */
class AccessTest extends ServiceTestBase {

    @Autowired
    EncryptionDecryption encryptionDecryption;

    @Autowired
    PersonInfoRepository personInfoRepository;

    @Autowired
    RoleURLViewRepository roleURLViewRepository;

    @Value("${token.extract.key}")
    String tokenKey;

    /**
     * A token for this test's email that expired one second ago, signed HS512 with the
     * token.extract.key property, used for the expiry refusals.
     */
    String expiredToken() {
        return Jwts.builder().setSubject(email).setExpiration(new Date(System.currentTimeMillis() - 1000))
                .signWith(SignatureAlgorithm.HS512, tokenKey).compact();
    }

    /**
     * Calls check-version without a token, sending only the version and deviceType headers.
     */
    WebTestClient.ResponseSpec checkVersion(String version, String deviceType) {
        return client.get().uri("/auth/api/check-version").header("version", version).header("deviceType", deviceType).exchange();
    }

    @Test
    void validateTokenAcceptsCurrentAndRefusesExpired() {
        verifiedPerson();

        // The token travels in the query string here, not in an Authorization header.
        client.get().uri("/auth/api/validate-token?token=" + token()).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.message").isEqualTo("VALID_TOKEN");
        // An expired token is expected to end in a server error on this endpoint, unlike the
        // filter's 401 SESSION_TIME_OUT further down.
        client.get().uri("/auth/api/validate-token?token=" + expiredToken()).exchange().expectStatus().is5xxServerError();
    }

    @Test
    void validateRoleByWebUrlRight() {
        verifiedPerson();
        // Deleting first leaves exactly one row, which containsExactly below needs.
        jdbc.update("delete from roleurlview where role_id = 7 and type = 5");
        // The pattern's {v} is expected to match 42 in /employee/42/profile, while /employee/42,
        // lacking the last segment, is refused.
        jdbc.update("insert into roleurlview (role_id, type, url) values (7, 5, '/employee/{v}/profile')");
        String token = token();

        call(HttpMethod.POST, "/auth/api/validate-role", token, Map.of("url", "/employee/42/profile")).expectStatus().isOk();
        expectError(call(HttpMethod.POST, "/auth/api/validate-role", token, Map.of("url", "/employee/42")), 500, "UNAUTHORIZED_ACCESS");
        // The repository lookup by role 7, type 5 and the text "profile" returns this pattern.
        assertThat(roleURLViewRepository.getAllURLsByRoleIdAndType(7L, 5, "profile")).containsExactly("/employee/{v}/profile");
    }

    @Test
    void checkVersionAgainstTheDeviceConfigRow() {
        checkVersion("1.0.0", "3").expectStatus().isOk();
        // A 426 status means the exception carried code 426, since BusinessExceptionHandler turns
        // a valid code into the status.
        expectError(checkVersion("0.9", "2"), 426, "APP_VERSION_MIS_MATCHED");
        expectError(checkVersion("9.0", "1"), 500, "NO_VERSION_FOUND");
        // A missing deviceType header is treated like the unknown deviceType 1 above.
        expectError(client.get().uri("/auth/api/check-version").header("version", "1.0.0").exchange(), 500, "NO_VERSION_FOUND");
    }

    @Test
    void personExistsOnlyWhileActive() throws Exception {
        long personId = verifiedPerson();
        String token = token();
        // Deterministic encryption keeps this path valid for each call below.
        String uri = "/api/persons/" + encryptionDecryption.encrypt(personId) + "/exists";

        call(HttpMethod.GET, uri, token, null).expectStatus().isOk().expectBody().jsonPath("$.data").isEqualTo(true);
        assertThat(personInfoRepository.existsById(personId)).isTrue();
        // Long.MAX_VALUE encrypts to an id no row has, which answers false rather than an error.
        call(HttpMethod.GET, "/api/persons/" + encryptionDecryption.encrypt(Long.MAX_VALUE) + "/exists", token, null)
                .expectBody().jsonPath("$.data").isEqualTo(false);
        // Deactivating the person turns both the endpoint and the repository's existsById to
        // false, so that existsById is expected to check is_active, not only the id.
        jdbc.update("update person_info set is_active = false where id = ?", personId);
        call(HttpMethod.GET, uri, token, null).expectBody().jsonPath("$.data").isEqualTo(false);
        assertThat(personInfoRepository.existsById(personId)).isFalse();
    }

    @Test
    void personDetailsAreSubmittedOnce() throws Exception {
        long personId = verifiedPerson();
        String token = token();
        String encryptedId = encryptionDecryption.encrypt(personId);
        Map<String, String> details = Map.of("encryptedPersonId", encryptedId, "firstName", "Ann", "lastName", "Lee");

        call(HttpMethod.PUT, "/api/persons/" + encryptedId, token, details).expectStatus().isOk();
        // Login builds the name from both names in upper case: Ann and Lee give ANN LEE.
        assertThat(login(email, PASSWORD, 1).get("name").asText()).isEqualTo("ANN LEE");
        // The refusal comes with a fresh login's token as well.
        expectError(call(HttpMethod.PUT, "/api/persons/" + encryptedId, token(), details), 500, "PERSON_ALREADY_EXIST");
    }

    @Test
    void personDetailsGoToThePathsPersonAndFailuresAreReported() throws Exception {
        long personId = verifiedPerson();
        String token = token();
        // The body names Long.MAX_VALUE and leaves out lastName, to show which id is used and how
        // a missing name reads.
        Map<String, String> details = Map.of("encryptedPersonId", encryptionDecryption.encrypt(Long.MAX_VALUE), "firstName", "Ann");

        // A path id that isn't encrypted text is expected to fail with SOMETHING_WENT_WRONG.
        expectError(call(HttpMethod.PUT, "/api/persons/123", token, details), 500, "SOMETHING_WENT_WRONG");
        // With the person's encrypted id in the path the update succeeds although the body names
        // Long.MAX_VALUE, so the path decides whose details change.
        call(HttpMethod.PUT, "/api/persons/" + encryptionDecryption.encrypt(personId), token, details).expectStatus().isOk();
        // lastName was left out, so the upper-cased name reads ANN NULL.
        assertThat(login(email, PASSWORD, 1).get("name").asText()).isEqualTo("ANN NULL");
    }

    @Test
    void portalsOfTheTokensRole() {
        verifiedPerson();
        // Same delete-then-insert as for URL rights, so role 7 has just this one portal.
        jdbc.update("delete from role_portal_view where role_id = 7");
        jdbc.update("insert into role_portal_view (role_id, name, seq, icon, link) values (7, 'Leave', 1, 'leaf', '/leave')");

        call(HttpMethod.GET, "/api/portals", token(), null).expectStatus().isOk().expectBody()
                .jsonPath("$.data.length()").isEqualTo(1)
                .jsonPath("$.data[0].name").isEqualTo("Leave")
                .jsonPath("$.data[0].link").isEqualTo("/leave");
    }

    @Test
    void filterChecksRightsByMethodAndIdSegment() throws Exception {
        long personId = verifiedPerson();
        String token = token();
        String path = "/api/persons/" + encryptionDecryption.encrypt(personId);

        // A GET on the person's own path is expected to be forbidden, unlike the PUT to the same
        // path in personDetailsAreSubmittedOnce.
        call(HttpMethod.GET, path, token, null).expectStatus().isForbidden();
        // check-version answers without a token but is forbidden once a token is sent.
        call(HttpMethod.GET, "/auth/api/check-version", token, null).expectStatus().isForbidden();
    }

    @Test
    void crossOriginCallsAllowNoCredentials() {
        // A preflight from another origin is answered 200 without
        // Access-Control-Allow-Credentials, so browsers won't treat credentialed cross-origin
        // calls as allowed.
        client.options().uri("/auth/api/login").header("Origin", "http://other.example").header("Access-Control-Request-Method", "POST")
                .exchange().expectStatus().isOk().expectHeader().doesNotExist("Access-Control-Allow-Credentials");
    }

    @Test
    void filterRefusesExpiredTokenAndOldAppVersions() {
        verifiedPerson();
        // Through the filter an expired token gets 401, whereas validate-token answered it with a
        // 5xx.
        expectError(call(HttpMethod.GET, "/api/portals", expiredToken(), null), 401, "SESSION_TIME_OUT");
        // Without any token, an App-Version header below the accepted version is still refused
        // with 426.
        expectError(client.get().uri("/api/portals").header("App-Version", "0.1").exchange(), 426, "APP_VERSION_MIS_MATCHED");

        // Logs in with deviceType 2; HTTP header names are case-insensitive, so VERSION below is
        // the same header check-version reads as version, where 1.0.0 passes and 0.9 is refused.
        String mobileToken = login(email, PASSWORD, 2).get("jwtToken").asText();
        client.get().uri("/api/portals").header("Authorization", "Bearer " + mobileToken).header("VERSION", "1.0.0")
                .exchange().expectStatus().isOk();
        expectError(client.get().uri("/api/portals").header("Authorization", "Bearer " + mobileToken).header("VERSION", "0.9")
                .exchange(), 426, "APP_VERSION_MIS_MATCHED");
    }
}
