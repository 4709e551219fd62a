package io.trino.vault;

import com.google.inject.Injector;

import io.airlift.bootstrap.Bootstrap;
import io.airlift.bootstrap.LifeCycleManager;
import io.trino.plugin.jdbc.credential.CredentialProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import static io.airlift.configuration.ConfigurationLoader.loadPropertiesFrom;

/**
 * Does a JDBC connector's part: starts the module with a catalog's properties, asks for the
 * connection user and password twice, and shuts the catalog down.
 * <p>
 * Arguments: a catalog properties file, then any number of key=value properties that override it;
 * an empty value removes the property.
 */
public final class VaultExample
{
    private VaultExample() {}

    public static void main(String[] args)
            throws Exception
    {
        Map<String, String> properties = new HashMap<>(loadPropertiesFrom(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] property = args[i].split("=", 2);
            if (property[1].isEmpty()) {
                properties.remove(property[0]);
            }
            else {
                properties.put(property[0], property[1]);
            }
        }
        Injector injector = new Bootstrap(new VaultModule())
                .doNotInitializeLogging()
                .quiet()
                .setRequiredConfigurationProperties(properties)
                .initialize();
        CredentialProvider credentialProvider = injector.getInstance(CredentialProvider.class);
        for (int connection = 1; connection <= 2; connection++) {
            String user = credentialProvider.getConnectionUser(Optional.empty()).orElseThrow();
            String password = credentialProvider.getConnectionPassword(Optional.empty()).orElseThrow();
            System.out.printf("connection %s: user=%s password=%s%n", connection, user, password);
        }
        injector.getInstance(LifeCycleManager.class).stop();
    }
}
