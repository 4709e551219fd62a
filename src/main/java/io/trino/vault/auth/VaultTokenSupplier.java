package io.trino.vault.auth;

import java.util.Optional;

/**
 * Supplies the Vault tokens Trino authenticates to Vault with.
 */
public interface VaultTokenSupplier
{
    /**
     * Returns the token to authenticate the next request with.
     */
    String get();

    /**
     * Asks for the token to retry a request rejected by Vault after the given token was supplied.
     * Returning {@link Optional#empty()} reports the rejection as it is.
     */
    default Optional<String> tokenAfterRejection(String rejectedToken)
    {
        return Optional.empty();
    }
}
