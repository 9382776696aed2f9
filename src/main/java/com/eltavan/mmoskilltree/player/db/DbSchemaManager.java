package com.eltavan.mmoskilltree.player.db;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nonnull;

/**
 * Database schema lifecycle: create the tables on first start and record the schema version, or, for
 * an instance that does not own the schema, verify it without creating any tables.
 *
 * <p>The schema covers four tables. Player progress and state live as per-domain blobs in
 * {@code player_data}. The schema version is a coarse generational tripwire, not a per-feature
 * migration tool.
 *
 * <p>Two entry points:
 * <ul>
 *   <li>{@link #initialize} &mdash; creates the tables, then runs the tripwires and seeds or advances
 *       the version.</li>
 *   <li>{@link #verifyOnly} &mdash; runs the tripwires ({@link #refuseOrphanedLegacyRows},
 *       {@link #checkVersion}) without creating tables, and refuses to start while legacy rows or a
 *       newer-build version are present.</li>
 * </ul>
 *
 * <p>Everything here must be idempotent and non-clearing (the DB is shared/persistent). The tripwires
 * run on both paths.
 */
final class DbSchemaManager {

    /** The schema version this build expects. */
    static final int SCHEMA_VERSION = 2;

    private static final String META_KEY_VERSION = "schema_version";

    private DbSchemaManager() {}

    /**
     * Verification for instances that do not own the schema: run the orphan and version tripwires
     * without creating any tables, and refuse to proceed when the shared DB holds legacy rows or is
     * too new for this build.
     *
     * @throws java.sql.SQLException if legacy orphan rows are present, or the stored version is newer than
     *         this build ({@link #SCHEMA_VERSION}).
     */
    static void verifyOnly(@Nonnull DbConnectionPool pool) throws SQLException {
        refuseOrphanedLegacyRows(pool);
        checkVersion(pool);
    }

