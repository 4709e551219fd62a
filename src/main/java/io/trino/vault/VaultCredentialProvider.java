package io.trino.vault;

import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.airlift.json.JsonCodec;
import io.airlift.log.Logger;
import io.trino.plugin.jdbc.credential.CredentialProvider;
import io.trino.spi.security.ConnectorIdentity;
import io.trino.vault.auth.VaultTokenSupplier;
import io.trino.vault.config.VaultConfig;
import io.trino.vault.enums.VaultRoleType;
import io.trino.vault.http.VaultHttp;
import io.trino.vault.http.VaultHttpException;
import io.trino.vault.model.VaultCredentials;
import io.trino.vault.model.VaultErrorCodes;
import io.trino.vault.response.VaultDynamicCredentialsResponse;
import io.trino.vault.response.VaultLeaseRenewalResponse;
import io.trino.vault.response.VaultStaticCredentialsResponse;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static io.airlift.json.JsonCodec.jsonCodec;
import static io.trino.vault.auth.LoginVaultTokenSupplier.refreshDelayNanos;
import static io.trino.vault.enums.VaultRoleType.DYNAMIC;
import static java.lang.Math.max;
import static java.lang.Math.round;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

/**
 * Hands the connector the user and password of database credentials obtained from Vault's
 * database secrets engine, caching them the way {@link io.trino.vault.auth.LoginVaultTokenSupplier}
 * caches its token. A renewable lease is renewed while Vault grants more time than is left, else
 * new credentials are obtained; the lease in use is revoked at shutdown.
 */
