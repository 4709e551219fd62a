/*
 * Starts VaultModule through Bootstrap, as a connector does, with the example catalog plus
 * per-test overrides, against a VaultStub server on a free port. The server is configured for
 * namespace "team", 6 s leases and a 2 s static password rotation. Tests check configuration
 * refusals, each auth method, and caching, renewal and revocation of credentials. They observe the
 * server both through the CredentialProvider and through raw HTTP requests and the stub's lease
 * count.
 */
package io.trino.vault;

import com.google.inject.Injector;

import io.airlift.bootstrap.Bootstrap;
import io.airlift.bootstrap.LifeCycleManager;
import io.trino.plugin.jdbc.credential.CredentialProvider;
import io.trino.vault.auth.VaultTokenSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vaultstub.VaultStub;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import static io.airlift.configuration.ConfigurationLoader.loadPropertiesFrom;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Starts the module as a connector's Bootstrap does, with the sample catalog's properties, against
 * the Vault stand-in, which refuses requests that do not send the catalog's namespace.
 */
final class TestVaultModule
{
    /**
     * A null value removes the key in catalog(), so tests that pick another auth method drop the
     * example catalog's AppRole settings.
     */
    private static final Map<String, String> NO_APPROLE = properties("vault.auth.approle.role-id", null, "vault.auth.approle.secret-id", null);

    @TempDir
    Path directory;
    private VaultStub stub;
    private Injector injector;

