/*
 * Holds the settings of a Vault-backed catalog: where the server is, which database secrets engine
 * role supplies credentials, and how Trino logs in. Setters are bound to configuration properties
 * and return this for chaining, and getters of optional settings wrap null in Optional. The
 * AssertTrue methods are checked once properties are bound and tie each group of login settings to
 * the chosen auth method. Settings of an unused method are rejected rather than ignored.
 */
package io.trino.vault.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.ConfigSecuritySensitive;
import io.airlift.configuration.validation.FileExists;
import io.trino.vault.enums.VaultAuthMethod;
import io.trino.vault.enums.VaultRoleType;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.net.URI;
import java.util.Optional;

public class VaultConfig
{
    /**
     * Used only in the description of the service-account token file property; nothing in this
     * class falls back to it, so an unset file still yields an empty Optional from
     * getKubernetesServiceAccountTokenFile.
     */
    public static final String DEFAULT_KUBERNETES_SERVICE_ACCOUNT_TOKEN_FILE =
            "/var/run/secrets/kubernetes.io/serviceaccount/token";

    /**
     * Defaults apply when a property is absent: database mount "database", dynamic roles and token
     * login. Endpoint and role have no default and must be set, since their getters are NotNull.
     */
    private URI endpoint;
    private String databaseMount = "database";
    private VaultRoleType roleType = VaultRoleType.DYNAMIC;
    private String role;
    private VaultAuthMethod authMethod = VaultAuthMethod.TOKEN;
    private String token;
    private File tokenFile;
    private String appRoleMount = "approle";
    /**
     * Set by setAppRoleMount even when it receives the default value, so
     * isAppRoleConfigurationValid can tell an explicit mount from the default and reject it under
     * another auth method.
     */
    private boolean appRoleMountConfigured;
    private String appRoleRoleId;
    private String appRoleSecretId;
    private File appRoleSecretIdFile;
    private String kubernetesMount = "kubernetes";
    /**
     * Plays the same part as appRoleMountConfigured, for the Kubernetes mount.
     */
    private boolean kubernetesMountConfigured;
    private String kubernetesRole;
    private File kubernetesServiceAccountTokenFile;
    private String namespace;

    @NotNull
    public URI getEndpoint()
    {
        return endpoint;
    }

    @Config("endpoint")
    @ConfigDescription("Base URI of the OpenBao or HashiCorp Vault server")
    public VaultConfig setEndpoint(URI endpoint)
    {
        this.endpoint = endpoint;
        return this;
    }

    @NotNull
    public String getDatabaseMount()
    {
        return databaseMount;
    }

    @Config("database-mount")
    @ConfigDescription("Mount path of the database secrets engine")
    public VaultConfig setDatabaseMount(String databaseMount)
    {
        this.databaseMount = databaseMount;
        return this;
    }

    @NotNull
    public VaultRoleType getRoleType()
    {
        return roleType;
    }

    @Config("role-type")
    @ConfigDescription("Kind of the database secrets engine role: DYNAMIC or STATIC")
    public VaultConfig setRoleType(VaultRoleType roleType)
    {
        this.roleType = roleType;
        return this;
    }

    @NotNull
    public String getRole()
    {
        return role;
    }

    @Config("role")
    @ConfigDescription("Name of the database secrets engine role used to obtain JDBC credentials")
    public VaultConfig setRole(String role)
    {
        this.role = role;
        return this;
    }

    @NotNull
    public VaultAuthMethod getAuthMethod()
    {
        return authMethod;
    }

    @Config("auth.method")
    @ConfigDescription("How Trino authenticates to the server: TOKEN, APPROLE or KUBERNETES")
    public VaultConfig setAuthMethod(VaultAuthMethod authMethod)
    {
        this.authMethod = authMethod;
        return this;
    }

    /**
     * Optional.ofNullable makes an unset token empty rather than null, while an empty string stays
     * present and so counts as set in the exclusive-or checks below.
     */
    public Optional<String> getToken()
    {
        return Optional.ofNullable(token);
    }

    @Config("token")
    @ConfigSecuritySensitive
    @ConfigDescription("Token used to authenticate to the server, mutually exclusive with vault.token-file")
    public VaultConfig setToken(String token)
    {
        this.token = token;
        return this;
    }

    /**
     * FileExists is placed on the wrapped File, so the path is checked only when the property is
     * set; an unset file gives an empty Optional and passes.
     */
    public Optional<@FileExists File> getTokenFile()
    {
        return Optional.ofNullable(tokenFile);
    }

    @Config("token-file")
    @ConfigDescription("File containing the token used to authenticate to the server, read on every credential refresh")
    public VaultConfig setTokenFile(File tokenFile)
    {
        this.tokenFile = tokenFile;
        return this;
    }

    @NotNull
    public String getAppRoleMount()
    {
        return appRoleMount;
    }

    @Config("auth.approle.mount")
    @ConfigDescription("Mount path of the AppRole auth method")
    public VaultConfig setAppRoleMount(String appRoleMount)
    {
        this.appRoleMount = appRoleMount;
        this.appRoleMountConfigured = true;
        return this;
    }

    public Optional<String> getAppRoleRoleId()
    {
        return Optional.ofNullable(appRoleRoleId);
    }

    @Config("auth.approle.role-id")
    @ConfigDescription("Role id of the AppRole Trino logs in with")
    public VaultConfig setAppRoleRoleId(String appRoleRoleId)
    {
        this.appRoleRoleId = appRoleRoleId;
        return this;
    }

