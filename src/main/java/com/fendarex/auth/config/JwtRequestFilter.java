/*
 * Authenticates bearer-token requests and checks, per role, whether the caller may use the
 * requested path and HTTP method. The filter first rejects outdated client versions, then parses
 * the token through JwtTokenUtil and refuses it when Redis holds a value under the decrypted
 * person id. It then loads the user, confirms the token subject and asks the role-URL view whether
 * the decrypted role has rights to a normalized path. Requests without a bearer header pass
 * straight through, and business errors are written back as JSON with their code as the HTTP
 * status.
 */
package com.fendarex.auth.config;

import static com.fendarex.auth.util.Constant.DELETE;
import static com.fendarex.auth.util.Constant.GET;
import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;
import static com.fendarex.auth.util.Constant.LOGIN_TIME_OUT;
import static com.fendarex.auth.util.Constant.PATCH;
import static com.fendarex.auth.util.Constant.POST;
import static com.fendarex.auth.util.Constant.PUT;
import static com.fendarex.auth.util.Constant.UPGRADE_REQUIRED;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendarex.auth.dto.RoleDTO;
import com.fendarex.auth.exception.BusinessError;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.RoleURLViewRepository;
import com.fendarex.auth.service.ConfigService;
import com.fendarex.auth.service.RedisService;
import com.fendarex.auth.util.EncryptionDecryption;

import io.jsonwebtoken.ExpiredJwtException;

import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component
public class JwtRequestFilter implements WebFilter {

    @Autowired
    private JwtTokenUtil jwtTokenUtil;

    @Autowired
    private UserDetailsService jwtUserDetailsService;

    @Autowired
    @Lazy
    private EncryptionDecryption encryptionDecryption;

    @Autowired
    @Lazy
    private RoleURLViewRepository roleURLViewRepository;

    @Autowired
    @Lazy
    private RedisService redisService;

    @Value("${app.android.version}")
    private String androidVersion;

    @Value("${app.ios.version}")
    private String iosVersion;

    @Autowired
    @Lazy
    private ConfigService configService;

