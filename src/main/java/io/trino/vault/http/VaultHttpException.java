/*
 * A TrinoException that also records the HTTP status behind a Vault failure. VaultHttp reads
 * statusCode() to choose whether to retry, and uses 0 for transport failures that got no response.
 */
package io.trino.vault.http;

import io.trino.spi.ErrorCodeSupplier;
import io.trino.spi.TrinoException;

public final class VaultHttpException
        extends TrinoException
{
    private final int statusCode;

    public VaultHttpException(ErrorCodeSupplier errorCode, int statusCode, String message)
    {
        super(errorCode, message);
        this.statusCode = statusCode;
    }

    public VaultHttpException(ErrorCodeSupplier errorCode, int statusCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
        this.statusCode = statusCode;
    }

    public int statusCode()
    {
        return statusCode;
    }
}