    public Optional<String> getAppRoleSecretId()
    {
        return Optional.ofNullable(appRoleSecretId);
    }

    @Config("auth.approle.secret-id")
    @ConfigSecuritySensitive
    @ConfigDescription("Secret id of the AppRole, mutually exclusive with vault.auth.approle.secret-id-file")
    public VaultConfig setAppRoleSecretId(String appRoleSecretId)
    {
        this.appRoleSecretId = appRoleSecretId;
        return this;
    }

    public Optional<@FileExists File> getAppRoleSecretIdFile()
    {
        return Optional.ofNullable(appRoleSecretIdFile);
    }

    @Config("auth.approle.secret-id-file")
    @ConfigDescription("File containing the secret id of the AppRole, read on every login")
    public VaultConfig setAppRoleSecretIdFile(File appRoleSecretIdFile)
    {
        this.appRoleSecretIdFile = appRoleSecretIdFile;
        return this;
    }

    @NotNull
    public String getKubernetesMount()
    {
        return kubernetesMount;
    }

    @Config("auth.kubernetes.mount")
    @ConfigDescription("Mount path of the Kubernetes auth method")
    public VaultConfig setKubernetesMount(String kubernetesMount)
    {
        this.kubernetesMount = kubernetesMount;
        this.kubernetesMountConfigured = true;
        return this;
    }

    public Optional<String> getKubernetesRole()
    {
        return Optional.ofNullable(kubernetesRole);
    }

    @Config("auth.kubernetes.role")
    @ConfigDescription("Name of the Kubernetes auth method role the service account is bound to")
    public VaultConfig setKubernetesRole(String kubernetesRole)
    {
        this.kubernetesRole = kubernetesRole;
        return this;
    }

    public Optional<@FileExists File> getKubernetesServiceAccountTokenFile()
    {
        return Optional.ofNullable(kubernetesServiceAccountTokenFile);
    }

    @Config("auth.kubernetes.service-account-token-file")
    @ConfigDescription("File containing the service account token, read on every login, defaults to " + DEFAULT_KUBERNETES_SERVICE_ACCOUNT_TOKEN_FILE)
    public VaultConfig setKubernetesServiceAccountTokenFile(File kubernetesServiceAccountTokenFile)
    {
        this.kubernetesServiceAccountTokenFile = kubernetesServiceAccountTokenFile;
        return this;
    }

    public Optional<String> getNamespace()
    {
        return Optional.ofNullable(namespace);
    }

    @Config("namespace")
    @ConfigDescription("Namespace sent as the X-Vault-Namespace header")
    public VaultConfig setNamespace(String namespace)
    {
        this.namespace = namespace;
        return this;
    }

    @AssertTrue(message = "Exactly one of 'vault.token' or 'vault.token-file' must be set")
    public boolean isTokenConfigurationValid()
    {
        // Under TOKEN the exclusive-or holds only when exactly one source is present, so both set
        // or both missing fail. Other methods pass here and are covered by
        // isTokenUnusedByOtherMethods.
        return (authMethod != VaultAuthMethod.TOKEN)
                || (getToken().isPresent() ^ getTokenFile().isPresent());
    }

    @AssertTrue(message = "'vault.token' and 'vault.token-file' must not be set when vault.auth.method is not TOKEN")
    public boolean isTokenUnusedByOtherMethods()
    {
        // Together with the check above, this requires token settings exactly when the method is
        // TOKEN.
        return (authMethod == VaultAuthMethod.TOKEN)
                || (getToken().isEmpty() && getTokenFile().isEmpty());
    }

    @AssertTrue(message = "'vault.auth.approle.role-id' and exactly one of 'vault.auth.approle.secret-id' or 'vault.auth.approle.secret-id-file' must be set when, and only when, vault.auth.method is APPROLE")
    public boolean isAppRoleConfigurationValid()
    {
        // Outside APPROLE every AppRole setting must be absent, including an explicitly set mount,
        // even one equal to the default "approle".
        if (authMethod != VaultAuthMethod.APPROLE) {
            return !appRoleMountConfigured
                    && getAppRoleRoleId().isEmpty()
                    && getAppRoleSecretId().isEmpty()
                    && getAppRoleSecretIdFile().isEmpty();
        }
        // Under APPROLE the mount is optional and the role id required. The secret id must come
        // from exactly one of the inline value or the file, so setting both fails just like
        // setting neither.
        return getAppRoleRoleId().isPresent()
                && (getAppRoleSecretId().isPresent() ^ getAppRoleSecretIdFile().isPresent());
    }

    @AssertTrue(message = "'vault.auth.kubernetes.role' must be set when, and only when, vault.auth.method is KUBERNETES")
    public boolean isKubernetesConfigurationValid()
    {
        if (authMethod != VaultAuthMethod.KUBERNETES) {
            // Outside KUBERNETES the mount, role and service account token file must all be unset,
            // with an explicit mount rejected even at its default value.
            return !kubernetesMountConfigured
                    && getKubernetesRole().isEmpty()
                    && getKubernetesServiceAccountTokenFile().isEmpty();
        }
        // Under KUBERNETES only the role is required; the mount keeps its default when unset, and
        // an unset token file is allowed.
        return getKubernetesRole().isPresent();
    }
}