    /**
     * Create the schema (idempotent) and verify/seed the version.
     *
     * @throws java.sql.SQLException if the database is unreachable/unprivileged, or the stored schema
     *         version is newer than this build supports.
     */
    static void initialize(@Nonnull DbConnectionPool pool) throws SQLException {
        // The blob column type comes from the dialect, so player_data.data is JSONB on PostgreSQL,
        // JSON on MySQL and TEXT on H2.
        String blob = pool.dialect().blobType();
        try (Connection c = pool.getConnection()) {
            // The caller's auto-commit mode is saved here and put back at line 105, so the pooled
            // connection goes back unchanged.
            boolean prevAutoCommit = c.getAutoCommit();
            // Each CREATE runs in auto-commit, so one table that already exists never rolls back
            // the others.
            c.setAutoCommit(true);
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE IF NOT EXISTS schema_metadata ("
                        + "meta_key VARCHAR(64) PRIMARY KEY, "
                        + "meta_value VARCHAR(255)"
                        + ")");

                s.executeUpdate("CREATE TABLE IF NOT EXISTS players ("
                        + "uuid VARCHAR(36) PRIMARY KEY, "
                        + "username VARCHAR(64), "
                        + "username_lower VARCHAR(64), "
                        + "last_seen_at BIGINT, "
                        + "created_at BIGINT"
                        + ")");

                s.executeUpdate("CREATE TABLE IF NOT EXISTS player_data ("
                        + "uuid VARCHAR(36) NOT NULL, "
                        + "domain VARCHAR(16) NOT NULL, "
                        + "data " + blob + ", "
                        + "version INTEGER NOT NULL DEFAULT 1, "
                        + "updated_at BIGINT, "
                        + "PRIMARY KEY (uuid, domain)"
                        + ")");

                s.executeUpdate("CREATE TABLE IF NOT EXISTS server_first_claims ("
                        + "achievement_id VARCHAR(128) PRIMARY KEY, "
                        + "claimant_uuid VARCHAR(36) NOT NULL, "
                        + "claimant_username VARCHAR(64), "
                        + "unlocked_at BIGINT"
                        + ")");

                // Lookup index on the lower-cased username. The statement has no IF NOT EXISTS, so it
                // fails once the index exists; that error is ignored.
                try {
                    s.executeUpdate("CREATE INDEX idx_players_username_lower ON players (username_lower)");
                } catch (SQLException exists) {
                    // Index already present — benign.
                }
            }
            // This is skipped if a CREATE throws; only the ignored CREATE INDEX failure falls
            // through to it.
            c.setAutoCommit(prevAutoCommit);
        }
        // Refuse to boot over pre-1.6.0 quest/achievement rows before checkVersion stamps the version.
        refuseOrphanedLegacyRows(pool);
        checkVersion(pool);
    }

    /** Refuses to run over rows in the pre-1.6.0 QUESTS/ACHIEVEMENTS domains, which this build no longer reads. */
    private static void refuseOrphanedLegacyRows(@Nonnull DbConnectionPool pool) throws SQLException {
        // orphans is a long, so counts larger than int can be reported in full.
        long orphans;
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(
                        "SELECT COUNT(*) FROM player_data WHERE domain IN ('QUESTS', 'ACHIEVEMENTS')");
                ResultSet rs = ps.executeQuery()) {
            // COUNT(*) always returns one row; the fallback to 0 only covers a driver that returns
            // none.
            orphans = rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException tableAbsent) {
            // player_data missing or unqueryable — nothing to refuse; skip the check.
            SafeLog.fine("player_data not queryable yet (" + tableAbsent.getMessage()
                    + "); skipping the legacy QUESTS/ACHIEVEMENTS check");
            // An unqueryable table skips the check instead of failing it, so verifyOnly can run
            // before the owning instance has created the schema.
            return;
        }
        // Any single row in either domain is enough to refuse; there is no threshold.
        if (orphans > 0) {
            throw new SQLException("The player database holds " + orphans + " row(s) under the pre-1.6.0"
                    + " QUESTS/ACHIEVEMENTS domains, which this build no longer reads. Starting anyway"
                    + " would strand that quest and achievement data permanently, so the mod refuses to"
                    + " start. Export or delete those player_data rows (domain = 'QUESTS' or"
                    + " 'ACHIEVEMENTS') by hand, then start again.");
        }
    }

    /**
     * This method seeds the version when none is stored, advances it when it is older, and throws
     * when it is newer. It never lowers a stored version.
     */
    private static void checkVersion(@Nonnull DbConnectionPool pool) throws SQLException {
        try (Connection c = pool.getConnection()) {
            // null means "no usable version"; a missing row and an unparsable value both lead to
            // the seed path.
            Integer stored = null;
            // schema_metadata missing or unqueryable: there is no recorded version to compare, so skip
            // the check rather than abort the plugin.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT meta_value FROM schema_metadata WHERE meta_key = ?")) {
                ps.setString(1, META_KEY_VERSION);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        try {
                            // A value such as "2" parses to 2. A value such as "v2" throws and is
                            // treated as missing.
                            stored = Integer.parseInt(rs.getString(1));
                        } catch (NumberFormatException ignored) {
                            stored = null; // corrupt value -> treat as fresh
                        }
                    }
                }
            } catch (SQLException tableAbsent) {
                SafeLog.fine("schema_metadata not queryable yet (" + tableAbsent.getMessage()
                        + "); skipping the schema-version check");
                // A missing schema_metadata table leaves the version unchecked and unseeded; on
                // the initialize path the table was just created, so this return normally only
                // happens under verifyOnly.
                return;
            }

            // When a corrupt value is present, the INSERT conflicts on meta_key, so it takes the
            // SQLSTATE 23 path and the corrupt value stays stored.
            if (stored == null) {
                // Fresh DB (or corrupt value): seed the current version.
                try (PreparedStatement ins = c.prepareStatement(
                        "INSERT INTO schema_metadata (meta_key, meta_value) VALUES (?, ?)")) {
                    ins.setString(1, META_KEY_VERSION);
                    ins.setString(2, Integer.toString(SCHEMA_VERSION));
                    ins.executeUpdate();
                    SafeLog.info("DB schema initialized at version " + SCHEMA_VERSION);
                } catch (SQLException seedRace) {
                    // Another connection seeded the row first (integrity violation, SQLSTATE class 23):
                    // treat it as seeded and carry on. Any other failure propagates.
                    String state = seedRace.getSQLState();
                    // A null SQLSTATE is rethrown, so an error the driver does not classify is
                    // never taken for a lost race.
                    if (state == null || !state.startsWith("23")) {
                        throw seedRace;
                    }
                }
            } else if (stored > SCHEMA_VERSION) {
                // Refuse rather than touch a newer database.
                throw new SQLException("DB schema version " + stored + " is newer than this build (v"
                        + SCHEMA_VERSION + "); refusing to start to avoid data loss. Upgrade the mod.");
            } else if (stored < SCHEMA_VERSION) {
                // Add-only migration: nothing to alter; advance the stored version.
                SafeLog.info("DB schema version " + stored + " -> " + SCHEMA_VERSION
                        + " (add-only migration; older instances stay readable)");
                // No ALTER runs, so this path is only correct while every version bump adds tables
                // or columns through CREATE ... IF NOT EXISTS.
                try (PreparedStatement upd = c.prepareStatement(
                        "UPDATE schema_metadata SET meta_value = ? WHERE meta_key = ?")) {
                    upd.setString(1, Integer.toString(SCHEMA_VERSION));
                    upd.setString(2, META_KEY_VERSION);
                    upd.executeUpdate();
                }
            }
        }
    }
}
