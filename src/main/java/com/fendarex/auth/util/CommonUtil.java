/*
 * Pulls request data for the auth service: the client IP and a hardware address from a reactive
 * ServerHttpRequest, and the caller's identity from the Bearer JWT in the Authorization header.
 * The two static helpers use no bean state, and getClientMacAddress builds on getClientIpAddress,
 * returning the string UNKNOWN whenever a step fails. getDataFromToken needs the injected
 * JwtTokenUtil to parse claims and EncryptionDecryption to decrypt the id, hierarchy and password
 * claims before packing them into a TokenDetailsDTO.
 */
package com.fendarex.auth.util;

import static com.fendarex.auth.util.Constant.BRANCH_ID;
import static com.fendarex.auth.util.Constant.COMPANY_ID;
import static com.fendarex.auth.util.Constant.EMAIL;
import static com.fendarex.auth.util.Constant.HIERARCHY;
import static com.fendarex.auth.util.Constant.PASSWORD;
import static com.fendarex.auth.util.Constant.PERSON_ID;
import static com.fendarex.auth.util.Constant.ROLE;
import static com.fendarex.auth.util.Constant.ROLE_ID;
import static com.fendarex.auth.util.Constant.UNAUTHORIZED;
import static com.fendarex.auth.util.MsgConstant.UNAUTHORIZED_ACCESS;

import com.fendarex.auth.config.JwtTokenUtil;
import com.fendarex.auth.dto.TokenDetailsDTO;
import com.fendarex.auth.exception.BusinessException;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class CommonUtil {

    @Value("${token.extract.key}")
    private static String secretKey;

    @Autowired
    @Lazy
    private JwtTokenUtil jwtTokenUtil;

    @Autowired
    @Lazy
    private EncryptionDecryption encryptionDecryption;

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    public static String getClientIpAddress(ServerHttpRequest request) {
        return Optional.ofNullable(request.getHeaders().getFirst("X-Forwarded-For"))
                .map(ip -> ip.split(",")[0]) // Get the first IP if multiple are present
                .orElse(request.getRemoteAddress() != null ?
                        request.getRemoteAddress().getAddress().getHostAddress() : "UNKNOWN");
    }

    public static String getClientMacAddress(ServerHttpRequest request) {
        try {
            // Get the client IP address
            String clientIp = getClientIpAddress(request);

            // Returns early so the sentinel is never passed to InetAddress.getByName as a host
            // name.
            if ("UNKNOWN".equals(clientIp)) {
                return "UNKNOWN";
            }

            // Retrieve the InetAddress from the IP string
            InetAddress inetAddress = InetAddress.getByName(clientIp);

            // Retrieve the NetworkInterface associated with the InetAddress
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);

            // getByInetAddress searches this host's own interfaces, and null means none has the
            // address bound.
            if (networkInterface == null) {
                return "UNKNOWN";
            }

            // Get the hardware (MAC) address
            byte[] macArray = networkInterface.getHardwareAddress();

            if (macArray == null) {
                return "UNKNOWN";
            }

            // Format the MAC address in a human-readable format
            StringBuilder macStringBuilder = new StringBuilder();
            for (int i = 0; i < macArray.length; i++) {
                // Each byte becomes two upper-case hex digits with a dash after all but the last,
                // so bytes 0x00, 0x1A, 0xAB give "00-1A-AB". %X prints a negative byte as its
                // unsigned value.
                macStringBuilder.append(String.format("%02X%s", macArray[i], (i < macArray.length - 1) ? "-" : ""));
            }

            return macStringBuilder.toString();
        } catch (Exception e) {
            // Any lookup or formatting failure is printed and reported as UNKNOWN, so callers get
            // the sentinel instead of an exception.
            e.printStackTrace();
            return "UNKNOWN";
        }
    }

    public TokenDetailsDTO getDataFromToken(ServerHttpRequest request) throws Exception {
        try {
            String authorizationHeader = request.getHeaders().getFirst("Authorization");

            // Ensure the token exists and has the "Bearer " prefix
            if (Objects.isNull(authorizationHeader) || !authorizationHeader.startsWith("Bearer ")) {
                // A missing header, or one without the exact case-sensitive "Bearer " prefix, is
                // rejected with 401 before any parsing.
                throw new BusinessException(UNAUTHORIZED, UNAUTHORIZED_ACCESS);
            }

            // Seven is the length of "Bearer ", so "Bearer abc.def.ghi" leaves "abc.def.ghi".
            String token = authorizationHeader.substring(7); // Remove "Bearer " prefix

            // Extract claims from the token
            Map<String, Object> claims = jwtTokenUtil.extractAllData(token);

            // Decrypting necessary claims
            String password = getDecryptedString(claims, PASSWORD);
            // EMAIL and ROLE are read as plain strings while the other claims are decrypted. A
            // missing claim of either kind yields null. The DTO below takes role name first and
            // password last, so arguments must be matched by position.
            String email = (String) claims.get(EMAIL);
            Long companyId = getDecryptedLong(claims, COMPANY_ID);
            Long roleId = getDecryptedLong(claims, ROLE_ID);
            String roleName = (String) claims.get(ROLE);
            Long personId = getDecryptedLong(claims, PERSON_ID);
            Long branchId = getDecryptedLong(claims, BRANCH_ID);
            Integer hierarchy = getDecryptedInteger(claims, HIERARCHY);

            // Return the token details DTO
            return new TokenDetailsDTO(roleName, roleId, companyId, personId, branchId, hierarchy, email, password);
        } catch (ExpiredJwtException | MalformedJwtException |
                 SignatureException | UnsupportedJwtException |
                 IllegalArgumentException e) {
            // NumberFormatException from a decrypted id that is not numeric is an
            // IllegalArgumentException, so it is logged here too. BusinessException,
            // ClassCastException and decryption errors propagate without this log.
            logger.error("Invalid or expired JWT token", e);
            throw e; // Re-throwing exceptions related to invalid JWT
        }
    }

    /**
     * Decrypt and return a Long value from claims if it exists.
     */
    private Long getDecryptedLong(Map<String, Object> claims, String key) throws Exception {
        Object value = claims.get(key);
        // A present claim must be a String holding encrypted decimal text: decrypting to "42"
        // gives 42L, and non-numeric text throws NumberFormatException.
        return value != null ? Long.valueOf(encryptionDecryption.decrypt((String) value)) : null;
    }

    /**
     * Decrypt and return an Integer value from claims if it exists.
     */
    private Integer getDecryptedInteger(Map<String, Object> claims, String key) throws Exception {
        Object value = claims.get(key);
        // Same as getDecryptedLong but parsed with Integer.valueOf, so a decrypted value outside
        // the int range throws rather than wrapping.
        return value != null ? Integer.valueOf(encryptionDecryption.decrypt((String) value)) : null;
    }

    /**
     * Decrypt and return a String value from claims if it exists.
     */
    private String getDecryptedString(Map<String, Object> claims, String key) throws Exception {
        Object value = claims.get(key);
        // Returns the decrypted text without parsing; getDataFromToken uses it for the password
        // claim.
        return value != null ? encryptionDecryption.decrypt((String) value) : null;
    }
}
