package io.trino.vault.auth;

import io.trino.vault.model.VaultErrorCodes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_ERROR;
import static io.trino.plugin.jdbc.JdbcErrorCode.JDBC_NON_TRANSIENT_ERROR;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

final class TestVaultSecretFile
{
    private static final VaultErrorCodes ERROR_CODES = new VaultErrorCodes(JDBC_ERROR, JDBC_NON_TRANSIENT_ERROR);

    @Test
    void testRead(@TempDir Path directory)
            throws Exception
    {
        Path file = Files.writeString(directory.resolve("secret"), " \tsecret\n");
        assertThat(VaultSecretFile.read(file, "secret file", ERROR_CODES)).isEqualTo("secret");

        Files.writeString(file, " \n");
        assertThatThrownBy(() -> VaultSecretFile.read(file, "secret file", ERROR_CODES)).hasMessageEndingWith("is empty");
        assertThatThrownBy(() -> VaultSecretFile.read(directory.resolve("missing"), "secret file", ERROR_CODES)).hasMessageStartingWith("Failed to read secret file");
    }
}
