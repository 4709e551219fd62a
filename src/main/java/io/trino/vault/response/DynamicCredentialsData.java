package io.trino.vault.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Dynamic credentials (username and password) issued for a database role.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DynamicCredentialsData(
        @JsonProperty("username") String username,
        @JsonProperty("password") String password) {
    /**
     * Overrides the generated record toString so that printing or logging these credentials shows
     * the username but never the password.
     */
    @Override
    public String toString() {
        return String.format("DynamicCredentialsData{username=%s}", username);
    }
}