public final class VaultCredentialProvider
        implements CredentialProvider
{
    private static final Logger log = Logger.get(VaultCredentialProvider.class);

    private static final JsonCodec<VaultDynamicCredentialsResponse> DYNAMIC_CODEC = jsonCodec(VaultDynamicCredentialsResponse.class);
    private static final JsonCodec<VaultStaticCredentialsResponse> STATIC_CODEC = jsonCodec(VaultStaticCredentialsResponse.class);
    private static final JsonCodec<VaultLeaseRenewalResponse> RENEWAL_CODEC = jsonCodec(VaultLeaseRenewalResponse.class);

    private final VaultHttp http;
    private final VaultTokenSupplier tokenSupplier;
    private final VaultErrorCodes errorCodes;
    private final Ticker ticker = Ticker.systemTicker();
    private final String databaseMount;
    private final String role;
    private final VaultRoleType roleType;

    /**
     * The credentials whose user was handed out last on this thread, so the password that
     * follows matches it even when another thread refreshed the cache in between.
     */
    private final ThreadLocal<VaultCredentials> handedOut = new ThreadLocal<>();
    /**
     * Guarded by this.
     */
    private CachedCredentials cached;

    @Inject
    public VaultCredentialProvider(VaultConfig config, VaultHttp http, VaultTokenSupplier tokenSupplier, VaultErrorCodes errorCodes)
    {
        this.http = requireNonNull(http, "http is null");
        this.tokenSupplier = requireNonNull(tokenSupplier, "tokenSupplier is null");
        this.errorCodes = requireNonNull(errorCodes, "errorCodes is null");
        this.databaseMount = config.getDatabaseMount();
        this.role = config.getRole();
        this.roleType = config.getRoleType();
    }

    @Override
    public Optional<String> getConnectionUser(Optional<ConnectorIdentity> jdbcIdentity)
    {
        VaultCredentials credentials = credentials();
        handedOut.set(credentials);
        return Optional.of(credentials.username());
    }

    @Override
    public Optional<String> getConnectionPassword(Optional<ConnectorIdentity> jdbcIdentity)
    {
        VaultCredentials credentials = handedOut.get();
        handedOut.remove();
        return Optional.of((credentials != null) ? credentials.password() : credentials().password());
    }

    @PreDestroy
    public synchronized void shutdown()
    {
        // Runs before the token supplier shuts down, as it was created after the supplier.
        Optional<String> leaseId = Optional.ofNullable(cached).flatMap(entry -> entry.credentials().leaseId());
        cached = null;
        if (leaseId.isEmpty()) {
            return;
        }
        URI uri = http.uri("sys", "leases", "revoke");
        String operation = format("Failed to revoke the lease of the Vault credentials of role %s at %s", role, uri);
        try {
            http.postExpectingNoContent(uri, tokenSupplier.get(), ImmutableMap.of("lease_id", leaseId.get()), operation);
        }
        catch (RuntimeException e) {
            log.warn(e, "%s", operation);
        }
    }

    private synchronized VaultCredentials credentials()
    {
        CachedCredentials entry = cached;
        if ((entry != null) && (ticker.read() - entry.refreshAtNanos() < 0)) {
            return entry.credentials();
        }
        try {
            VaultCredentials credentials = Optional.ofNullable(entry)
                    .flatMap(this::renew)
                    .orElseGet(this::obtain);
            cached = newEntry(credentials);
            return credentials;
        }
        catch (RuntimeException e) {
            // the cached credentials are kept while they are still valid
            if ((entry != null) && (ticker.read() - entry.expiresAtNanos() < 0)) {
                log.warn(e, "Failed to refresh the Vault credentials of role %s, the cached ones are used until they expire", role);
                return entry.credentials();
            }
            throw e;
        }
    }

    private Optional<VaultCredentials> renew(CachedCredentials entry)
    {
        VaultCredentials credentials = entry.credentials();
        if (!credentials.renewable() || credentials.leaseId().isEmpty()) {
            return Optional.empty();
        }
        URI uri = http.uri("sys", "leases", "renew");
        String operation = format("Failed to renew the lease of the Vault credentials of role %s at %s", role, uri);
        try {
            VaultLeaseRenewalResponse response = withToken(token ->
                    http.post(uri, Optional.of(token), ImmutableMap.of("lease_id", credentials.leaseId().get()), RENEWAL_CODEC, operation));
            Duration granted = Duration.ofSeconds(max(response.leaseDuration(), 0));
            // the renewal is pointless when it does not grant more time than the time left
            if (granted.toNanos() <= entry.expiresAtNanos() - ticker.read()) {
                return Optional.empty();
            }
            return Optional.of(new VaultCredentials(credentials.username(), credentials.password(), granted, credentials.leaseId(), response.renewable()));
        }
        catch (VaultHttpException e) {
            log.debug(e, "Renewing the lease of the Vault credentials of role %s failed, obtaining new ones", role);
            return Optional.empty();
        }
    }

    private VaultCredentials obtain()
    {
        if (roleType == DYNAMIC) {
            URI uri = http.uri(databaseMount, "creds", role);
            String operation = format("Failed to obtain Vault credentials of dynamic role %s at %s", role, uri);
            VaultDynamicCredentialsResponse response = withToken(token -> http.getCreatingSecret(uri, Optional.of(token), DYNAMIC_CODEC, operation));
            if ((response.data() == null) || isNullOrEmpty(response.data().username()) || isNullOrEmpty(response.data().password())) {
                throw missingData(operation);
            }
            Duration ttl = Duration.ofSeconds(max(response.leaseDuration(), 0));
            return new VaultCredentials(response.data().username(), response.data().password(), ttl, Optional.ofNullable(emptyToNull(response.leaseId())), response.renewable());
        }
        URI uri = http.uri(databaseMount, "static-creds", role);
        String operation = format("Failed to read Vault credentials of static role %s at %s", role, uri);
        VaultStaticCredentialsResponse response = withToken(token -> http.get(uri, Optional.of(token), STATIC_CODEC, operation));
        if ((response.data() == null) || isNullOrEmpty(response.data().username()) || isNullOrEmpty(response.data().password())) {
            throw missingData(operation);
        }
        // the ttl is the time till the next rotation of the password
        double ttlSeconds = (response.data().ttl() == null) ? 0 : max(response.data().ttl(), 0);
        return new VaultCredentials(response.data().username(), response.data().password(), Duration.ofMillis(round(ttlSeconds * 1000)), Optional.empty(), false);
    }

    /**
     * Makes the request with the supplier's token, and once more with the token the supplier
     * gives after Vault answered 403; otherwise the failure is reported as it is.
     */
    private <T> T withToken(Function<String, T> request)
    {
        String token = tokenSupplier.get();
        try {
            return request.apply(token);
        }
        catch (VaultHttpException e) {
            if (e.statusCode() != 403) {
                throw e;
            }
            return request.apply(tokenSupplier.tokenAfterRejection(token).orElseThrow(() -> e));
        }
    }

    private VaultHttpException missingData(String operation)
    {
        // Status 200 because the request itself succeeded, as for a login without a token.
        return new VaultHttpException(errorCodes.refused(), 200, format("%s: response has no 'data.username' and 'data.password'", operation));
    }

    private CachedCredentials newEntry(VaultCredentials credentials)
    {
        long nowNanos = ticker.read();
        long lifetimeNanos = credentials.ttl().toNanos();
        // Static credentials stay valid until their password rotates, so they are read again when
        // their ttl runs out; a lease is refreshed like a token.
        long refreshAfterNanos = (roleType == DYNAMIC) ? refreshDelayNanos(lifetimeNanos) : lifetimeNanos;
        return new CachedCredentials(credentials, nowNanos + refreshAfterNanos, nowNanos + lifetimeNanos);
    }

    private record CachedCredentials(VaultCredentials credentials, long refreshAtNanos, long expiresAtNanos) {}
}
