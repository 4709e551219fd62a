package io.trino.vault.auth;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.airlift.json.JsonCodec;
import io.trino.vault.config.VaultConfig;
import io.trino.vault.http.VaultHttp;
import io.trino.vault.model.VaultErrorCodes;
import io.trino.vault.model.VaultToken;
import io.trino.vault.response.VaultLoginResponse;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import static io.airlift.json.JsonCodec.jsonCodec;
import static io.trino.vault.config.VaultConfig.DEFAULT_KUBERNETES_SERVICE_ACCOUNT_TOKEN_FILE;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

/**
 * Logs in with the Kubernetes auth method; the service account token is read on every login.
 */
public final class KubernetesLoginMethod
        implements VaultLoginMethod
{
    private static final JsonCodec<VaultLoginResponse> LOGIN_CODEC = jsonCodec(VaultLoginResponse.class);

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
        this.role = config.getKubernetesRole().orElseThrow(() -> new IllegalArgumentException("vault.auth.kubernetes.role is not set"));
        this.serviceAccountTokenFile = config.getKubernetesServiceAccountTokenFile()
                .map(File::toPath)
                .orElse(Path.of(DEFAULT_KUBERNETES_SERVICE_ACCOUNT_TOKEN_FILE));
    }

    @Override
    public VaultToken login()
    {
        String jwt = VaultSecretFile.read(serviceAccountTokenFile, "Kubernetes service account token file", errorCodes);
        URI uri = http.uri("auth", mount, "login");
        String operation = format("Failed to log in with %s at %s", description(), uri);
        VaultLoginResponse response = http.postCreatingSecret(uri, Optional.empty(), ImmutableMap.of("role", role, "jwt", jwt), LOGIN_CODEC, operation);
        return VaultLoginMethod.issuedToken(response, operation, errorCodes);
    }

    @Override
    public String description()
    {
        return format("Kubernetes login at mount %s", mount);
    }
}
