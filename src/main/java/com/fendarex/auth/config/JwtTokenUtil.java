/*
 * Issues and reads HS512-signed JWTs with one configured secret. Login tokens last three days and
 * carry the email, an encrypted person id and optional role, company, branch and device claims.
 * Reset tokens last fifteen minutes and carry a single data string. Every read parses and verifies
 * the token again, so a bad signature or an expired token makes the read throw. The reset-side
 * helpers turn expiry into null or a URL_EXPIRED error, while JwtRequestFilter relies on the raw
 * exception.
 */
package com.fendarex.auth.config;

import static com.fendarex.auth.util.Constant.ANDROID;
import static com.fendarex.auth.util.Constant.FAILURE_CODE;
import static com.fendarex.auth.util.Constant.IOS;
import static com.fendarex.auth.util.Constant.UNAUTHORIZED;

import com.fendarex.auth.dto.PersonRoleViewDTO;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.ActivationRequestRepository;
import com.fendarex.auth.util.EncryptionDecryption;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenUtil implements Serializable {

    /**
     * The configured string is the HMAC key for both signing and parsing, so changing it makes
     * every outstanding token fail verification.
     */
    @Value("${token.extract.key}")
    private String secretKey;

    private static final long EXPIRATION_TIME = 259_200_000; // 3 Day
    private static final long RESET_PASSWORD_EXPIRATION = 900_000L;  // 15 min

    @Autowired
    @Lazy
    private EncryptionDecryption encryptionDecryption;
    @Autowired
    @Lazy
    private ActivationRequestRepository activationRequestRepository;

    // Extract username from token
    public String extractUsername(String token) {
        return extractClaim(token, Claims::getSubject);
    }

    public String extractDataFromToken(String token) {
        // Returns null once the token has expired; otherwise it parses again to read the data
        // claim set by generateResetToken.
        if (!isExpiredOrRefusedAsExpired(token)) {
            Claims claims = Jwts.parser().setSigningKey(secretKey).parseClaimsJws(token).getBody();
            return claims.get("data", String.class);
        }
        return null;
    }

    // Extract all claims from token
    private Claims extractAllClaims(String token) {
        return Jwts.parser().setSigningKey(secretKey).parseClaimsJws(token).getBody();
    }

    // Extract a specific claim
    private <T> T extractClaim(String token, Function<Claims, T> claimsResolver) {
        Claims claims = extractAllClaims(token);
        return claimsResolver.apply(claims);
    }

    // Generate token
    public String generateToken(String email, Long id, Long personId, PersonRoleViewDTO role, Long companyId, Long branchId, int deviceType) throws Exception {
        // The subject and EMAIL both hold the email, and PERSON_ID is always written. The optional
        // claims below are added only when their value is present.
        JwtBuilder builder = Jwts.builder()
                .claim("EMAIL", email)
                .claim("PERSON_ID", encryptionDecryption.encrypt(personId))
                .setSubject(email)
                .setIssuedAt(new Date(System.currentTimeMillis()))
                .setExpiration(new Date(System.currentTimeMillis() + EXPIRATION_TIME))
                .signWith(SignatureAlgorithm.HS512, secretKey);

        if (id != null) {
            builder.claim("ID", encryptionDecryption.encrypt(id));
        }
        if (role != null) {
            // ROLE_ID is stored exactly as the role returns it, unlike HIERARCHY, while
            // JwtRequestFilter decrypts it and answers 403 on failure. So getRoleId has to supply
            // the already encrypted form.
            builder.claim("ROLE_ID", role.getRoleId());
            builder.claim("HIERARCHY", encryptionDecryption.encrypt(role.getHierarchy()));
            builder.claim("ROLE", role.getName());
        }
        if (Objects.nonNull(companyId)) {
            builder.claim("COMPANY_ID", encryptionDecryption.encrypt(companyId));
        }
        if (Objects.nonNull(branchId)) {
            builder.claim("BRANCH_ID", encryptionDecryption.encrypt(branchId));
        }
        // Only iOS and Android logins get IS_MOBILE, which is what makes JwtRequestFilter run its
        // version check for those tokens alone.
        if (deviceType == IOS || deviceType == ANDROID) {
            builder.claim("IS_MOBILE", deviceType);
        }

        // Build and return the JWT
        return builder.compact();

    }


    public String generateResetToken(String data) {
        // The same string is both the subject and the data claim, so validateToken(String) and
        // extractDataFromToken return the same value for a live token.
        return Jwts.builder()
                .claim("data", data)
                .setSubject(data)
                .setIssuedAt(new Date(System.currentTimeMillis()))
                .setExpiration(new Date(System.currentTimeMillis() + RESET_PASSWORD_EXPIRATION))
                .signWith(SignatureAlgorithm.HS512, secretKey)
                .compact();
    }

    // Token validation logic
    public boolean validateToken(String token, UserDetails userDetails) {
        String username = extractUsername(token);
        // Expects a non-null user. extractUsername already throws on a forged or expired token
        // before the expiry check here runs.
        return (username.equals(userDetails.getUsername()) && !isTokenExpired(token));
    }

    public String validateToken(String token) {
        // Returns the reset token's subject, or throws URL_EXPIRED for an expired token.
        if (isExpiredOrRefusedAsExpired(token)) throw new BusinessException(FAILURE_CODE, "URL_EXPIRED");
        return extractUsername(token);
    }

    // Check if token is expired
    public boolean isTokenExpired(String token) {
        // A token whose expiry equals the current instant is not yet counted as expired, since
        // before is strict.
        return extractExpiration(token).before(new Date());
    }

    // The parser refuses an expired token before isTokenExpired can answer; the filter relies on that
    // exception, the reset and validate calls take it as expired
    private boolean isExpiredOrRefusedAsExpired(String token) {
        try {
            return isTokenExpired(token);
        } catch (ExpiredJwtException e) {
            return true;
        }
    }

    // Extract expiration date
    public Date extractExpiration(String token) {
        return extractClaim(token, Claims::getExpiration);
    }

    public HashMap<String, Object> extractClaims(String token) {
        Claims claims = extractAllClaims(token);

        if (claims == null) {
            throw new BusinessException(UNAUTHORIZED, "Claims not found in token");
        }

        // Convert Claims to a HashMap
        HashMap<String, Object> claimMap = new HashMap<>();

        // Add each claim to the HashMap
        for (String key : claims.keySet()) {
            claimMap.put(key, claims.get(key)); // Add each key-value pair to the map
        }

        return claimMap;
    }

    /**
     * Reads a fixed set of claims. generateToken never writes NAME, so it is null for tokens from
     * this class, and ID and IS_MOBILE are not copied.
     */
    public Map<String, Object> extractAllData(String token) {

        // Parse the token and get the claims
        Claims claims = Jwts.parser().setSigningKey(secretKey).parseClaimsJws(token).getBody();

        // Create a map to store the extracted data
        Map<String, Object> data = new HashMap<>();

        data.put("EMAIL", claims.getSubject()); // Email is stored in "subject"
        data.put("NAME", claims.get("NAME"));
        data.put("COMPANY_ID", claims.get("COMPANY_ID"));
        data.put("ROLE_ID", claims.get("ROLE_ID"));
        data.put("PERSON_ID", claims.get("PERSON_ID"));
        data.put("HIERARCHY", claims.get("HIERARCHY"));
        data.put("BRANCH_ID", claims.get("BRANCH_ID"));
        return data;
    }
}
