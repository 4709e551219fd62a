/*
 * Names three Vault authentication methods as constants, with no behaviour attached.
 */
package io.trino.vault.enums;

public enum VaultAuthMethod
{
    TOKEN,
    APPROLE,
    KUBERNETES
}