    private static final Log logger = LogFactory.getLog(JwtRequestFilter.class);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        final String requestTokenHeader = exchange.getRequest().getHeaders().getFirst("Authorization");
        final String appVersion = exchange.getRequest().getHeaders().getFirst("App-Version");
        // The upgrade error is thrown only when the header version is below both the Android and
        // the iOS minimum, so being at or above either one passes; a request with no App-Version
        // header skips the check. The throw sits outside the try below, so it is not turned into a
        // JSON body by this filter.
        if (Objects.nonNull(appVersion) && configService.compareVersions(appVersion, androidVersion) < 0 && configService.compareVersions(appVersion, iosVersion) < 0) {
            throw new BusinessException(UPGRADE_REQUIRED, "APP_VERSION_MIS_MATCHED");
        }
        if (requestTokenHeader != null && requestTokenHeader.startsWith("Bearer ")) {
            // 7 is the length of the "Bearer " prefix.
            String jwtToken = requestTokenHeader.substring(7);
            try {
                // An expired token normally makes the parser throw ExpiredJwtException before this
                // check can answer, and the catch below turns that into a session-timeout body
                // with status 401.
                if (jwtTokenUtil.isTokenExpired(jwtToken)) {
                    throw new BusinessException(LOGIN_TIME_OUT, "SESSION_TIME_OUT");
                }
                String username = jwtTokenUtil.extractUsername(jwtToken);
                Map<String, Object> claims = jwtTokenUtil.extractClaims(jwtToken);
                // The request is refused whenever Redis holds any non-null value under the
                // decrypted person id. Tokens without a PERSON_ID claim skip this check.
                if (claims.containsKey("PERSON_ID")) {
                    if (redisService.get(encryptionDecryption.decrypt((String) claims.get("PERSON_ID"))) != null) {
                        throw new BusinessException(INTERNAL_SERVER_ERROR, "PERSON_IS_NOT_LOGGED_IN");
                    }
                }

                // IS_MOBILE is written as an int by generateToken for iOS and Android logins only.
                // For those tokens ConfigService checks the VERSION header against the device
                // type.
                if (claims.containsKey("IS_MOBILE")) {
                    int deviceType = (int) claims.get("IS_MOBILE");
                    String version = exchange.getRequest().getHeaders().getFirst("VERSION");
                    configService.checkVersion(version, deviceType);
                }
                // A null username gives an empty Mono, so the flatMap never runs and the request
                // ends without reaching the chain or writing an error.
                return Mono.justOrEmpty(username)
                        .flatMap(user -> {
                            UserDetails userDetails = null;
                            try {
                                // The lookup goes through the blocking UserDetailsService type and
                                // is called directly inside the flatMap.
                                userDetails = jwtUserDetailsService.loadUserByUsername(user);
                            } catch (Exception e1) {
                                // Only a BusinessException is written back here, and its error
                                // code doubles as the HTTP status. A code that is not a valid
                                // status makes HttpStatus.valueOf throw, and the bare completed
                                // response is sent instead.
                                if (e1 instanceof BusinessException) {
                                    BusinessError errorResponse = new BusinessError(((BusinessException) e1).getErrCode(), ((BusinessException) e1).getErrMsg());
                                    ObjectMapper mapper = new ObjectMapper();
                                    byte[] errorBytes = new byte[0];
                                    try {
                                        errorBytes = mapper.writeValueAsBytes(errorResponse);
                                        ServerHttpResponse response = exchange.getResponse();
                                        response.setStatusCode(HttpStatus.valueOf(((BusinessException) e1).getErrCode()));
                                        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                                        DataBuffer buffer = response.bufferFactory().wrap(errorBytes);
                                        return response.writeWith(Mono.just(buffer));
                                    } catch (Exception ex) {
                                        return exchange.getResponse().setComplete();
                                    }
                                }
                            }
                            // The token is parsed again to compare its subject with the loaded
                            // user's name and to recheck expiry; a mismatch ends the request with
                            // 401.
                            if (jwtTokenUtil.validateToken(jwtToken, userDetails)) {

                                UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());

                                // A token built without a role has no ROLE_ID and is refused with
                                // 403, even though the user and subject checks passed.
                                String encryptedRoleId = (String) claims.get("ROLE_ID");
                                if (encryptedRoleId == null) {
                                    exchange.getResponse().setStatusCode(HttpStatus.FORBIDDEN);
                                    return exchange.getResponse().setComplete();
                                }

                                Long roleId;
                                try {
                                    // The claim must decrypt to a decimal number; a decrypt
                                    // failure or a non-numeric result is logged and answered with
                                    // 403.
                                    roleId = Long.valueOf(encryptionDecryption.decrypt(encryptedRoleId));
                                } catch (Exception ex) {
                                    Logger.getLogger(JwtRequestFilter.class.getName()).log(Level.SEVERE, null, ex);
                                    exchange.getResponse().setStatusCode(HttpStatus.FORBIDDEN);
                                    return exchange.getResponse().setComplete();
                                }

                                String roleName = (String) claims.get("ROLE");
                                // isAuthorized reads only the id from this DTO; the role name is
                                // carried along unused by the rights lookup.
                                RoleDTO role = new RoleDTO(roleId, roleName);

                                return isAuthorized(exchange, role)
                                        .flatMap(isAuthorized -> {
                                            // A role without rights for this method and path
                                            // template ends the request with 403 and an empty
                                            // body.
                                            if (!isAuthorized) {
                                                exchange.getResponse().setStatusCode(HttpStatus.FORBIDDEN);
                                                return exchange.getResponse().setComplete();
                                            }
                                            // The authentication is written into the Reactor
                                            // context of the downstream chain only, so later
                                            // filters and handlers read it through
                                            // ReactiveSecurityContextHolder.
                                            return chain.filter(exchange)
                                                    .contextWrite(ReactiveSecurityContextHolder.withAuthentication(authToken));
                                        });
                            } else {
                                // Reached when the subject differs from the loaded user's name or
                                // the token expired between the two checks.
                                exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
                                return exchange.getResponse().setComplete();
                            }
                        });
            } catch (Exception e) {
                // This catch sees only exceptions thrown before the Mono is returned; errors
                // raised inside the flatMap above travel as error signals and are not handled
                // here. An expired token gets a fixed session-timeout body with status 401,
                // whatever number LOGIN_TIME_OUT holds.
                if (e instanceof ExpiredJwtException) {
                    BusinessError errorResponse = new BusinessError(LOGIN_TIME_OUT, "SESSION_TIME_OUT");
                    ObjectMapper mapper = new ObjectMapper();
                    byte[] errorBytes = new byte[0];
                    try {
                        errorBytes = mapper.writeValueAsBytes(errorResponse);
                        ServerHttpResponse response = exchange.getResponse();
                        response.setStatusCode(HttpStatus.UNAUTHORIZED);
                        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                        DataBuffer buffer = response.bufferFactory().wrap(errorBytes);
                        return response.writeWith(Mono.just(buffer));
                    } catch (Exception ex) {
                        return exchange.getResponse().setComplete();
                    }
                } else if (e instanceof BusinessException) {
                    // Covers the session-timeout, not-logged-in and version errors thrown above,
                    // each answered with its own code as the status.
                    BusinessError errorResponse = new BusinessError(((BusinessException) e).getErrCode(), ((BusinessException) e).getErrMsg());
                    ObjectMapper mapper = new ObjectMapper();
                    byte[] errorBytes = new byte[0];
                    try {

                        errorBytes = mapper.writeValueAsBytes(errorResponse);
                        ServerHttpResponse response = exchange.getResponse();
                        response.setStatusCode(HttpStatus.valueOf(((BusinessException) e).getErrCode()));
                        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                        DataBuffer buffer = response.bufferFactory().wrap(errorBytes);
                        return response.writeWith(Mono.just(buffer));
                    } catch (Exception ex) {
                        return exchange.getResponse().setComplete();
                    }
                }
                // Anything else, for example a token with a bad signature or a malformed token
                // rejected by the parser, is logged and answered with 403.
                logger.error("error in jwtFilter :: JwtRequestFilter ", e);
                exchange.getResponse().setStatusCode(HttpStatus.FORBIDDEN);
                return exchange.getResponse().setComplete();
            }
        }
        // Without a bearer header the request continues unauthenticated, and the rules in the
        // security configuration decide access.
        return chain.filter(exchange);
    }

    /**
     * Builds a path template from the request path and asks the repository whether the role has
     * rights for that template and method code. Each non-empty segment is kept unless
     * isDynamicSegment flags it, in which case it becomes {v}. For example,
     * /hrms/employee/42/AbcdEfgh12345678 becomes /hrms/employee/{v}/{v}. The root path "/" yields
     * an empty template.
     */
    private Mono<Boolean> isAuthorized(ServerWebExchange exchange, RoleDTO role) {
        String requestUrl = exchange.getRequest().getPath().value();
        int apiType = getApiType(exchange.getRequest().getMethod().name());

        StringBuilder searchURL = new StringBuilder();
        String[] segments = requestUrl.split("/");
        for (String segment : segments) {
            if (!segment.isEmpty()) {
                if (isDynamicSegment(segment)) {
                    searchURL.append("/").append("{v}");
                } else {
                    searchURL.append("/").append(segment);
                }
            }
        }

        // hasRights runs when the Mono is subscribed, on the subscribing thread. A null result
        // makes fromCallable complete empty, and defaultIfEmpty turns that into a denial.
        return Mono.fromCallable(() -> roleURLViewRepository.hasRights(role.getId(), apiType, searchURL.toString()))
                .defaultIfEmpty(false);
    }

    /**
     * Maps the method name to the numeric codes from Constant. Any other method, such as HEAD or
     * OPTIONS, maps to 0 and is still passed to the rights lookup.
     */
    private int getApiType(String requestMethod) {
        switch (requestMethod) {
            case "GET":
                return GET;
            case "POST":
                return POST;
            case "DELETE":
                return DELETE;
            case "PUT":
                return PUT;
            case "PATCH":
                return PATCH;
            default:
                return 0;
        }
    }

    /**
     * A segment counts as a path variable when it is all digits, or when it has at least 16
     * characters of letters, digits, '-' and '_', optionally ending in '=', and contains both
     * upper and lower case letters. So "42" and "AbcdEfgh12345678" are dynamic, while "employee"
     * and a long lowercase-only slug stay literal.
     */
    private boolean isDynamicSegment(String segment) {
        if (segment.matches("\\d+")) {
            return true;
        }
        if (segment.length() >= 16 && segment.matches("^[A-Za-z0-9\\-_]+=*$")) {
            if (segment.matches(".*[A-Z].*") && segment.matches(".*[a-z].*")) {
                return true;
            }
        }
        return false;
    }
}
