package io.trino.vault.http;

import io.airlift.http.client.HttpStatus;
import io.airlift.http.client.Response;
import io.airlift.http.client.testing.TestingHttpClient;
import io.airlift.http.client.testing.TestingResponse;
import io.trino.vault.config.VaultConfig;
import io.trino.vault.model.VaultErrorCodes;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.net.MediaType.JSON_UTF_8;
import static io.airlift.http.client.testing.TestingResponse.contentType;
import static io.airlift.json.JsonCodec.mapJsonCodec;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_NON_TRANSIENT_ERROR;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

final class TestVaultHttp
{
    private static final VaultErrorCodes ERROR_CODES = new VaultErrorCodes(JDBC_ERROR, JDBC_NON_TRANSIENT_ERROR);
    private static final URI URI = java.net.URI.create("http://vault.test/v1/read");

    @Test
    void testReadsRepeatedOnTransientFailures()
    {
        for (int status : List.of(429, 473, 500, 502, 503)) {
            assertThat(attempts(status, false)).as("status %s", status).isEqualTo(3);
        }
        assertThat(attempts(0, false)).isEqualTo(3);
        assertThat(attempts(403, false)).isEqualTo(1);
    }

    @Test
    void testIssuingRequestsRepeatedOnlyWhenNotServed()
    {
        for (int status : List.of(429, 473, 503)) {
            assertThat(attempts(status, true)).as("status %s", status).isEqualTo(3);
        }
        assertThat(attempts(-1, true)).isEqualTo(3);
        for (int status : List.of(0, 500, 504, 400)) {
            assertThat(attempts(status, true)).as("status %s", status).isEqualTo(1);
        }
    }

    @Test
    void testFailuresReported()
    {
        assertThat(failure(503, "{}").getErrorCode()).isEqualTo(JDBC_ERROR.toErrorCode());
        assertThat(failure(400, "{}").getErrorCode()).isEqualTo(JDBC_NON_TRANSIENT_ERROR.toErrorCode());

        String longError = "role 'secret' missing " + "x".repeat(300);
        assertThat(failure(400, "{\"errors\":[\"%s\",\"second\"]}".formatted(longError)))
                .hasMessage("read: HTTP 400 role '***' missing " + "x".repeat(200 - 19) + "...");
        assertThat(failure(400, "<html>echoed secret</html>")).hasMessage("read: HTTP 400");
        assertThat(failure(200, "echoed secret"))
                .hasMessage("read: response is not valid JSON of the expected shape")
                .extracting(VaultHttpException::getErrorCode).isEqualTo(JDBC_NON_TRANSIENT_ERROR.toErrorCode());
    }

    /**
     * Counts the attempts of a request answered with the status; 0 is a transport failure after
     * the request was sent, -1 a connect failure.
     */
    private static int attempts(int status, boolean issuing)
    {
        AtomicInteger attempts = new AtomicInteger();
        VaultHttp http = http(request -> {
            attempts.incrementAndGet();
            if (status <= 0) {
                throw (status == 0) ? new IOException("connection reset") : new ConnectException("connection refused");
            }
            return response(status, "{}");
        });
        if (issuing) {
            assertThatThrownBy(() -> http.postCreatingSecret(URI, Optional.empty(), Map.of(), mapJsonCodec(String.class, Object.class), "read"));
        }
        else {
            assertThatThrownBy(() -> http.get(URI, Optional.empty(), mapJsonCodec(String.class, Object.class), "read"));
        }
        return attempts.get();
    }

    private static VaultHttpException failure(int status, String body)
    {
        VaultHttp http = http(request -> response(status, body));
        return catchThrowableOfType(VaultHttpException.class, () -> http.get(URI, Optional.empty(), mapJsonCodec(String.class, Object.class), "read"));
    }

    private static Response response(int status, String body)
    {
        // TestingResponse takes only the statuses HttpStatus names, which lack Vault's 473
        return new TestingResponse(HttpStatus.OK, contentType(JSON_UTF_8), body.getBytes(UTF_8))
        {
            @Override
            public int getStatusCode()
            {
                return status;
            }
        };
    }

    private static VaultHttp http(TestingHttpClient.Processor processor)
    {
        return new VaultHttp(new TestingHttpClient(processor), new VaultConfig().setEndpoint(URI), ERROR_CODES, Duration.ZERO);
    }
}
