package com.eltavan.mmoskilltree.player.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The JDBC connection pool of the database backend: a HikariCP pool over one JDBC URL, plus the
 * {@link SqlDialect} that URL selects.
 */
final class DbConnectionPool {

    private final HikariDataSource dataSource;
    private final SqlDialect dialect;
    private final String redactedUrl;

    /**
     * Opens the pool. HikariCP connects once while starting, so an unreachable or refusing database
     * throws here (a {@link RuntimeException} from HikariCP) instead of on first use.
     */
    DbConnectionPool(@Nonnull String jdbcUrl, @Nullable String user, @Nullable String password,
                     int poolSize, int connectionTimeoutMs) {
        // Taken from the URL before the pool opens, so the dialect is known even if opening the
        // pool then throws.
        this.dialect = SqlDialect.fromUrl(jdbcUrl);
        // Masked once here; logs use this copy and never the raw URL.
        this.redactedUrl = redact(jdbcUrl);

        HikariConfig hc = new HikariConfig();
        hc.setPoolName("mmoskilltree-db");
        hc.setJdbcUrl(jdbcUrl);
        // Naming the driver class loads it through the plug-in's class loader; DriverManager's own
        // service lookup does not see drivers inside a plug-in jar.
        String driver = driverClassFor(jdbcUrl);
        if (driver != null) hc.setDriverClassName(driver);
        // An empty user or password counts as none and nothing is set on the config.
        if (user != null && !user.isEmpty()) hc.setUsername(user);
        if (password != null && !password.isEmpty()) hc.setPassword(password);
        // A pool size of zero or below still gets one connection.
        hc.setMaximumPoolSize(Math.max(1, poolSize));
        // HikariCP refuses a timeout below 250 ms; DatabaseConfig keeps it at 250 or more.
        hc.setConnectionTimeout(Math.max(250, connectionTimeoutMs));
        // Opening the pool comes last, after every setting; this is the call that connects and can
        // throw.
        this.dataSource = new HikariDataSource(hc);
    }

    /** A pooled connection; closing it returns it to the pool. */
    @Nonnull
    Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Nonnull
    SqlDialect dialect() {
        return dialect;
    }

    /** The JDBC URL with user info and password/user parameters masked, for logs. */
    @Nonnull
    String redactedUrl() {
        return redactedUrl;
    }

    void close() {
        dataSource.close();
    }

    @Nullable
    private static String driverClassFor(@Nonnull String jdbcUrl) {
        // Locale.ROOT keeps the lower-casing of "JDBC:H2:" the same under any default locale.
        String u = jdbcUrl.toLowerCase(Locale.ROOT);
        if (u.startsWith("jdbc:h2:")) return "org.h2.Driver";
        if (u.startsWith("jdbc:postgresql:")) return "org.postgresql.Driver";
        if (u.startsWith("jdbc:mariadb:")) return "org.mariadb.jdbc.Driver";
        // jdbc:mysql: and anything else: left to DriverManager.
        return null;
    }

    @Nonnull
    static String redact(@Nonnull String jdbcUrl) {
        // "//user:secret@host" -> "//***@host"
        String s = jdbcUrl.replaceAll("//[^/@?;]*@", "//***@");
        // "password=secret" / "user=name" in a query string (&) or an H2-style list (;).
        return s.replaceAll("(?i)((?:password|pwd|user|username)=)[^&;]*", "$1***");
    }
}
