/*
 * Holds the error messages from a Vault JSON error body, ignoring other fields.
 */
package io.trino.vault.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VaultErrorResponse(@JsonProperty("errors") List<String> errors) {
    public VaultErrorResponse(List<String> errors) {
        // A missing errors field becomes an empty list; otherwise the list is copied immutably.
        this.errors = errors == null ? ImmutableList.of() : ImmutableList.copyOf(errors);
    }
}
