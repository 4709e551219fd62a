package io.trino.vault.auth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.airlift.json.JsonCodec;
import io.airlift.log.Logger;
import io.trino.spi.TrinoException;
import io.trino.vault.http.VaultHttp;
import io.trino.vault.http.VaultHttpException;
import io.trino.vault.model.VaultErrorCodes;
import io.trino.vault.model.VaultToken;
import io.trino.vault.response.VaultLoginResponse;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import static io.airlift.json.JsonCodec.jsonCodec;
import static io.airlift.json.JsonCodec.mapJsonCodec;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.round;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * Supplies the token obtained by logging in through a {@link VaultLoginMethod},
 * caching it until about two thirds of its lifetime have passed and renewing it where Vault allows that.
 * <p>
 * Tokens replaced by newer ones are kept, up to a limit, and revoked when the
 * supplier shuts down unless they have already expired.
 */
public final class LoginVaultTokenSupplier
        implements VaultTokenSupplier
{
    /**
     * Failures to refresh or revoke are logged and not thrown, so callers keep working with the
     * cached token or carry on shutting down.
     */
    private static final Logger log = Logger.get(LoginVaultTokenSupplier.class);

    private static final JsonCodec<VaultLoginResponse> RENEWAL_CODEC = jsonCodec(VaultLoginResponse.class);
    private static final JsonCodec<Map<String, Object>> LOOKUP_CODEC = mapJsonCodec(String.class, Object.class);

    /**
     * Lower bound on the refresh delay, so a short token is not refreshed on every call.
     */
    private static final long MINIMUM_REFRESH_DELAY_NANOS = SECONDS.toNanos(1);
    private static final double REFRESH_FRACTION = 2.0 / 3.0;
    /**
     * Spreads refreshes of tokens issued at the same moment over plus or minus 10 percent of the
     * refresh delay.
     */
    private static final double REFRESH_JITTER = 0.1;

    @VisibleForTesting
    static final int MAX_SUPERSEDED_TOKENS = 8;

    private final VaultLoginMethod loginMethod;
    private final VaultHttp http;
    private final VaultErrorCodes errorCodes;
    private final Ticker ticker;

    /**
     * Swapped without the lock by tokenAfterRejection and shutdown, so code holding the refresh
     * lock must still compare before replacing.
     */
    private final AtomicReference<CachedToken> cache = new AtomicReference<>();
    /**
     * Tokens replaced in the cache but possibly still valid, oldest first, revoked on shutdown.
     */
    private final Deque<CachedToken> supersededTokens = new ConcurrentLinkedDeque<>();
    private volatile boolean stopped;

    @VisibleForTesting
    volatile Runnable beforeSupersede = () -> {};

    @Inject
    public LoginVaultTokenSupplier(VaultLoginMethod loginMethod, VaultHttp http, VaultErrorCodes errorCodes)
    {
        this(loginMethod, http, errorCodes, Ticker.systemTicker());
    }

    @VisibleForTesting
    LoginVaultTokenSupplier(VaultLoginMethod loginMethod, VaultHttp http, VaultErrorCodes errorCodes, Ticker ticker)
    {
        this.loginMethod = requireNonNull(loginMethod, "loginMethod is null");
        this.http = requireNonNull(http, "http is null");
        this.errorCodes = requireNonNull(errorCodes, "errorCodes is null");
        this.ticker = requireNonNull(ticker, "ticker is null");
    }

    @Override
    public String get()
    {
        CachedToken cached = cache.get();
        // Lock-free fast path; refresh checks the cache again under the lock, so threads waiting
        // on it do not refresh once more.
        if ((cached != null) && !cached.needsRefresh(ticker.read())) {
            return cached.token().clientToken();
        }
        return refresh().clientToken();
    }

    @Override
    public Optional<String> tokenAfterRejection(String rejectedToken)
    {
        requireNonNull(rejectedToken, "rejectedToken is null");

        CachedToken cached = cache.get();
        // Compares client token strings, so a renewed token with the same string still counts as
        // the rejected one.
        if (!isCached(cached, rejectedToken)) {
            // another thread already replaced the rejected token, or dropped it and is logging in again
            return Optional.of((cached == null) ? get() : cached.token().clientToken());
        }

        if (tokenIsStillKnown(cached.token())) {
            // Vault still knows the token, the rejection is reported as it is
            return Optional.empty();
        }

        // Vault forgot the token, drop it from the cache so no thread is handed it again
        cache.getAndUpdate(entry -> isCached(entry, rejectedToken) ? null : entry);
        return Optional.of(get());
    }

    @PreDestroy
    public void shutdown()
    {
        // Set before the cache is emptied, so an install racing with shutdown sees the flag and
        // revokes its own token.
        stopped = true;
        CachedToken cached = cache.getAndSet(null);
        if (cached != null) {
            revokeSelf(cached.token());
        }
        revokeSupersededTokens();
    }

    private void revokeSupersededTokens()
    {
        long nowNanos = ticker.read();
        // Each poll removes the token, so this and a racing install never revoke the same queued
        // token twice; expired tokens are skipped.
        for (CachedToken superseded = supersededTokens.pollFirst(); superseded != null; superseded = supersededTokens.pollFirst()) {
            if (!superseded.isExpired(nowNanos)) {
                revokeSelf(superseded.token());
            }
        }
    }

    private synchronized VaultToken refresh()
    {
        // Checked outside the try, so this exception is never swallowed by the fallback to the
        // cached token.
        throwIfStopped();

        CachedToken cached = cache.get();
        long nowNanos = ticker.read();
        if ((cached != null) && !cached.needsRefresh(nowNanos)) {
            // another thread already refreshed the token or a new one was installed
            return cached.token();
        }

        try {
            if (cached != null) {
                Optional<VaultToken> renewed = renew(cached);
                // Installed only if the cache still holds the renewed entry; otherwise a new login
                // follows.
                if (renewed.isPresent() && cache.compareAndSet(cached, newEntry(renewed.get()))) {
                    return renewed.get();
                }
            }
            return install(loginMethod.login());
        }
        catch (RuntimeException e) {
            // The cached token is kept only while it is still installed and unexpired. A stopped
            // exception from install always propagates, since install already replaced the entry.
            if ((cached != null) && (cache.get() == cached) && !cached.isExpired(ticker.read())) {
                log.warn(e, "Failed to refresh the Vault token issued by %s, the cached one is used until it expires", loginMethod.description());
                return cached.token();
            }
            throw e;
        }
    }

    private VaultToken install(VaultToken token)
    {
        CachedToken entry = newEntry(token);
        // The new entry is published before the old one is queued, so no thread is handed a token
        // that may be revoked.
        CachedToken previous = cache.getAndSet(entry);
        beforeSupersede.run();
        supersede(previous);
        // Checked after queuing, because a concurrent shutdown may have drained the queue before
        // the previous token was added.
        if (stopped) {
            // the supplier was shut down while the new token was fetched, keep nothing usable
            cache.compareAndSet(entry, null);
            revokeSelf(token);
            revokeSupersededTokens();
            throw stoppedException();
        }
        return token;
    }

    private void supersede(CachedToken superseded)
    {
        if (superseded == null) {
            return;
        }
        supersededTokens.addLast(superseded);
        // Caps the queue at MAX_SUPERSEDED_TOKENS; tokens dropped here are not revoked.
        while (supersededTokens.size() > MAX_SUPERSEDED_TOKENS) {
            log.warn("More than %s superseded Vault tokens issued by %s are waiting for revocation, the oldest one is left to expire on its own",
                    MAX_SUPERSEDED_TOKENS, loginMethod.description());
            supersededTokens.pollFirst();
        }
    }

    private boolean tokenIsStillKnown(VaultToken token)
    {
        URI uri = http.uri("auth", "token", "lookup-self");
        String operation = format("Failed to look up the Vault token issued by %s at %s", loginMethod.description(), uri);
        // A failed request is treated as a known token: the rejection is then reported as it is.
        // Only a 403 response means Vault forgot the token, every other error keeps it cached.
        try {
            http.get(uri, Optional.of(token.clientToken()), LOOKUP_CODEC, operation);
            return true;
        }
        catch (VaultHttpException e) {
            if (e.statusCode() == 403) {
                log.debug(e, "Vault no longer knows the token issued by %s, logging in again", loginMethod.description());
                return false;
            }
            log.warn(e, "Could not check whether Vault still knows the token issued by %s, the rejection of the request is reported as it is", loginMethod.description());
            return true;
        }
    }

    private Optional<VaultToken> renew(CachedToken cached)
    {
        if (!cached.token().renewable()) {
            return Optional.empty();
        }
        Optional<VaultToken> renewed = renewSelf(cached.token());
        // the renewal is pointless when it does not grant more time than the time left
        if (renewed.isEmpty() || (renewed.get().ttl().toNanos() <= cached.remainingNanos(ticker.read()))) {
            return Optional.empty();
        }
        return renewed;
    }

    private Optional<VaultToken> renewSelf(VaultToken token)
    {
        URI uri = http.uri("auth", "token", "renew-self");
        String operation = format("Failed to renew the Vault token issued by %s at %s", loginMethod.description(), uri);
        try {
            VaultLoginResponse response = http.post(uri, Optional.of(token.clientToken()), ImmutableMap.<String, Object>of(), RENEWAL_CODEC, operation);
            return Optional.of(VaultLoginMethod.issuedToken(response, operation, errorCodes));
        }
        catch (VaultHttpException e) {
            // Covers a missing token in the response too, since issuedToken throws
            // VaultHttpException; other runtime failures reach refresh's fallback.
            log.debug(e, "Renewing the Vault token issued by %s failed, logging in again", loginMethod.description());
            return Optional.empty();
        }
    }

    private void revokeSelf(VaultToken token)
    {
        URI uri = http.uri("auth", "token", "revoke-self");
        String operation = format("Failed to revoke the Vault token issued by %s at %s", loginMethod.description(), uri);
        try {
            http.postExpectingNoContent(uri, token.clientToken(), ImmutableMap.of(), operation);
        }
        catch (RuntimeException e) {
            // Only logged, so one failed revocation does not stop the others.
            log.warn(e, "%s", operation);
        }
    }

    private void throwIfStopped()
    {
        if (stopped) {
            throw stoppedException();
        }
    }

    private TrinoException stoppedException()
    {
        return new TrinoException(errorCodes.refused(), format(
                "The Vault token issued by %s was revoked, no token is issued while the catalog is being shut down",
                loginMethod.description()));
    }

    @VisibleForTesting
    int supersededTokenCount()
    {
        return supersededTokens.size();
    }

    private CachedToken newEntry(VaultToken token)
    {
        long nowNanos = ticker.read();
        long lifetimeNanos = token.ttl().toNanos();
        if (lifetimeNanos == 0) {
            // a token without a reported lifetime is due for refresh at once
            return new CachedToken(token, nowNanos, nowNanos, true);
        }

        return new CachedToken(token, nowNanos + refreshDelayNanos(lifetimeNanos), nowNanos + lifetimeNanos, false);
    }

    /**
     * The delay after which something with the given lifetime is due for refresh; also times the
     * leases of database credentials.
     */
    public static long refreshDelayNanos(long lifetimeNanos)
    {
        double jitter = ThreadLocalRandom.current().nextDouble(-REFRESH_JITTER, REFRESH_JITTER);
        // Example: a 3600 s lifetime gives 2400 s, jittered to 2160..2640 s. The result is clamped
        // to at least 1 s and at most the lifetime, so a 1 s token is due at expiry.
        return min(max(round(lifetimeNanos * REFRESH_FRACTION * (1 + jitter)), MINIMUM_REFRESH_DELAY_NANOS), lifetimeNanos);
    }

    private static boolean isCached(CachedToken cached, String token)
    {
        return (cached != null) && cached.token().clientToken().equals(token);
    }

    /**
     * A cached token with the ticker readings at which it is due for refresh and expires. A token
     * whose lifetime is unknown is due for refresh at once but never counted as expired.
     */
    private record CachedToken(VaultToken token, long refreshAtNanos, long expiresAtNanos, boolean lifetimeUnknown)
    {
        private CachedToken
        {
            requireNonNull(token, "token is null");
        }

        boolean needsRefresh(long nowNanos)
        {
            return nowNanos - refreshAtNanos >= 0;
        }

        boolean isExpired(long nowNanos)
        {
            return !lifetimeUnknown && (nowNanos - expiresAtNanos >= 0);
        }

        long remainingNanos(long nowNanos)
        {
            return max(expiresAtNanos - nowNanos, 0);
        }
    }
}
