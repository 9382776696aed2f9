package com.eltavan.mmoskilltree.player.db;

import com.eltavan.mmoskilltree.config.DatabaseConfig;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entry point of the database player-data backend: reads the connection from the environment,
 * opens the pool, creates or verifies the schema and builds the repository.
 *
 * <p>Credentials never come from {@code database.json}. They come from the environment variables
 * {@code MMOSKILLTREE_DB_URL}, {@code MMOSKILLTREE_DB_USER} and {@code MMOSKILLTREE_DB_PASSWORD}, or from
 * the properties file named by {@code MMOSKILLTREE_DB_SECRET_FILE} (keys {@code url}, {@code user},
 * {@code password}); a variable that is set wins over the file.
 */
public final class DbBackendBootstrap {

    static final String ENV_URL = "MMOSKILLTREE_DB_URL";
    static final String ENV_USER = "MMOSKILLTREE_DB_USER";
    static final String ENV_PASSWORD = "MMOSKILLTREE_DB_PASSWORD";
    static final String ENV_SECRET_FILE = "MMOSKILLTREE_DB_SECRET_FILE";

    private DbBackendBootstrap() {}

    /**
     * Connect the database backend selected by {@code config}.
     *
     * @throws DbUnavailableException when no connection is configured, the database cannot be
     *         reached, or its schema cannot be created or is refused; the plug-in's
     *         {@code dbDownPolicy} then decides between refusing logins and falling back to ECS.
     */
    @Nonnull
    public static DbPlayerDataRepository connect(@Nonnull DatabaseConfig config) throws DbUnavailableException {
        // The overload taking env lets the environment be supplied by something other than
        // System.getenv.
        return connect(config, System::getenv);
    }

    /** {@link #connect(DatabaseConfig)} with the environment read through {@code env}. */
    @Nonnull
    static DbPlayerDataRepository connect(@Nonnull DatabaseConfig config,
                                          @Nonnull Function<String, String> env) throws DbUnavailableException {
        String url = blankToNull(env.apply(ENV_URL));
        String user = blankToNull(env.apply(ENV_USER));
        // Unlike the URL and user, the password is neither trimmed nor blanked. A set but empty
        // variable is used as is and keeps the file's password out.
        String password = env.apply(ENV_PASSWORD);

        String secretFile = blankToNull(env.apply(ENV_SECRET_FILE));
        if (secretFile != null) {
            Properties secret = new Properties();
            // Read through a UTF-8 reader, so the file is not limited to the ISO-8859-1 of
            // Properties.load(InputStream).
            try (Reader r = Files.newBufferedReader(Path.of(secretFile))) {
                secret.load(r);
            } catch (IOException | RuntimeException e) {
                throw new DbUnavailableException("cannot read " + ENV_SECRET_FILE + " (" + secretFile + "): "
                        + e.getMessage(), e);
            }
            // Each key fills only a value the environment left unset, so the file can supply just
            // the password while the URL comes from the variable.
            if (url == null) url = blankToNull(secret.getProperty("url"));
            if (user == null) user = blankToNull(secret.getProperty("user"));
            if (password == null) password = secret.getProperty("password");
        }
        if (url == null) {
            throw new DbUnavailableException("backend " + config.getBackend() + " is selected but no JDBC URL is set ("
                    + ENV_URL + " or the url of " + ENV_SECRET_FILE + ")", null);
        }

        DbConnectionPool pool;
        try {
            pool = new DbConnectionPool(url, user, password, config.getPoolSize(), config.getConnectionTimeoutMs());
        } catch (RuntimeException | LinkageError e) {
            // HikariCP's start-up connect failed (unreachable host, bad credentials, missing driver).
            throw new DbUnavailableException("cannot connect to " + DbConnectionPool.redact(url) + ": "
                    + rootMessage(e), e);
        }

        try {
            if (config.isSchemaAutoCreate()) {
                DbSchemaManager.initialize(pool);
            } else {
                DbSchemaManager.verifyOnly(pool);
            }
        } catch (Exception e) {
            // The pool is already open here, so it is closed before throwing; the caller never
            // receives it.
            pool.close();
            throw new DbUnavailableException("database schema check failed on " + pool.redactedUrl() + ": "
                    + e.getMessage(), e);
        }

        SafeLog.info("DB backend connected: " + pool.redactedUrl() + " (" + pool.dialect() + ")");
        return new DbPlayerDataRepository(pool, config);
    }

    @Nullable
    private static String blankToNull(@Nullable String s) {
        // A blank string becomes null and anything else is trimmed: "  jdbc:x  " gives "jdbc:x".
        return s == null || s.isBlank() ? null : s.trim();
    }

    @Nonnull
    private static String rootMessage(@Nonnull Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String msg = root.getMessage();
        // When the root has no message, its class name is used instead, e.g.
        // "NullPointerException".
        return msg != null ? msg : root.getClass().getSimpleName();
    }

    /** The database backend cannot be used: not configured, unreachable, or its schema was refused. */
    public static final class DbUnavailableException extends Exception {

        DbUnavailableException(@Nonnull String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }
}
