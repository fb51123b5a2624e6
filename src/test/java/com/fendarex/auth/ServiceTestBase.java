/*
 * Supplies what the test classes build on: calls with or without a token, sign-up and OTP
 * verification, login, claim reading, and waiting for outgoing mail or SMS. JUnit makes a new
 * instance per test method, so each test gets its own email and contact and never sees another
 * test's account.
 */
package com.fendarex.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendarex.auth.config.JwtTokenUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The service on a random port against MariaDB (database fendarex_auth_test) and Redis, with the
 * email service and the SMS gateway played by one MockWebServer that keeps what it receives.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/fendarex_auth_test?createDatabaseIfNotExist=true")
public abstract class ServiceTestBase {

    /**
     * The password each helper signs up and logs in with.
     */
    static final String PASSWORD = "secret-1";
    /**
     * Started once in the static block, before Spring reads its port in outsideServers, and shared
     * by all test classes in the JVM.
     */
    static final MockWebServer outside = new MockWebServer();
    /**
     * Written by MockWebServer's thread and scanned and pruned by the tests, hence a copy-on-write
     * list that allows removal while iterating.
     */
    static final List<RecordedRequest> received = new CopyOnWriteArrayList<>();

    static {
        outside.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                received.add(request);
                // A default MockResponse is an empty 200, so each outgoing mail and SMS succeeds.
                return new MockResponse();
            }
        });
        try {
            outside.start();
        } catch (IOException e) {
            // A failed start fails class loading, so no test runs without the server.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void outsideServers(DynamicPropertyRegistry registry) {
        // Both properties point at the same server; awaitMessage tells mail from SMS by request
        // path.
        String url = "http://127.0.0.1:" + outside.getPort();
        registry.add("email.service.url", () -> url);
        registry.add("sms.service.url", () -> url);
    }

    @Autowired
    WebTestClient client;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    JwtTokenUtil jwtTokenUtil;

    final String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.io";
    /**
     * A 10-digit number from 6000000000 up to 9999999998: Math.random() 0.5 gives 6000000000 +
     * 1999999999 (the cast drops .5) = 7999999999.
     */
    final String contact = String.valueOf(6_000_000_000L + (long) (Math.random() * 3_999_999_999L));

    WebTestClient.ResponseSpec call(HttpMethod method, String uri, String token, Object body) {
        WebTestClient.RequestBodySpec request = client.method(method).uri(uri);
        // With token null no Authorization header is sent, and with body null no body.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return body == null ? request.exchange() : request.bodyValue(body).exchange();
    }

    WebTestClient.ResponseSpec post(String uri, Object body) {
        return call(HttpMethod.POST, uri, null, body);
    }

    /** The data of a 200 answer. */
    JsonNode data(WebTestClient.ResponseSpec response) {
        // Fails the test unless the status is 200, then returns the JSON's data node.
        return response.expectStatus().isOk().expectBody(JsonNode.class).returnResult().getResponseBody().get("data");
    }

    void expectError(WebTestClient.ResponseSpec response, int status, String errMsg) {
        // errMsg is the field BusinessExceptionHandler writes from BusinessError.
        response.expectStatus().isEqualTo(status).expectBody().jsonPath("$.errMsg").isEqualTo(errMsg);
    }

    String otp(String key) {
        // Reads the OTP straight from Redis under OTP_ plus the key; the contact's key is +91
        // followed by the number.
        return redis.opsForValue().get("OTP_" + key);
    }

    void signUp() {
        post("/auth/api/sign-up", Map.of("email", email, "contact", contact, "password", PASSWORD)).expectStatus().isOk();
    }

    WebTestClient.ResponseSpec verify(String emailOtp, String contactOtp) {
        return post("/auth/api/verify-otp", Map.of("email", email, "contact", contact, "emailOtp", emailOtp, "contactOtp", contactOtp));
    }

    JsonNode verify() {
        // Verifies with the OTPs currently in Redis for the email and for +91 plus the contact.
        return data(verify(otp(email), otp("+91" + contact)));
    }

    /** Signs up and verifies a new person; returns the PersonInfo id. */
    long verifiedPerson() {
        signUp();
        verify();
        // person_info_id is the join column of ActivationRequest.personInfo, set by the time
        // verification has answered.
        return jdbc.queryForObject("select person_info_id from activation_request where email = ?", Long.class, email);
    }

    JsonNode login(String username, String password, int deviceType) {
        // deviceType goes as a header; data() fails the test on any non-200 login.
        return data(client.post().uri("/auth/api/login").header("deviceType", String.valueOf(deviceType))
                .bodyValue(Map.of("username", username, "password", password)).exchange());
    }

    String token() {
        // Each call is a new login with deviceType 1, so a token taken after SQL changes reflects
        // them.
        return login(email, PASSWORD, 1).get("jwtToken").asText();
    }

    Map<String, Object> claims(String token) {
        return jwtTokenUtil.extractClaims(token);
    }

    /** Waits for the email service's or the SMS gateway's request that holds all the texts; returns its decoded body. */
    String awaitMessage(String path, String... texts) throws InterruptedException {
        // Up to 100 rounds 100 ms apart, about 10 seconds, since messages leave without the
        // request waiting for them.
        for (int i = 0; i < 100; i++) {
            for (RecordedRequest request : received) {
                // clone() reads a copy, so the buffer stays whole for later scans; URL-decoding
                // turns form bodies back into plain text, e.g. %2B91 into +91.
                String body = URLDecoder.decode(request.getBody().clone().readUtf8(), StandardCharsets.UTF_8);
                if (path.equals(request.getPath()) && Arrays.stream(texts).allMatch(body::contains)) {
                    // Removing the match means a later call can't return the same message again.
                    received.remove(request);
                    return body;
                }
            }
            Thread.sleep(100);
        }
        // Names the path and texts so a failure shows what was awaited.
        throw new AssertionError("nothing sent to " + path + " with " + Arrays.toString(texts));
    }
}
