package io.trino.vault.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response with dynamic credentials from Vault.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VaultDynamicCredentialsResponse(
        @JsonProperty("lease_id") String leaseId,
        @JsonProperty("lease_duration") long leaseDuration,
        @JsonProperty("renewable") boolean renewable,
        @JsonProperty("data") DynamicCredentialsData data) {
}
