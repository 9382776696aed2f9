/*
 * Checks how SqlDialect.fromUrl picks a dialect from a JDBC URL, and which placeholder each
 * dialect binds blobs with.
 */
package com.eltavan.mmoskilltree.player.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SqlDialectTest {

    @Test
    void urlSchemeSelectsDialectAndBlobBinding() {
        assertEquals(SqlDialect.H2, SqlDialect.fromUrl("jdbc:h2:mem:t"));
        // The scheme match ignores case, and MariaDB maps to MYSQL.
        assertEquals(SqlDialect.MYSQL, SqlDialect.fromUrl("JDBC:MariaDB://localhost/db"));
        assertEquals(SqlDialect.MYSQL, SqlDialect.fromUrl("jdbc:mysql://localhost/db"));
        assertEquals(SqlDialect.POSTGRES, SqlDialect.fromUrl("jdbc:postgresql://localhost/db"));
        // An unrecognised scheme falls back to POSTGRES.
        assertEquals(SqlDialect.POSTGRES, SqlDialect.fromUrl("jdbc:typo://x"));
        // Postgres casts the bound JSON text to JSONB, while H2 binds a plain placeholder.
        assertEquals("CAST(? AS JSONB)", SqlDialect.POSTGRES.blobPlaceholder());
        assertEquals("?", SqlDialect.H2.blobPlaceholder());
    }
}
