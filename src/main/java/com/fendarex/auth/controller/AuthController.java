/*
 * Exposes the authentication REST endpoints: sign-up and OTP verification, password login and role
 * selection, password-reset links, token and role checks, logout and an app version check. Each
 * handler takes its input from the JSON body, from headers or from the bearer token via
 * CommonUtil. Where the service records them, it adds the client IP and MAC address, then
 * delegates to ActivationService, JwtTokenUtil or ConfigService. Failures are raised as
 * BusinessException with a numeric code. Successes are built with ResponseEntity.ok, so the
 * ApiResponse status field (201 or 202 in some handlers) can differ from the HTTP status.
 */
package com.fendarex.auth.controller;

import static com.fendarex.auth.util.Constant.FAILURE_CODE;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fendarex.auth.config.JwtTokenUtil;
import com.fendarex.auth.dto.ActivationRequestDTO;
import com.fendarex.auth.dto.TokenDetailsDTO;
import com.fendarex.auth.entity.JwtRequest;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.service.ActivationService;
import com.fendarex.auth.service.ConfigService;
import com.fendarex.auth.util.ApiResponse;
import com.fendarex.auth.util.CommonUtil;

import java.util.Objects;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * CORS accepts requests from any origin for every endpoint under /auth/api.
 */
@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/auth/api")
public class AuthController {

    @Autowired
    @Lazy
    private ActivationService activationService;

    @Autowired
    @Lazy
    private JwtTokenUtil jwtTokenUtil;

    /**
     * Not lazy, so an authentication manager bean must exist when this controller is created;
     * login relies on it to check credentials.
     */
    @Autowired
    private ReactiveAuthenticationManager authenticationManager;

    @Autowired
    @Lazy
    private ObjectMapper objectMapper;

    @Autowired
    @Lazy
    private CommonUtil commonUtil;

    @Autowired
    @Lazy
    private ConfigService configService;

    @PostMapping("/sign-up")
    public ResponseEntity<ApiResponse<ActivationRequestDTO>> signUp(ServerHttpRequest request,@RequestBody ActivationRequestDTO activationRequestDTO) {
        // Registration runs synchronously before the response is built; the body echoes the
        // request DTO as sent, with status field 201 while the HTTP status stays 200.
        activationService.signUp(activationRequestDTO, CommonUtil.getClientIpAddress(request),CommonUtil.getClientMacAddress(request));
        return ResponseEntity.ok().body(new ApiResponse<>(true, HttpStatus.CREATED.value(), "Account Registered Successfully", activationRequestDTO,1));
    }

    @PostMapping("/verify-otp")

    public ResponseEntity<ApiResponse<ActivationRequestDTO>> verifyOtp(ServerHttpRequest request,@RequestBody ActivationRequestDTO activationRequestDTO) {
        // verifyOTP runs before the response is built, so any exception it throws replaces the
        // ACCOUNT_VERIFIED response; its return value becomes the response data.
        return ResponseEntity.ok().body(new ApiResponse<>(true, HttpStatus.OK.value(), "ACCOUNT_VERIFIED", activationService.verifyOTP(activationRequestDTO, CommonUtil.getClientIpAddress(request),CommonUtil.getClientMacAddress(request)),0));

    }

