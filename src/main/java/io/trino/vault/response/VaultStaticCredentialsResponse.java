package io.trino.vault.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Ответ Vault со статическими учётными данными.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VaultStaticCredentialsResponse(
        @JsonProperty("data") StaticCredentialsData data) {
}
