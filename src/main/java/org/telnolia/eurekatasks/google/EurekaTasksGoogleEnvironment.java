/*
 * Derives an environment key from the server's canonical hostname, resolved once and cached for
 * the JVM. Two fixed hostnames produce PROD_ plus the hostname, and every other host produces
 * TEST_. Resolution is lazy and uses double-checked locking on a volatile field.
 * warmupEnvironmentKey can do it on a daemon thread so later calls find the cache filled. A failed
 * resolution stores nothing, so the next call tries again.
 */
package org.telnolia.eurekatasks.google;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Resuelve la clave de entorno a partir del hostname del servidor.
 */
public final class EurekaTasksGoogleEnvironment {

    private static final Object HOSTNAME_LOCK = new Object();
    private static volatile String cachedHostname;

    private EurekaTasksGoogleEnvironment() {
    }

    /**
     * For a resolved hostname BUILD01, this returns TEST_BUILD01.
     */
    public static String environmentKey() {
        final String hostname = hostname();
        return isProductionHostname(hostname) ? "PROD_" + hostname
                : "TEST_" + hostname;
    }

    /**
     * The warmup thread swallows RuntimeException, leaving the cache empty so a later caller
     * resolves again and sees the error.
     */
    public static void warmupEnvironmentKey() {
        if (cachedHostname != null) {
            return;
        }
        final Thread warmup = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    hostname();
                } catch (final RuntimeException ignored) {
                    // The normal service call reports the failure.
                }
            }
        }, "EurekaTasks-HostnameWarmup");
        warmup.setDaemon(true);
        warmup.start();
    }

    public static boolean isProductionServer() {
        return isProductionHostname(hostname());
    }

    private static boolean isProductionHostname(final String hostname) {
        return "APP1.EXAMPLE".equals(hostname)
                || "APP2.EXAMPLE".equals(hostname);
    }

    /**
     * The second read inside the lock stops two threads that both found the cache empty from
     * resolving twice.
     */
    private static String hostname() {
        String cached = cachedHostname;
        if (cached != null) {
            return cached;
        }
        synchronized (HOSTNAME_LOCK) {
            cached = cachedHostname;
            if (cached != null) {
                return cached;
            }
            cached = resolveHostname();
            cachedHostname = cached;
            return cached;
        }
    }

    private static String resolveHostname() {
        try {
            String value = InetAddress.getLocalHost().getCanonicalHostName();
            if (value == null || value.trim().isEmpty()) {
                throw new IllegalStateException(
                        "El hostname del servidor está vacío");
            }
            value = value.trim().toUpperCase(Locale.ROOT);
            // The check runs after uppercasing, so lowercase names pass. A name longer than 60
            // characters, or one with any other character such as a space, is rejected.
            if (!value.matches("[A-Z0-9._-]{1,60}")) {
                throw new IllegalStateException(
                        "El hostname sólo admite letras, números, punto, guion"
                                + " y guion bajo");
            }
            return value;
        } catch (final UnknownHostException exception) {
            throw new IllegalStateException(
                    "No fue posible determinar el hostname del servidor",
                    exception);
        }
    }
}
