/*
 * Logs in to Vault with the Kubernetes auth method by posting the configured role and a service
 * account JWT to the configured mount. The JWT is read from the configured file, or from the
 * default service account path, on each login, so a token replaced on disk is used by the next
 * login.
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

import static io.trino.vault.config.VaultConfig.DEFAULT_KUBERNETES_SERVICE_ACCOUNT_TOKEN_FILE;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

/**
 * Logs in with the Kubernetes auth method; the service account token is read on every login.
 */
public final class KubernetesLoginMethod
        implements VaultLoginMethod
{
    private final VaultHttp http;
    private final VaultErrorCodes errorCodes;
    private final String mount;
    private final String role;
    private final Path serviceAccountTokenFile;

    @Inject
    public KubernetesLoginMethod(VaultConfig config, VaultHttp http, VaultErrorCodes errorCodes)
    {
        this.http = requireNonNull(http, "http is null");
        this.errorCodes = requireNonNull(errorCodes, "errorCodes is null");
        this.mount = config.getKubernetesMount();
        // This cannot throw once VaultConfig has accepted a Kubernetes setup, because the role
        // must be set then.
        this.role = config.getKubernetesRole().orElseThrow();
        // When no token file is configured, the path in
        // DEFAULT_KUBERNETES_SERVICE_ACCOUNT_TOKEN_FILE is used.
        this.serviceAccountTokenFile = config.getKubernetesServiceAccountTokenFile()
                .map(File::toPath)
                .orElse(Path.of(DEFAULT_KUBERNETES_SERVICE_ACCOUNT_TOKEN_FILE));
    }

    @Override
    public VaultToken login()
    {
        // The file is read on every login rather than in the constructor, so a token rotated on
        // disk is sent by the next login.
        String jwt = VaultSecretFile.read(serviceAccountTokenFile, "Kubernetes service account token file", errorCodes);
        return VaultLoginMethod.loginAtMount(http, mount, ImmutableMap.of("role", role, "jwt", jwt), description(), errorCodes);
    }

    @Override
    public String description()
    {
        return format("Kubernetes login at mount %s", mount);
    }
}
