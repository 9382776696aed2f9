/*
 * Stores server-first claims through the shared connection pool, and each method borrows and
 * closes its own connection. tryClaim inserts a row and, on a key collision, falls back to
 * getClaim to decide the result. getClaim and getAllClaims both build results through toClaim,
 * which parses the stored UUID. SQL failures are logged and become false, null or an empty map
 * rather than exceptions.
 */
package com.eltavan.mmoskilltree.player.db;

import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Database {@link ServerFirstClaimStore.Backend}: server-first claims live in one row per achievement of
 * {@code server_first_claims}.
 *
 * <p>The {@code achievement_id} primary key keeps a claim unique; a losing {@link #tryClaim} INSERT
 * becomes a re-read of the existing claim.
 */
final class DbServerFirstClaimBackend implements ServerFirstClaimStore.Backend {

    private static final String SQLSTATE_INTEGRITY_VIOLATION = "23";

    private final DbConnectionPool pool;

    DbServerFirstClaimBackend(@Nonnull DbConnectionPool pool) {
        this.pool = pool;
    }

    @Override
    public boolean tryClaim(@Nonnull String achievementId, @Nonnull UUID playerUuid, @Nonnull String username) {
        try (Connection c = pool.getConnection();
                PreparedStatement ins = c.prepareStatement("INSERT INTO server_first_claims"
                        + " (achievement_id, claimant_uuid, claimant_username, unlocked_at) VALUES (?, ?, ?, ?)")) {
            ins.setString(1, achievementId);
            ins.setString(2, playerUuid.toString());
            ins.setString(3, username);
            // The time is taken from this process's clock in epoch milliseconds, and only the
            // winning insert's time is ever stored.
            ins.setLong(4, System.currentTimeMillis());
            ins.executeUpdate();
            // True only when this call's row went in. A prior claim by the same player ends up in
            // the collision branch instead.
            return true;
        } catch (SQLException e) {
            // A unique-key collision (SQLSTATE class 23) means another claimant holds the id already:
            // success iff it was this player, so a re-claim is an idempotent no-op and never hijacks.
            if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                // The insert's connection is already closed by the time this runs, so the re-read
                // borrows a new one. If that read fails, or the row was cleared in between,
                // getClaim returns null and the result is false.
                ServerFirstClaimStore.Claim existing = getClaim(achievementId);
                return existing != null && existing.claimantUuid.equals(playerUuid);
            }
            SafeLog.warn("DB tryClaim failed for " + achievementId + ": " + e.getMessage());
            // Lost connections and other non-integrity errors also report "not claimed", so
            // callers cannot tell them apart from losing the race.
            return false;
        }
    }

    @Override
    public void clearClaim(@Nonnull String achievementId) {
        try (Connection c = pool.getConnection();
                PreparedStatement ps =
                        c.prepareStatement("DELETE FROM server_first_claims WHERE achievement_id = ?")) {
            ps.setString(1, achievementId);
            // Deleting an id that has no row affects zero rows and is not an error. Once a row is
            // removed, the next tryClaim for that id can win again.
            ps.executeUpdate();
        } catch (SQLException e) {
            SafeLog.warn("DB clearClaim failed for " + achievementId + ": " + e.getMessage());
        }
    }

    @Override
    @Nullable
    public ServerFirstClaimStore.Claim getClaim(@Nonnull String achievementId) {
        try (Connection c = pool.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("SELECT claimant_uuid, claimant_username,"
                    + " unlocked_at FROM server_first_claims WHERE achievement_id = ?")) {
                ps.setString(1, achievementId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return toClaim(achievementId, rs);
                    }
                }
            }
        } catch (SQLException | IllegalArgumentException e) {
            // IllegalArgumentException: UUID.fromString on a corrupt claimant_uuid; reported as unclaimed.
            SafeLog.warn("DB getClaim failed for " + achievementId + ": " + e.getMessage());
        }
        // Reached for no row, a SQL failure, or an unparseable claimant_uuid; all three look the
        // same to the caller.
        return null;
    }

    @Override
    @Nonnull
    public Map<String, ServerFirstClaimStore.Claim> getAllClaims() {
        Map<String, ServerFirstClaimStore.Claim> out = new HashMap<>();
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT achievement_id, claimant_uuid,"
                        + " claimant_username, unlocked_at FROM server_first_claims");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String id = rs.getString("achievement_id");
                try {
                    out.put(id, toClaim(id, rs));
                } catch (IllegalArgumentException ignored) {
                    // Corrupt claimant_uuid row: skip it rather than discard every claim already mapped.
                }
            }
        } catch (SQLException e) {
            SafeLog.warn("DB getAllClaims failed: " + e.getMessage());
        }
        // If the query fails partway through the rows, the entries already mapped are still
        // returned.
        return out;
    }

    @Nonnull
    private static ServerFirstClaimStore.Claim toClaim(@Nonnull String achievementId, @Nonnull ResultSet rs)
            throws SQLException {
        // UUID.fromString throws IllegalArgumentException on malformed text, and both callers
        // catch it. Under standard JDBC, getLong yields 0 for a NULL unlocked_at.
        return new ServerFirstClaimStore.Claim(achievementId, UUID.fromString(rs.getString("claimant_uuid")),
                rs.getString("claimant_username"), rs.getLong("unlocked_at"));
    }
}