    @PostMapping("/login")
    public Mono<ResponseEntity<ApiResponse<ActivationRequestDTO>>> login(ServerHttpRequest request,@RequestBody JwtRequest authenticationRequest) {

        String username = authenticationRequest.getUsername();
        String password = authenticationRequest.getPassword();

        // Missing credentials are emitted as an error signal through the returned Mono rather than
        // thrown from the method.
        if (Objects.isNull(username) || Objects.isNull(password)) {
            return Mono.error(new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Username or password must be provided"));
        }
        // The optional deviceType header defaults to 0 when absent; "2" gives 2, while a
        // non-numeric value such as "abc" makes Integer.valueOf throw NumberFormatException before
        // authentication starts.
        Integer deviceType = Integer.valueOf(Objects.nonNull(request.getHeaders().getFirst("deviceType")) ? request.getHeaders().getFirst("deviceType") : "0") ;
        // logIn runs only after authentication emits a result; a failed authentication skips both
        // flatMap and map. contextWrite places the Authentication in the Reactor context of
        // logIn's publisher, so ReactiveSecurityContextHolder lookups inside it see the
        // authenticated user.
        return authenticate(username, password)
                .flatMap(auth -> activationService.logIn(username,CommonUtil.getClientIpAddress(request),CommonUtil.getClientMacAddress(request),deviceType)
                        .contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth))
                )
                .map(activationRequestDTO ->
                        ResponseEntity.ok(new ApiResponse<>(true, HttpStatus.OK.value(), "LOGIN_SUCCESSFULLY", activationRequestDTO,0))
                );
    }

    /**
     * Wraps the raw credentials in an unauthenticated token and lets the configured manager
     * decide; the returned Mono does nothing until login's chain is subscribed.
     */
    private Mono<Authentication> authenticate(String username, String password) {
        return this.authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
    }


    @PostMapping("/forgot-password")
    public ResponseEntity<ApiResponse<String>> forgotPassword(@RequestBody ObjectNode map) throws JsonProcessingException {
        String data = objectMapper.readValue(map.get("data").toString(), String.class);
        activationService.generateResetPasswordURL(data);
        return ResponseEntity.ok(new ApiResponse<>(true, HttpStatus.OK.value(), "SUCCESS", "RESET_PASSWORD_URL_SENT_SUCCESSFULLY",1));

    }

    @PostMapping("/validate-reset-token")
    public ResponseEntity<ApiResponse<String>> validateResetToken(@RequestBody ObjectNode map) throws JsonProcessingException {
        // Same unquoting as in forgotPassword; the check below covers a JSON null as well as blank
        // text, so {"token":"  "} ends in INVALID_TOKEN.
        String token = objectMapper.readValue(map.get("token").toString(), String.class);
        if (Objects.isNull(token) || token.isBlank()) {
            throw new BusinessException(FAILURE_CODE, "INVALID_TOKEN");
        }
        String data = activationService.validateResetPasswordToken(token);
        return ResponseEntity.ok(new ApiResponse<>(true, HttpStatus.OK.value(), "URL_VALIDATION_SUCCESSFUL", data,1));

    }

    @PostMapping("/reset-password")
    public ResponseEntity<ApiResponse<String>> updatePassword(@RequestBody ObjectNode map) throws JsonProcessingException {
        String token = objectMapper.readValue(map.get("token").toString(), String.class);
        String newPassword = objectMapper.readValue(map.get("newPassword").toString(), String.class);
        // The token is decoded before any update, so a token that yields no data stops here with
        // URL_EXPIRED and updatePassword is never called.
        String data = jwtTokenUtil.extractDataFromToken(token);
        if (Objects.isNull(data)) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR.value(), "URL_EXPIRED");
        }
        activationService.updatePassword(data, newPassword);

        return ResponseEntity.ok(new ApiResponse<>(true, HttpStatus.CREATED.value(), "UPDATED_SUCCESSFULLY", "PASSWORD_RESET_SUCCESSFULLY",1));
    }

    @PostMapping("/resend-otp")
    public ResponseEntity<ApiResponse<String>> resendOtp(@RequestBody ActivationRequestDTO activationRequestDTO) {
        activationService.reSendOTP(activationRequestDTO);
        // Responds with null data; success depends only on reSendOTP returning without an
        // exception.
        return ResponseEntity.ok().body(new ApiResponse<>(true, HttpStatus.OK.value(), "OTP_SENT_SECCESS", null,0));
    }

    @GetMapping("/validate-token")
    public ResponseEntity<ApiResponse<String>> validateToken(@RequestParam(value = "token") String token) {
        // The return value of validateToken is not used; the VALID_TOKEN response is sent unless
        // that call throws.
        jwtTokenUtil.validateToken(token);
        return ResponseEntity.ok().body(new ApiResponse<>(true, HttpStatus.OK.value(), "VALID_TOKEN", null,0));
    }


    @PostMapping("/validate-role")
    public void validateRole(ServerHttpRequest request,@RequestBody ObjectNode map) throws Exception {
        String url = objectMapper.readValue(map.get("url").toString(), String.class);
        TokenDetailsDTO tokenData = commonUtil.getDataFromToken(request);
        // Token fields are checked before the url, so a request with both a bad token and an empty
        // url reports UNAUTHORIZED_ACCESS.
        if (Objects.isNull(tokenData.getPersonId()) || Objects.isNull(tokenData.getEmail()) || Objects.isNull(tokenData.getRoleId())) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "UNAUTHORIZED_ACCESS");
        }
        if (Objects.isNull(url) || url.isEmpty()) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR.value(), "INVALID_ROLE");
        }

        activationService.isAuthorized(url, tokenData.getRoleId());
    }


    @PostMapping("/login/select-role")
    public Mono<ResponseEntity<ApiResponse<ActivationRequestDTO>>> selectRoleAndLogin(ServerHttpRequest request, @RequestBody @Valid JwtRequest authenticationRequest) throws Exception {

        String encryptedRoleId = authenticationRequest.getEncryptedRoleId();
        TokenDetailsDTO tokenData = commonUtil.getDataFromToken(request);
        if (Objects.isNull(tokenData.getPersonId()) || Objects.isNull(tokenData.getEmail())) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "UNAUTHORIZED_ACCESS");
        }

        if (Objects.isNull(encryptedRoleId)) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "INVALID_ROLE");
        }
        Integer deviceType = Integer.valueOf(Objects.nonNull(request.getHeaders().getFirst("deviceType")) ? request.getHeaders().getFirst("deviceType") : "0") ;
        // setRoleAndLogin is called while this method runs, before Mono.just, so its exceptions
        // are thrown directly rather than emitted through the returned Mono.
        return Mono.just(ResponseEntity.ok(new ApiResponse<>(true, HttpStatus.ACCEPTED.value(), "LOGIN_SUCCESSFULLY",  activationService.setRoleAndLogin(tokenData.getEmail(), encryptedRoleId, CommonUtil.getClientIpAddress(request), CommonUtil.getClientMacAddress(request),deviceType),0)));
    }

    @PostMapping("/logout")
    public Mono<ResponseEntity<ApiResponse<String>>> logout(ServerHttpRequest request) throws Exception {
        // Token data is read and checked first, so a request lacking person id or email never
        // reaches activationService.logout.
        TokenDetailsDTO tokenData = commonUtil.getDataFromToken(request);
        if (Objects.isNull(tokenData.getPersonId()) || Objects.isNull(tokenData.getEmail())) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "UNAUTHORIZED_ACCESS");
        }

        ReactiveSecurityContextHolder.clearContext();

        activationService.logout(tokenData.getPersonId(), CommonUtil.getClientIpAddress(request), CommonUtil.getClientMacAddress(request));
        return Mono.just(ResponseEntity.ok(new ApiResponse<>(true, HttpStatus.OK.value(), "LOGOUT_SUCCESSFULLY", null,0)));
    }

    @GetMapping("/check-version")
    public void checkAppVersion(ServerHttpRequest request){
        // The version header is required; when absent the request fails with code 426 before
        // ConfigService is consulted, and deviceType is parsed as in login.
        String version = request.getHeaders().getFirst("version");

        if (Objects.isNull(version))
            throw new BusinessException(HttpStatus.UPGRADE_REQUIRED.value(), "INVALID_VERSION");

        Integer deviceType = Integer.valueOf(Objects.nonNull(request.getHeaders().getFirst("deviceType")) ? request.getHeaders().getFirst("deviceType") : "0") ;
        // As a void endpoint, a passing check answers with an empty body, so any rejection has to
        // come from checkVersion throwing.
        configService.checkVersion(version,deviceType);

    }

}
