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
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

/**
 * Logs in with the AppRole auth method; a secret id file is read on every login.
 */
public final class AppRoleLoginMethod
        implements VaultLoginMethod
{
    private static final JsonCodec<VaultLoginResponse> LOGIN_CODEC = jsonCodec(VaultLoginResponse.class);

    private final VaultHttp http;
    private final VaultErrorCodes errorCodes;
    private final String mount;
    private final String roleId;
    private final Optional<String> secretId;
    private final Optional<Path> secretIdFile;

    @Inject
    public AppRoleLoginMethod(VaultConfig config, VaultHttp http, VaultErrorCodes errorCodes)
    {
        this.http = requireNonNull(http, "http is null");
        this.errorCodes = requireNonNull(errorCodes, "errorCodes is null");
        this.mount = config.getAppRoleMount();
        this.roleId = config.getAppRoleRoleId().orElseThrow(() -> new IllegalArgumentException("vault.auth.approle.role-id is not set"));
        this.secretId = config.getAppRoleSecretId();
        this.secretIdFile = config.getAppRoleSecretIdFile().map(File::toPath);
    }

    @Override
    public VaultToken login()
    {
        String secret = secretId.orElseGet(() -> VaultSecretFile.read(secretIdFile.orElseThrow(), "AppRole secret id file", errorCodes));
        URI uri = http.uri("auth", mount, "login");
        String operation = format("Failed to log in with %s at %s", description(), uri);
        VaultLoginResponse response = http.postCreatingSecret(uri, Optional.empty(), ImmutableMap.of("role_id", roleId, "secret_id", secret), LOGIN_CODEC, operation);
        return VaultLoginMethod.issuedToken(response, operation, errorCodes);
    }

    @Override
    public String description()
    {
        return format("AppRole login at mount %s", mount);
    }
}
