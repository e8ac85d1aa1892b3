package com.dalteria.security.providers.common;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * Verifies OIDC tokens (signed JWTs): signature against the provider's JWKS keys, expiry and
 * not-before with clock skew, issuer and audience; and reads their claims.
 */
public class OIDCTokenVerifier {

    private JWKSCache jwksCache;
    private String issuer;
    private String audience;
    private int clockSkewSeconds = 60;
    private SecurityProviderType providerType;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final OIDCTokenVerifier verifier = new OIDCTokenVerifier();

        public Builder jwksCache(JWKSCache jwksCache) { verifier.jwksCache = jwksCache; return this; }
        public Builder issuer(String issuer) { verifier.issuer = issuer; return this; }
        public Builder audience(String audience) { verifier.audience = audience; return this; }
        public Builder clockSkewSeconds(int seconds) { verifier.clockSkewSeconds = seconds; return this; }
        public Builder providerType(SecurityProviderType type) { verifier.providerType = type; return this; }

        public OIDCTokenVerifier build() {
            return verifier;
        }
    }

    /**
     * Checks signature, time window, issuer and audience (those configured).
     *
     * @return true when the token is valid
     * @throws SecurityProviderException naming the check that failed
     */
    public boolean verifyToken(String token) {
        SignedJWT jwt = parse(token);
        String keyId = jwt.getHeader().getKeyID();
        Optional<PublicKey> key = keyId != null ? jwksCache.getPublicKey(keyId) : jwksCache.getFirstPublicKey();
        try {
            JWSVerifier verifier = key.isEmpty() ? null
                    : key.get() instanceof RSAPublicKey rsa ? new RSASSAVerifier(rsa)
                    : key.get() instanceof ECPublicKey ec ? new ECDSAVerifier(ec) : null;
            if (verifier == null || !jwt.verify(verifier)) {
                throw SecurityProviderException.signatureInvalid(providerType);
            }
        } catch (JOSEException e) {
            throw SecurityProviderException.invalidToken(providerType, e.getMessage());
        }
        JWTClaimsSet claims = claims(jwt);
        Instant now = Instant.now();
        Date exp = claims.getExpirationTime();
        if (exp != null && now.isAfter(exp.toInstant().plusSeconds(clockSkewSeconds))) {
            throw SecurityProviderException.tokenExpired(providerType);
        }
        Date nbf = claims.getNotBeforeTime();
        if (nbf != null && now.isBefore(nbf.toInstant().minusSeconds(clockSkewSeconds))) {
            throw SecurityProviderException.invalidToken(providerType, "token not yet valid");
        }
        if (issuer != null && !issuer.isBlank() && !issuer.equals(claims.getIssuer())) {
            throw SecurityProviderException.issuerMismatch(providerType, issuer, claims.getIssuer());
        }
        if (audience != null && !audience.isBlank() && (claims.getAudience() == null || !claims.getAudience().contains(audience))) {
            throw SecurityProviderException.audienceMismatch(providerType, audience, String.valueOf(claims.getAudience()));
        }
        return true;
    }

    private SignedJWT parse(String token) {
        try {
            return SignedJWT.parse(token);
        } catch (ParseException e) {
            throw SecurityProviderException.invalidToken(providerType, e.getMessage());
        }
    }

    private JWTClaimsSet claims(SignedJWT jwt) {
        try {
            return jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            throw SecurityProviderException.invalidToken(providerType, e.getMessage());
        }
    }

    private JWTClaimsSet claims(String token) {
        return claims(parse(token));
    }

    public Map<String, Object> extractAllClaims(String token) {
        return claims(token).getClaims();
    }

    public String extractStringClaim(String token, String claim) {
        Object value = claims(token).getClaim(claim);
        return value == null ? null : value.toString();
    }

    /** A claim holding a list, or a space- or comma-separated string, as a list (empty when absent). */
    public List<String> extractListClaim(String token, String claim) {
        Object value = claims(token).getClaim(claim);
        List<String> values = new ArrayList<>();
        if (value instanceof Collection<?> items) {
            items.forEach(item -> values.add(String.valueOf(item)));
        } else if (value != null && !value.toString().isBlank()) {
            values.addAll(Arrays.asList(value.toString().trim().split("[,\\s]+")));
        }
        return values;
    }

    public String extractSubject(String token) {
        return claims(token).getSubject();
    }

    public Instant extractExpiration(String token) {
        Date exp = claims(token).getExpirationTime();
        return exp == null ? null : exp.toInstant();
    }
}
