/*
 * Reads a secret from a UTF-8 file and strips surrounding whitespace; a read failure or a blank
 * file becomes a refused TrinoException naming the description and the file.
 */
package io.trino.vault.auth;

import io.trino.spi.TrinoException;
import io.trino.vault.model.VaultErrorCodes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;

final class VaultSecretFile
{
    private VaultSecretFile() {}

    public static String read(Path file, String description, VaultErrorCodes errorCodes)
    {
        String content;
        try {
            content = Files.readString(file, UTF_8);
        }
        catch (IOException e) {
            throw new TrinoException(errorCodes.refused(), format("Failed to read %s %s", description, file), e);
        }

        // Stripping drops a trailing newline, and a file holding only whitespace counts as empty.
        String secret = content.strip();
        if (secret.isEmpty()) {
            throw new TrinoException(errorCodes.refused(), format("%s %s is empty", description, file));
        }
        return secret;
    }
}