    @BeforeEach
    void startStub()
            throws Exception
    {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/vault-stub.properties"))) {
            settings.load(reader);
        }
        // Port 0 lets the stub take any free port, which stub.port() reports to catalog() and
        // request().
        settings.setProperty("port", "0");
        // The catalog's vault.namespace and the raw requests' namespace header must both match
        // this value, or the stub refuses them.
        settings.setProperty("namespace", "team");
        // The 6 s lease makes the dynamic test's refresh fall due after about 4 s.
        settings.setProperty("lease.ttl", "6");
        settings.setProperty("database.static-rotation-period", "2");
        stub = VaultStub.start(settings);
    }

    @AfterEach
    void stop()
    {
        // The injector is null when start failed or the test already stopped it, so the lifecycle
        // is never stopped twice.
        if (injector != null) {
            injector.getInstance(LifeCycleManager.class).stop();
        }
        stub.close();
    }

    @Test
    void testInvalidConfigurationRefused()
    {
        // Setting both a token and a token file under TOKEN is refused.
        assertRefused(properties("vault.auth.method", "TOKEN", "vault.token", "t", "vault.token-file", "pom.xml"), "Exactly one of 'vault.token' or 'vault.token-file' must be set");
        // The example catalog keeps its non-TOKEN method here, so a token setting alone is
        // refused.
        assertRefused(properties("vault.token", "t"), "'vault.token' and 'vault.token-file' must not be set when vault.auth.method is not TOKEN");
        // Removing the secret id while the role id stays leaves AppRole without a secret.
        assertRefused(properties("vault.auth.approle.secret-id", null), "'vault.auth.approle.role-id' and exactly one of");
        assertRefused(properties("vault.auth.kubernetes.mount", "kubernetes"), "'vault.auth.kubernetes.role' must be set when, and only when");
    }

    @Test
    void testTokenLogin()
    {
        start(NO_APPROLE, properties("vault.auth.method", "TOKEN", "vault.token", "stub-root-token"));
        assertDynamicCredentials();
    }

    @Test
    void testTokenFileReadOnEveryRefresh()
            throws Exception
    {
        // The trailing newline is written on purpose: login still succeeds, and the rotated file
        // below reads back without it.
        Path tokenFile = Files.writeString(directory.resolve("token"), "stub-root-token\n");
        start(NO_APPROLE, properties("vault.auth.method", "TOKEN", "vault.token-file", tokenFile.toString()));
        assertDynamicCredentials();

        Files.writeString(tokenFile, "rotated-token\n");
        // The token supplier returns the file's new content without a restart, with the newline
        // stripped.
        assertThat(injector.getInstance(VaultTokenSupplier.class).get()).isEqualTo("rotated-token");
    }

    @Test
    void testAppRoleLoginRevokedAtShutdown()
            throws Exception
    {
        start(Map.of());
        assertDynamicCredentials();
        String token = injector.getInstance(VaultTokenSupplier.class).get();
        // A valid token answers lookup-self with 200; after shutdown the same token gets 403
        // because the login token was revoked.
        assertThat(lookupSelf(token)).isEqualTo(200);

        injector.getInstance(LifeCycleManager.class).stop();
        injector = null;
        assertThat(lookupSelf(token)).isEqualTo(403);
    }

    @Test
    void testAppRoleSecretIdFile()
            throws Exception
    {
        Path secretIdFile = Files.writeString(directory.resolve("secret-id"), "trino-secret-id\n");
        // The inline secret id is removed, so the secret id can come only from the file.
        start(properties("vault.auth.approle.secret-id", null, "vault.auth.approle.secret-id-file", secretIdFile.toString()));
        assertDynamicCredentials();
    }

    @Test
    void testKubernetesLogin()
            throws Exception
    {
        Path jwtFile = Files.writeString(directory.resolve("jwt"), "stub-service-account-jwt");
        start(NO_APPROLE, properties("vault.auth.method", "KUBERNETES", "vault.auth.kubernetes.role", "trino", "vault.auth.kubernetes.service-account-token-file", jwtFile.toString()));
        assertDynamicCredentials();
    }

    @Test
    void testDynamicCredentialsCachedRenewedAndRevoked()
            throws Exception
    {
        start(Map.of());
        CredentialProvider provider = injector.getInstance(CredentialProvider.class);
        String user = assertDynamicCredentials();
        String password = provider.getConnectionPassword(Optional.empty()).orElseThrow();

        // due for refresh after about two thirds of the 6 s lease; renewed, the lease outlives 6 s
        Thread.sleep(5000);
        assertThat(provider.getConnectionUser(Optional.empty())).contains(user);
        assertThat(provider.getConnectionPassword(Optional.empty())).contains(password);
        // At about 6.5 s the first 6 s lease would have run out, so one active lease shows that
        // the renewal held.
        Thread.sleep(1500);
        assertThat(stub.activeLeases()).isEqualTo(1);

        injector.getInstance(LifeCycleManager.class).stop();
        injector = null;
        // Shutdown revoked the provider's lease.
        assertThat(stub.activeLeases()).isZero();
    }

    @Test
    void testStaticCredentialsReadAgainAfterTtl()
            throws Exception
    {
        start(properties("vault.role-type", "STATIC", "vault.role", "trino-static"));
        CredentialProvider provider = injector.getInstance(CredentialProvider.class);
        assertThat(provider.getConnectionUser(Optional.empty())).contains("trino_static");
        String password = provider.getConnectionPassword(Optional.empty()).orElseThrow();

        // the stand-in rotates the password every 2 s
        Thread.sleep(2200);
        assertThat(provider.getConnectionUser(Optional.empty())).contains("trino_static");
        assertThat(provider.getConnectionPassword(Optional.empty())).isPresent().isNotEqualTo(Optional.of(password));
    }

    @Test
    void testForgottenTokenReplacedByNewLogin()
            throws Exception
    {
        start(Map.of());
        VaultTokenSupplier tokenSupplier = injector.getInstance(VaultTokenSupplier.class);
        String token = tokenSupplier.get();
        // The login token is revoked behind the supplier's back; 204 confirms it.
        assertThat(request("POST", "auth/token/revoke-self", token).statusCode()).isEqualTo(204);

        // The first credentials request gets 403 with the revoked token, and withToken then asks
        // tokenAfterRejection for a new token, which logs in again.
        assertDynamicCredentials();
        assertThat(tokenSupplier.get()).isNotEqualTo(token);
    }

    @SafeVarargs
    private void start(Map<String, String>... overrides)
    {
        // Bootstrap checks the settings while it initializes, so a refused configuration throws
        // here, which assertRefused relies on.
        injector = new Bootstrap(new VaultModule())
                .doNotInitializeLogging()
                .quiet()
                .setRequiredConfigurationProperties(catalog(overrides))
                .initialize();
    }

    /**
     * Overrides are applied in the order given, with later ones winning. A null value removes a
     * key, which is why these maps are HashMaps rather than Map.of.
     */
    private Map<String, String> catalog(Map<String, String>... overrides)
    {
        Map<String, String> catalog;
        try {
            catalog = new HashMap<>(loadPropertiesFrom("src/test/resources/example-catalog.properties"));
        }
        catch (Exception e) {
            // The checked exception from loading the file is wrapped so that start() and its
            // callers need no throws clause.
            throw new RuntimeException(e);
        }
        catalog.put("vault.endpoint", "http://127.0.0.1:" + stub.port());
        catalog.put("vault.namespace", "team");
        for (Map<String, String> override : overrides) {
            override.forEach((key, value) -> {
                if (value == null) {
                    catalog.remove(key);
                }
                else {
                    catalog.put(key, value);
                }
            });
        }
        return catalog;
    }

    private String assertDynamicCredentials()
    {
        CredentialProvider provider = injector.getInstance(CredentialProvider.class);
        String user = provider.getConnectionUser(Optional.empty()).orElseThrow();
        // Dynamic users from the stub start with this prefix; a static role's user would not.
        assertThat(user).startsWith("v-trino-dynamic-");
        assertThat(provider.getConnectionPassword(Optional.empty())).isPresent();
        // Asking again returns the same user, which shows the credentials were cached rather than
        // fetched anew.
        assertThat(provider.getConnectionUser(Optional.empty())).contains(user);
        return user;
    }

    private void assertRefused(Map<String, String> override, String message)
    {
        assertThatThrownBy(() -> start(override)).hasMessageContaining(message);
    }

    private int lookupSelf(String token)
            throws Exception
    {
        return request("GET", "auth/token/lookup-self", token).statusCode();
    }

    /**
     * The request goes straight to the stub with Java's own client, bypassing the module, so a
     * token's state can be checked independently of it.
     */
    private HttpResponse<String> request(String method, String path, String token)
            throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stub.port() + "/v1/" + path))
                .method(method, HttpRequest.BodyPublishers.noBody())
                .header("X-Vault-Token", token)
                .header("X-Vault-Namespace", "team")
                .build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }

    private static Map<String, String> properties(String... keysAndValues)
    {
        Map<String, String> properties = new HashMap<>();
        // Arguments are taken as key, value pairs; an odd count makes the last key fail with an
        // index error.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }
}
