/*
 * Maps a Vault login JSON body to its auth section, which carries the client token, lease duration
 * and renewable flag and skips unknown fields.
 */
package io.trino.vault.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Представляет ответ Vault на вход в систему.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VaultLoginResponse(@JsonProperty("auth") Auth auth)
{
    /**
     * Информация об аутентификации.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Auth(
            @JsonProperty("client_token") String clientToken,
            @JsonProperty("lease_duration") long leaseDuration,
            @JsonProperty("renewable") boolean renewable) {
        @Override
        public String toString() {
            // Leaves out clientToken so printing this record does not expose the token.
            return String.format("Auth{leaseDuration=%s, renewable=%s}", leaseDuration, renewable);
        }
    }
}
