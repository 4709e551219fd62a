/*
 * Drives LoginVaultTokenSupplier with a clock the test controls, a login method that hands out
 * "token-1", "token-2" and so on with 300 s renewable lifetimes, and a TestingHttpClient. The
 * handler records each request as "operation token" and answers renew-self and lookup-self
 * according to volatile fields the tests change. Tests move the clock with advanceTo, call get,
 * tokenAfterRejection or shutdown, and then check the returned token, the login count and the
 * recorded requests. Together they check when a token is refreshed, when it is renewed or
 * replaced, how failures are tolerated, and which tokens shutdown revokes.
 */
package io.trino.vault.auth;

import com.google.common.base.Ticker;

import io.airlift.http.client.HttpStatus;
import io.airlift.http.client.Request;
import io.airlift.http.client.Response;
import io.airlift.http.client.testing.TestingHttpClient;
import io.trino.spi.TrinoException;
import io.trino.vault.config.VaultConfig;
import io.trino.vault.http.VaultHttp;
import io.trino.vault.model.VaultErrorCodes;
import io.trino.vault.model.VaultToken;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.google.common.net.MediaType.JSON_UTF_8;
import static io.airlift.http.client.testing.TestingResponse.mockResponse;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_NON_TRANSIENT_ERROR;
import static io.trino.vault.auth.LoginVaultTokenSupplier.MAX_SUPERSEDED_TOKENS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

final class TestLoginVaultTokenSupplier
{
    private static final VaultErrorCodes ERROR_CODES = new VaultErrorCodes(JDBC_ERROR, JDBC_NON_TRANSIENT_ERROR);

    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The clock starts at 0, so the first token is issued at 0 s and expires at 300 s.
     */
    private volatile long nowNanos;
    private volatile int logins;
    private volatile RuntimeException loginFailure;
    /**
     * By default a renewal grants a full 300 s, which is more than any time left, so renewals are
     * accepted.
     */
    private volatile long renewalTtlSeconds = 300;
    private volatile HttpStatus renewalStatus = HttpStatus.OK;
    private volatile HttpStatus lookupStatus = HttpStatus.OK;

    private final LoginVaultTokenSupplier supplier = new LoginVaultTokenSupplier(
            new VaultLoginMethod()
            {
                @Override
                public VaultToken login()
                {
                    // A failure is thrown before the counter moves, so a failed login consumes no
                    // token number.
                    if (loginFailure != null) {
                        throw loginFailure;
                    }
                    logins++;
                    return new VaultToken("token-" + logins, Duration.ofSeconds(300), true);
                }

                @Override
                public String description()
                {
                    return "test login";
                }
            },
            new VaultHttp(new TestingHttpClient(this::handle), new VaultConfig().setEndpoint(URI.create("http://vault.test")), ERROR_CODES, Duration.ZERO),
            ERROR_CODES,
            new Ticker()
            {
                @Override
                public long read()
                {
                    return nowNanos;
                }
            });

    /**
     * With a 300 s lifetime the refresh falls due at about 200 s: at 179 s nothing is sent, and at
     * 221 s a renewal is sent.
     */
    @Test
    void testRefreshedAfterAboutTwoThirdsOfLifetime()
    {
        assertThat(supplier.get()).isEqualTo("token-1");
        advanceTo(179);
        assertThat(supplier.get()).isEqualTo("token-1");
        assertThat(requests).isEmpty();

        advanceTo(221);
        // The renewal grants 300 s against 79 s left, so the same token is kept.
        assertThat(supplier.get()).isEqualTo("token-1");
        assertThat(requests).containsExactly("renew-self token-1");
    }

    @Test
    void testRenewalGrantingNoMoreThanLeftLogsInAgain()
    {
        supplier.get();
        advanceTo(221);
        renewalTtlSeconds = 79;
        assertThat(supplier.get()).isEqualTo("token-2");
        assertThat(supplier.supersededTokenCount()).isEqualTo(1);
    }

