/*
 * Supplies one fixed token given at construction; a null or empty token fails right there, and the
 * inherited rejection handling never offers a replacement.
 */
package io.trino.vault.auth;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;

public class StaticVaultTokenSupplier
        implements VaultTokenSupplier
{
    private final String token;

    public StaticVaultTokenSupplier(String token)
    {
        checkArgument(!isNullOrEmpty(token), "token is null or empty");
        this.token = token;
    }

    @Override
    public String get()
    {
        return token;
    }
}
