package io.trino.vault.auth;

import io.trino.vault.http.VaultHttp;
import io.trino.vault.http.VaultHttpException;
import io.trino.vault.model.VaultErrorCodes;
import io.trino.vault.model.VaultToken;
import io.trino.vault.response.VaultLoginResponse;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import static com.google.common.base.Strings.isNullOrEmpty;
import static io.airlift.json.JsonCodec.jsonCodec;
import static java.lang.Math.max;
import static java.lang.String.format;

/**
 * Obtains a fresh Vault token by authenticating Trino to Vault.
 */
public interface VaultLoginMethod
{
    /**
     * Authenticates Trino and returns the token issued by Vault.
     */
    VaultToken login();

    /**
     * Short human-readable description of the login method, for error messages and logs.
     */
    String description();

    /**
     * Posts the login body without a token to {@code auth/<mount>/login}, as an issuing request, and
     * returns the issued token.
     */
    static VaultToken loginAtMount(VaultHttp http, String mount, Map<String, Object> body, String description, VaultErrorCodes errorCodes)
    {
        URI uri = http.uri("auth", mount, "login");
        String operation = format("Failed to log in with %s at %s", description, uri);
        VaultLoginResponse response = http.postCreatingSecret(uri, Optional.empty(), body, jsonCodec(VaultLoginResponse.class), operation);
        return issuedToken(response, operation, errorCodes);
    }

    /**
     * Extracts the issued token from the login response, reporting a missing token
     * against the given operation description.
     */
    static VaultToken issuedToken(VaultLoginResponse response, String operation, VaultErrorCodes errorCodes)
    {
        VaultLoginResponse.Auth auth = (response == null) ? null : response.auth();
        if ((auth == null) || isNullOrEmpty(auth.clientToken())) {
            // Status 200 because the request itself succeeded; callers catching
            // VaultHttpException, such as renewal, treat this like a failed request.
            throw new VaultHttpException(errorCodes.refused(), 200, format(
                    "%s: response has no 'auth.client_token'", operation));
        }
        // A negative lease duration becomes zero, which LoginVaultTokenSupplier treats as due for
        // refresh at once.
        return new VaultToken(auth.clientToken(), Duration.ofSeconds(max(auth.leaseDuration(), 0L)), auth.renewable());
    }
}