    @Test
    void testFailedRefreshKeepsTokenUntilExpiry()
    {
        // Renewal is refused and login fails, yet at 221 s token-1 is still valid until 300 s, so
        // it is returned. At 300 s it has expired and the login failure itself is rethrown.
        supplier.get();
        renewalStatus = HttpStatus.FORBIDDEN;
        loginFailure = new TrinoException(JDBC_ERROR, "login failed");
        advanceTo(221);
        assertThat(supplier.get()).isEqualTo("token-1");

        advanceTo(300);
        assertThatThrownBy(supplier::get).isSameAs(loginFailure);
    }

    @Test
    void testTokenAfterRejection()
    {
        // A server error on lookup, or a lookup showing the token is still valid, gives no new
        // token and no login. Only a 403 from lookup leads to a fresh login.
        supplier.get();
        lookupStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        assertThat(supplier.tokenAfterRejection("token-1")).isEmpty();
        lookupStatus = HttpStatus.OK;
        assertThat(supplier.tokenAfterRejection("token-1")).isEmpty();
        assertThat(logins).isEqualTo(1);

        lookupStatus = HttpStatus.FORBIDDEN;
        assertThat(supplier.tokenAfterRejection("token-1")).contains("token-2");
    }

    @Test
    void testShutdownRevokesCurrentAndUnexpiredSupersededTokens()
    {
        // Renewals granting 0 s force a new login at each refresh: token-1 at 0 s expiring at 300
        // s, token-2 at 221 s expiring at 521 s, and token-3 at 442 s.
        renewalTtlSeconds = 0;
        supplier.get();
        advanceTo(221);
        supplier.get();
        advanceTo(442);
        assertThat(supplier.get()).isEqualTo("token-3");
        requests.clear();

        // Shutdown revokes the current token-3 and the still valid token-2, skips token-1, and
        // then refuses further get calls.
        supplier.shutdown();
        // token-1 expired at 300 s
        assertThat(requests).containsExactly("revoke-self token-3", "revoke-self token-2");
        assertThatThrownBy(supplier::get).isInstanceOf(TrinoException.class).hasMessageContaining("being shut down");
    }

    @Test
    void testSupersededTokensCapped()
    {
        // Renewals granting 0 s make each of the MAX_SUPERSEDED_TOKENS + 3 refreshes, 221 s apart,
        // log in again. The superseded count still stops at the cap.
        renewalTtlSeconds = 0;
        for (int refresh = 0; refresh <= MAX_SUPERSEDED_TOKENS + 2; refresh++) {
            advanceTo(refresh * 221L);
            supplier.get();
        }
        assertThat(supplier.supersededTokenCount()).isEqualTo(MAX_SUPERSEDED_TOKENS);
    }

    /**
     * The clock is set to an absolute time, not advanced by an amount.
     */
    private void advanceTo(long seconds)
    {
        nowNanos = SECONDS.toNanos(seconds);
    }

    private Response handle(Request request)
    {
        String path = request.getUri().getPath();
        // The last path segment names the operation, such as renew-self, lookup-self or
        // revoke-self.
        String operation = path.substring(path.lastIndexOf('/') + 1);
        String token = request.getHeader("X-Vault-Token");
        requests.add(operation + " " + token);
        return switch (operation) {
            // The renewal reply echoes the caller's token with the current grant, and its status
            // follows renewalStatus so a test can refuse renewals.
            case "renew-self" -> mockResponse(renewalStatus, JSON_UTF_8,
                    "{\"auth\":{\"client_token\":\"%s\",\"lease_duration\":%s,\"renewable\":true}}".formatted(token, renewalTtlSeconds));
            case "lookup-self" -> mockResponse(lookupStatus, JSON_UTF_8, "{\"data\":{}}");
            // Any other operation, such as revoke-self, gets 204 with an empty body.
            default -> mockResponse(HttpStatus.NO_CONTENT, JSON_UTF_8, "");
        };
    }
}
