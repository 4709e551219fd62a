package io.trino.vault.http;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.MediaType;
import com.google.inject.Inject;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;
import dev.failsafe.RetryPolicyBuilder;
import dev.failsafe.function.CheckedPredicate;
import dev.failsafe.function.CheckedSupplier;

import io.airlift.http.client.HttpClient;
import io.airlift.http.client.HttpUriBuilder;
import io.airlift.http.client.Request;
import io.airlift.http.client.StringResponseHandler.StringResponse;
import io.airlift.json.JsonCodec;
import io.airlift.log.Logger;
import io.trino.vault.config.VaultConfig;
import io.trino.vault.model.VaultErrorCodes;
import io.trino.vault.response.VaultErrorResponse;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import static com.google.common.base.Throwables.getCausalChain;
import static com.google.common.net.HttpHeaders.ACCEPT;
import static com.google.common.net.HttpHeaders.CONTENT_TYPE;
import static io.airlift.http.client.HttpUriBuilder.uriBuilderFrom;
import static io.airlift.http.client.JsonBodyGenerator.jsonBodyGenerator;
import static io.airlift.http.client.Request.Builder.prepareGet;
import static io.airlift.http.client.Request.Builder.preparePost;
import static io.airlift.http.client.StringResponseHandler.createStringResponseHandler;
import static io.airlift.json.JsonCodec.jsonCodec;
import static io.airlift.json.JsonCodec.mapJsonCodec;
import static java.lang.String.format;
import static java.time.temporal.ChronoUnit.MILLIS;
import static java.util.Objects.requireNonNull;

/**
 * Vault API transport: authenticated, retried JSON requests. The client token is attached
 * per request as a header.
 */
public final class VaultHttp
{
    private static final Logger log = Logger.get(VaultHttp.class);

    private static final JsonCodec<VaultErrorResponse> ERROR_CODEC = jsonCodec(VaultErrorResponse.class);
    private static final JsonCodec<Map<String, Object>> BODY_CODEC = mapJsonCodec(String.class, Object.class);

    private static final String TOKEN_HEADER = "X-Vault-Token";
    private static final String NAMESPACE_HEADER = "X-Vault-Namespace";

    /**
     * Only the first error is reported, cut to 200 characters plus "..." after quoted literals are
     * masked. The mask is greedy: in "a 'x' b 'y'" everything from the first to the last quote
     * becomes '***'.
     */
    private static final int MAX_REPORTED_ERROR_LENGTH = 200;
    /**
     * Masks quoted literals in Vault error messages before they are reported, as they may
     * contain secret data.
     */
    private static final Pattern QUOTED_LITERAL = Pattern.compile("'.*'", Pattern.DOTALL);

    /**
     * At most 3 attempts (2 repeats), all within 30 s overall; backoff doubles from the base
     * delay, capped at 2 s.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final Duration MAX_RETRY_DURATION = Duration.ofSeconds(30);
    /**
     * With this default, waits are about 100 ms then 200 ms, each varied by up to 20%.
     */
    private static final Duration DEFAULT_RETRY_BASE_DELAY = Duration.ofMillis(100);
    private static final Duration MAX_RETRY_DELAY = Duration.ofSeconds(2);

    private final HttpClient httpClient;
    private final URI endpoint;
    private final Optional<String> namespace;
    private final VaultErrorCodes errorCodes;
    private final RetryPolicy<Object> transientRetryPolicy;
    /**
     * Both policies share the same limits and differ only in which failures they repeat.
     */
    private final RetryPolicy<Object> unservedRequestRetryPolicy;

    @Inject
    public VaultHttp(@ForVault HttpClient httpClient, VaultConfig config, VaultErrorCodes errorCodes)
    {
        this(httpClient, config, errorCodes, DEFAULT_RETRY_BASE_DELAY);
    }

    /**
     * A zero retryBaseDelay disables backoff, so repeats follow at once.
     */
    @VisibleForTesting
    public VaultHttp(HttpClient httpClient, VaultConfig config, VaultErrorCodes errorCodes, Duration retryBaseDelay)
    {
        this.httpClient = requireNonNull(httpClient, "httpClient is null");
        requireNonNull(config, "config is null");
        this.endpoint = config.getEndpoint();
        this.namespace = config.getNamespace();
        this.errorCodes = requireNonNull(errorCodes, "errorCodes is null");

        requireNonNull(retryBaseDelay, "retryBaseDelay is null");
        this.transientRetryPolicy = retryPolicy(retryBaseDelay, VaultHttp::isTransient);
        this.unservedRequestRetryPolicy = retryPolicy(retryBaseDelay, VaultHttp::isProvablyNotServed);
    }

