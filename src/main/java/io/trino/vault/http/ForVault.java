/*
 * Guice binding qualifier, kept at runtime, that picks the HttpClient injected into VaultHttp's
 * constructor apart from other bindings.
 */
package io.trino.vault.http;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@BindingAnnotation
public @interface ForVault {}
