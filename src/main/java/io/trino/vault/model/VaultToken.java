package io.trino.vault.model;

import java.time.Duration;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

/**
 * A Vault client token. {@link #clientToken()} is the bearer credential: it must not be
 * logged.
 */
public record VaultToken(String clientToken, Duration ttl, boolean renewable)
{
    /**
     * Requires a non-empty client token and a non-null, non-negative ttl; a zero ttl is accepted.
     * renewable is not checked.
     */
    public VaultToken
    {
        checkArgument(!isNullOrEmpty(clientToken), "clientToken is null or empty");
        requireNonNull(ttl, "ttl is null");
        checkArgument(!ttl.isNegative(), "ttl is negative");
    }

    /** Omits the client token so logging cannot leak it. */
    @Override
    public String toString()
    {
        return format("VaultToken{ttl=%s, renewable=%s}", ttl, renewable);
    }
}
