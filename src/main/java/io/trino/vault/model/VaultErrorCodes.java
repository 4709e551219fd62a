/*
 * Pairs the two Trino error codes VaultHttp reports: unavailable for transport failures and
 * retryable statuses, refused for other failures.
 */
package io.trino.vault.model;

import io.trino.spi.ErrorCodeSupplier;

import static java.util.Objects.requireNonNull;

/**
 * Error codes reported for Vault transport failures.
 */
public record VaultErrorCodes(ErrorCodeSupplier unavailable, ErrorCodeSupplier refused)
{
    public VaultErrorCodes
    {
        unavailable = requireNonNull(unavailable, "unavailable is null");
        refused = requireNonNull(refused, "refused is null");
    }
}
