/*
 * Logs in to Vault with AppRole, sending the configured role id and a secret id to the configured
 * mount through VaultLoginMethod.loginAtMount. The secret id comes from
 * vault.auth.approle.secret-id when it is set; otherwise it is read from the secret id file on
 * each login.
 */
package io.trino.vault.auth;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.trino.vault.config.VaultConfig;
import io.trino.vault.http.VaultHttp;
import io.trino.vault.model.VaultErrorCodes;
import io.trino.vault.model.VaultToken;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

/**
 * Logs in with the AppRole auth method; a secret id file is read on every login.
 */
public final class AppRoleLoginMethod
        implements VaultLoginMethod
{
    private final VaultHttp http;
    private final VaultErrorCodes errorCodes;
    private final String mount;
    private final String roleId;
    /**
     * VaultConfig's checks make exactly one of secretId and secretIdFile present.
     */
    private final Optional<String> secretId;
    private final Optional<Path> secretIdFile;

    @Inject
    public AppRoleLoginMethod(VaultConfig config, VaultHttp http, VaultErrorCodes errorCodes)
    {
        this.http = requireNonNull(http, "http is null");
        this.errorCodes = requireNonNull(errorCodes, "errorCodes is null");
        this.mount = config.getAppRoleMount();
        // This cannot throw once VaultConfig has accepted an AppRole setup, since the role id is
        // required then.
        this.roleId = config.getAppRoleRoleId().orElseThrow();
        this.secretId = config.getAppRoleSecretId();
        this.secretIdFile = config.getAppRoleSecretIdFile().map(File::toPath);
    }

    @Override
    public VaultToken login()
    {
        // The file is read lazily on each login, so a secret id that is replaced on disk is used
        // by the next login without a restart.
        String secret = secretId.orElseGet(() -> VaultSecretFile.read(secretIdFile.orElseThrow(), "AppRole secret id file", errorCodes));
        return VaultLoginMethod.loginAtMount(http, mount, ImmutableMap.of("role_id", roleId, "secret_id", secret), description(), errorCodes);
    }

    @Override
    public String description()
    {
        // The description is passed to loginAtMount with each login request.
        return format("AppRole login at mount %s", mount);
    }
}
