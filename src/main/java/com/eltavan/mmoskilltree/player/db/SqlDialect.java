package com.eltavan.mmoskilltree.player.db;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The per-dialect differences on top of the shared JDBC code: the blob column type and the
 * placeholder used to write a JSON blob. The JDBC URL scheme selects the dialect.
 */
enum SqlDialect {

    /** PostgreSQL: native {@code JSONB} blob column and cast. */
    POSTGRES("JSONB"),
    /** MySQL / MariaDB: native {@code JSON} blob column. */
    MYSQL("JSON"),
    /** H2: the blob rides a {@code TEXT} column bound as a plain parameter. */
    H2("TEXT");

    private final String blobType;

    SqlDialect(@Nonnull String blobType) {
        this.blobType = blobType;
    }

    /** Column type for {@code player_data.data}. */
    @Nonnull
    String blobType() {
        return blobType;
    }

    /**
     * The SQL expression that writes a JSON blob parameter into the blob column. PostgreSQL
     * {@code CAST}s the bound string to {@code JSONB}; the other dialects bind the string directly.
     */
    @Nonnull
    String blobPlaceholder() {
        // The JDBC driver does not turn a string into JSONB by itself, so PostgreSQL writes need
        // the explicit cast; MySQL and H2 accept the bound string as it is.
        return this == POSTGRES ? "CAST(? AS JSONB)" : "?";
    }

    /** Map a JDBC URL to its dialect: {@code jdbc:h2:} is H2, MySQL/MariaDB URLs are MYSQL, anything else POSTGRES. */
    @Nonnull
    static SqlDialect fromUrl(@Nonnull String jdbcUrl) {
        // Locale.ROOT keeps the prefix match independent of the default locale; a locale-sensitive
        // toLowerCase could change letters such as "I".
        String u = jdbcUrl.toLowerCase(Locale.ROOT);
        if (u.startsWith("jdbc:h2:")) {
            return H2;
        }
        if (u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:")) {
            return MYSQL;
        }
        // Any unrecognised scheme, including a typo, falls back to POSTGRES instead of failing.
        return POSTGRES;
    }
}