    /**
     * Yields the endpoint path followed by v1 and each segment in order, e.g. uri("sys", "health")
     * appends v1/sys/health.
     */
    public URI uri(String... segments)
    {
        HttpUriBuilder builder = uriBuilderFrom(endpoint).appendPath("v1");
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    public <T> T get(URI uri, Optional<String> token, JsonCodec<T> responseCodec, String operation)
    {
        // Reads are idempotent, so transport failures and retryable statuses are retried
        return retry(transientRetryPolicy, () -> exchange(prepareGet().setUri(uri), token, responseCodec, operation));
    }

    /**
     * Reads that create a secret have write effects: repeating one may revoke a credential
     * already handed out. They are therefore retried only when the request was provably not
     * served: the statuses 429, 473 and 503, and connect failures that never reached the
     * server. Other failures, including parse failures, surface without a repeat.
     */
    public <T> T getCreatingSecret(URI uri, Optional<String> token, JsonCodec<T> responseCodec, String operation)
    {
        return retry(unservedRequestRetryPolicy, () -> exchange(prepareGet().setUri(uri), token, responseCodec, operation));
    }

    public <T> T post(URI uri, Optional<String> token, Map<String, Object> body, JsonCodec<T> responseCodec, String operation)
    {
        // Retried like reads; see getCreatingSecret for requests that issue secrets
        return retry(transientRetryPolicy, () -> exchange(postRequest(uri, body), token, responseCodec, operation));
    }

    public <T> T postCreatingSecret(URI uri, Optional<String> token, Map<String, Object> body, JsonCodec<T> responseCodec, String operation)
    {
        // Issuing write: retried only when provably not served, per getCreatingSecret
        return retry(unservedRequestRetryPolicy, () -> exchange(postRequest(uri, body), token, responseCodec, operation));
    }

    /**
     * One-shot POST whose response body is ignored. Not retried; a non-2xx response throws.
     */
    public void postExpectingNoContent(URI uri, String token, Map<String, Object> body, String operation)
    {
        execute(postRequest(uri, body), Optional.of(token), operation);
    }

    /**
     * Parsing runs inside the retried call, but a parse failure throws refused with the 2xx
     * status, which neither policy repeats.
     */
    private <T> T exchange(Request.Builder request, Optional<String> token, JsonCodec<T> responseCodec, String operation)
    {
        StringResponse response = execute(request, token, operation);
        return parse(response, responseCodec, operation);
    }

    private Request.Builder postRequest(URI uri, Map<String, Object> body)
    {
        return preparePost()
                .setUri(uri)
                .setHeader(CONTENT_TYPE, MediaType.JSON_UTF_8.toString())
                .setBodyGenerator(jsonBodyGenerator(BODY_CODEC, body));
    }

    private StringResponse execute(Request.Builder request, Optional<String> token, String operation)
    {
        // Each attempt passes a freshly prepared builder, so these headers are set anew for every
        // attempt.
        request.setHeader(ACCEPT, MediaType.JSON_UTF_8.toString());
        token.ifPresent(value -> request.setHeader(TOKEN_HEADER, value));
        namespace.ifPresent(value -> request.setHeader(NAMESPACE_HEADER, value));

        StringResponse response;
        try {
            // Any RuntimeException from the client is wrapped with its cause kept;
            // isProvablyNotServed inspects that cause chain.
            response = httpClient.execute(request.build(), createStringResponseHandler());
        }
        catch (RuntimeException e) {
            // Transport failures are reported with status code 0
            throw new VaultHttpException(errorCodes.unavailable(), 0, operation, e);
        }

        int statusCode = response.getStatusCode();
        // Anything outside 2xx, including redirects, counts as a failure.
        if (statusCode < 200 || statusCode >= 300) {
            throw requestFailed(operation, response);
        }
        return response;
    }

    private <T> T parse(StringResponse response, JsonCodec<T> responseCodec, String operation)
    {
        try {
            return responseCodec.fromJson(response.getBody());
        }
        catch (IllegalArgumentException e) {
            // Not attached as cause; the parse error may echo response content
            throw new VaultHttpException(errorCodes.refused(), response.getStatusCode(), operation + ": response is not valid JSON of the expected shape");
        }
    }

    private VaultHttpException requestFailed(String operation, StringResponse response)
    {
        int statusCode = response.getStatusCode();
        // E.g. "read secret: HTTP 403 permission denied"; the detail is empty when the body holds
        // no parsable errors.
        String message = format("%s: HTTP %s%s", operation, statusCode, describeErrors(response.getBody()));
        // Retryable statuses report unavailable and all others refused, matching the status test
        // in isTransient.
        if (isRetryableStatus(statusCode)) {
            return new VaultHttpException(errorCodes.unavailable(), statusCode, message);
        }
        return new VaultHttpException(errorCodes.refused(), statusCode, message);
    }

    // 473 is a nonstandard Vault status, treated as transient like 429 and 5xx
    private static boolean isRetryableStatus(int statusCode)
    {
        return statusCode == 429 || statusCode == 473 || statusCode >= 500;
    }

    private static String describeErrors(String body)
    {
        final List<String> errors;
        try {
            errors = ERROR_CODEC.fromJson(body).errors();
        }
        catch (IllegalArgumentException e) {
            // Unparsable bodies (e.g. a proxy error page) may echo request content, so they are
            // not reported
            return "";
        }
        // An empty errors list adds no detail.
        if (errors.isEmpty()) {
            return "";
        }
        // Masking precedes truncation, so a literal that would be cut at 200 characters is still
        // hidden.
        String error = QUOTED_LITERAL.matcher(errors.getFirst()).replaceAll("'***'");
        if (error.length() > MAX_REPORTED_ERROR_LENGTH) {
            error = error.substring(0, MAX_REPORTED_ERROR_LENGTH) + "...";
        }
        return " " + error;
    }

    private static <T> T retry(RetryPolicy<Object> policy, CheckedSupplier<T> request)
    {
        // Failsafe rethrows the last failure once attempts or time run out, or at once when the
        // predicate rejects it.
        return Failsafe.with(policy).get(request);
    }

    private static RetryPolicy<Object> retryPolicy(Duration baseDelay, CheckedPredicate<Throwable> predicate)
    {
        // Failures the predicate rejects are not repeated; each failed attempt is logged at debug
        // with its exception.
        RetryPolicyBuilder<Object> builder = RetryPolicy.builder()
                .withMaxAttempts(MAX_ATTEMPTS)
                .withMaxDuration(MAX_RETRY_DURATION)
                .handleIf(predicate)
                .onFailedAttempt(attempt -> log.debug(attempt.getLastException(), "Vault request attempt failed"));
        // A zero base delay leaves the policy with no wait between attempts.
        if (!baseDelay.isZero()) {
            builder.withBackoff(baseDelay.toMillis(), MAX_RETRY_DELAY.toMillis(), MILLIS, 2.0)
                    .withJitter(0.2);
        }
        return builder.build();
    }

    private static boolean isTransient(Throwable throwable)
    {
        // Status 0 marks transport failures from execute; any other exception type is never
        // repeated.
        return throwable instanceof VaultHttpException e && (e.statusCode() == 0 || isRetryableStatus(e.statusCode()));
    }

    /**
     * Issuing requests may repeat only when the server certainly did not process them: the
     * statuses 429, 473 and 503, and connect failures that precede the connection. Other
     * transport errors may occur after the server received the request, so repeating could
     * revoke a credential that is already in use.
     */
    private static boolean isProvablyNotServed(Throwable throwable)
    {
        // Guarantees the cast below: only a VaultHttpException passes isTransient.
        if (!isTransient(throwable)) {
            return false;
        }
        int statusCode = ((VaultHttpException) throwable).statusCode();
        if (statusCode != 0) {
            // Other 5xx codes such as 500 or 504 may follow processing, so they are not repeated.
            return statusCode == 429 || statusCode == 473 || statusCode == 503;
        }
        // Only connect-stage causes qualify; a failure after the request was sent does not.
        return getCausalChain(throwable).stream().anyMatch(cause ->
                cause instanceof ConnectException
                        || cause instanceof UnknownHostException
                        || cause instanceof NoRouteToHostException);
    }
}
