/*
 * Holds a Vault-issued username and password with their time to live, an optional lease id and a
 * renewable flag. The compact constructor rejects empty or missing parts, and toString leaves the
 * password out.
 */
package io.trino.vault.model;

import java.time.Duration;
import java.util.Optional;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

/**
 * Credentials issued by Vault. The password must not be logged.
 */
public record VaultCredentials(
        String username,
        String password,
        Duration ttl,
        Optional<String> leaseId,
        boolean renewable)
{
    public VaultCredentials
    {
        checkArgument(!isNullOrEmpty(username), "username is null or empty");
        checkArgument(!isNullOrEmpty(password), "password is null or empty");
        requireNonNull(ttl, "ttl is null");
        // A zero ttl is accepted; only negative durations are refused.
        checkArgument(!ttl.isNegative(), "ttl is negative");
        // A missing lease is expressed as Optional.empty(), never null.
        requireNonNull(leaseId, "leaseId is null");
    }

    /** Omits the password so logging cannot leak it. */
    @Override
    public String toString()
    {
        return format("VaultCredentials{username=%s, ttl=%s, leaseId=%s, renewable=%s}", username, ttl, leaseId, renewable);
    }
}
