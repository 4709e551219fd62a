/*
 * Distinguishes two role kinds, dynamic and static, as plain constants without behaviour.
 */
package io.trino.vault.enums;

public enum VaultRoleType
{
    DYNAMIC,
    STATIC
}
