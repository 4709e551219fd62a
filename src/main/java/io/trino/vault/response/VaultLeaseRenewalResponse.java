package io.trino.vault.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Представляет ответ Vault на запрос обновления аренды.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VaultLeaseRenewalResponse(
        @JsonProperty("lease_duration") long leaseDuration,
        @JsonProperty("renewable") boolean renewable) {
}
