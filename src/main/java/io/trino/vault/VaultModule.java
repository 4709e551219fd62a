/*
 * Wires a JDBC catalog's credential provider to Vault from the catalog's vault.* settings. It
 * binds the settings, a Vault HTTP client, the catalog's error codes and a single
 * VaultCredentialProvider, then reads the settings while the module is still being set up to
 * decide which VaultTokenSupplier the provider and its HTTP calls get. TOKEN uses a fixed token or
 * a token file, while APPROLE and KUBERNETES use a login method wrapped in
 * LoginVaultTokenSupplier.
 */
package io.trino.vault;

import com.google.inject.Binder;
import com.google.inject.Scopes;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.trino.plugin.jdbc.credential.CredentialProvider;
import io.trino.vault.auth.AppRoleLoginMethod;
import io.trino.vault.auth.KubernetesLoginMethod;
import io.trino.vault.auth.LoginVaultTokenSupplier;
import io.trino.vault.auth.StaticVaultTokenSupplier;
import io.trino.vault.auth.TokenFileVaultTokenSupplier;
import io.trino.vault.auth.VaultLoginMethod;
import io.trino.vault.auth.VaultTokenSupplier;
import io.trino.vault.config.VaultConfig;
import io.trino.vault.http.ForVault;
import io.trino.vault.http.VaultHttp;
import io.trino.vault.model.VaultErrorCodes;

import static io.airlift.configuration.ConfigBinder.configBinder;
import static io.airlift.http.client.HttpClientBinder.httpClientBinder;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_NON_TRANSIENT_ERROR;

/**
 * Joins the library's parts for a JDBC catalog: installed in the catalog's Bootstrap, it binds the
 * catalog's {@link CredentialProvider} to credentials obtained from Vault, configured by the
 * catalog's vault.* properties.
 */
public final class VaultModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        configBinder(binder).bindConfig(VaultConfig.class, "vault");
        httpClientBinder(binder).bindHttpClient("vault", ForVault.class);
        // Every error the library raises carries one of these two JDBC connector error codes, so
        // failures look like the connector's own.
        binder.bind(VaultErrorCodes.class).toInstance(new VaultErrorCodes(JDBC_ERROR, JDBC_NON_TRANSIENT_ERROR));
        binder.bind(VaultHttp.class).in(Scopes.SINGLETON);
        // A single instance matters because it holds the cached credentials and the lease that its
        // @PreDestroy shutdown revokes.
        binder.bind(CredentialProvider.class).to(VaultCredentialProvider.class).in(Scopes.SINGLETON);

        // An invalid combination of settings is reported by VaultConfig's checks before any of
        // these is created.
        VaultConfig config = buildConfigObject(VaultConfig.class, "vault");
        // The config object is built here, during setup, because the supplier class to bind
        // depends on a setting's value and Guice bindings cannot be chosen later.
        switch (config.getAuthMethod()) {
            case TOKEN -> {
                // VaultConfig refuses a TOKEN setup with both or neither of vault.token and
                // vault.token-file, so the file branch can rely on the file being set.
                if (config.getToken().isPresent()) {
                    binder.bind(VaultTokenSupplier.class).toInstance(new StaticVaultTokenSupplier(config.getToken().get()));
                }
                else {
                    binder.bind(VaultTokenSupplier.class).to(TokenFileVaultTokenSupplier.class).in(Scopes.SINGLETON);
                }
            }
            case APPROLE -> bindLogin(binder, AppRoleLoginMethod.class);
            case KUBERNETES -> bindLogin(binder, KubernetesLoginMethod.class);
        }
    }

    /**
     * LoginVaultTokenSupplier takes a VaultLoginMethod, so binding that interface to the given
     * class decides how the one shared supplier logs in.
     */
    private static void bindLogin(Binder binder, Class<? extends VaultLoginMethod> loginMethod)
    {
        binder.bind(VaultLoginMethod.class).to(loginMethod).in(Scopes.SINGLETON);
        binder.bind(VaultTokenSupplier.class).to(LoginVaultTokenSupplier.class).in(Scopes.SINGLETON);
    }
}
