/*
 * Holds the static username, password and ttl read from a JSON body, ignoring any fields it does
 * not declare.
 */
package io.trino.vault.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Статические учётные данные (имя пользователя, пароль, ttl).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record StaticCredentialsData(
        @JsonProperty("username") String username,
        @JsonProperty("password") String password,
        @JsonProperty("ttl") Double ttl) {
    @Override
    public String toString() {
        // Leaves out the password so printing this record does not expose it.
        return String.format("StaticCredentialsData{username=%s, ttl=%s}", username, ttl);
    }
}
