package io.trino.vault.auth;

import com.google.inject.Inject;

import io.trino.vault.config.VaultConfig;
import io.trino.vault.model.VaultErrorCodes;

import java.nio.file.Path;

import static java.util.Objects.requireNonNull;

/**
 * Reads the token from vault.token-file on every call, so a rotated file is picked up without a
 * restart; keeps the default tokenAfterRejection, so rejections are reported as they are.
 */
public final class TokenFileVaultTokenSupplier
        implements VaultTokenSupplier
{
    private final Path tokenFile;
    private final VaultErrorCodes errorCodes;

    @Inject
    public TokenFileVaultTokenSupplier(VaultConfig config, VaultErrorCodes errorCodes)
    {
        this.tokenFile = config.getTokenFile().orElseThrow().toPath();
        this.errorCodes = requireNonNull(errorCodes, "errorCodes is null");
    }

    @Override
    public String get()
    {
        return VaultSecretFile.read(tokenFile, "Vault token file", errorCodes);
    }
}
