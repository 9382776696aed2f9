/*
 * Runs the database player-data backend against an in-memory H2 database. A player is written
 * through one repository, its rows are checked through a bare connection pool, and it is read back
 * and edited offline through a second repository. DbBlobCodec's encode, decode and decodeInto are
 * tested directly. Connection failures and URL redaction are checked without a live server. The
 * first test depends on its three phases running in order on the same named database.
 */
package com.eltavan.mmoskilltree.player.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.settings.NotificationLevel;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.config.DatabaseConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerHandle;
import com.eltavan.mmoskilltree.player.PlayerId;
import com.eltavan.mmoskilltree.player.PlayerSession;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The database player-data backend end to end on an in-memory H2 database. */
class DbPlayerDataRepositoryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes.
     * Without it, the pool and the second repository would see an empty database.
     */
    private static final String URL = "jdbc:h2:mem:mmoskilltree_db_test;DB_CLOSE_DELAY=-1";

    @Test
    void storesAndReloadsAPlayerThroughANewConnection() throws Exception {
        DatabaseConfig config = DatabaseConfig.getInstance();
        // env::get is passed as the lookup for environment variables, so only the URL is set and
        // the user and password lookups return null.
        Map<String, String> env = Map.of(DbBackendBootstrap.ENV_URL, URL);
        PlayerId id = new PlayerId(UUID.randomUUID());

        DbPlayerDataRepository first = DbBackendBootstrap.connect(config, env::get);
        try {
            // An offline handle yields a session that reports isOnline() as false.
            PlayerSession s = first.getOrCreate(PlayerHandle.offline(id));
            assertFalse(s.isOnline());
            s.skills().setXpByName("MINING", 1234L);
            s.stats().addTotal(StatisticsComponent.KEY_DEATHS, 3);
            s.quests().setQuestStatus("first_steps", QuestStatus.ACTIVE);
            s.achievements().putAchievementProgress("miner#blocks", 42L);
            s.station().unlock("Gold_Trim");
            s.hud().setShown("xp_bar", false);
            s.hud().setLevel(NotificationLevel.MILESTONES);
            // Every domain is marked dirty, so the flush writes one row per domain. The row count
            // below depends on this.
            for (PlayerDataDomain d : PlayerDataDomain.values()) s.markDirty(d);
            // join() waits for the asynchronous flush, so the rows exist before the repository
            // closes.
            s.flush().join();
            // After a successful flush no domain is left dirty.
            assertFalse(((DbPlayerSession) s).hasDirty());
        } finally {
            first.close();
        }

        // One row per domain, each a JSON blob.
        DbConnectionPool pool = new DbConnectionPool(URL, null, null, 1, 1000);
        // Reading through a separate pool checks the stored layout directly, not through the
        // repository.
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT domain, data FROM player_data WHERE uuid = ?")) {
            ps.setString(1, id.uuid().toString());
            int rows = 0;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows++;
                    assertTrue(rs.getString("data").startsWith("{"), rs.getString("domain"));
                }
            }
            // The row count must equal the number of domains, so no domain is skipped or
            // duplicated.
            assertEquals(PlayerDataDomain.values().length, rows);
        } finally {
            pool.close();
        }

        // A new repository has no state from the first one, so every value below comes from the
        // database.
        DbPlayerDataRepository second = DbBackendBootstrap.connect(config, env::get);
        try {
            PlayerSession loaded = second.loadOffline(id).join().orElseThrow();
            assertEquals(1234L, loaded.skills().getXpByName("MINING"));
            assertEquals(3L, loaded.stats().getTotal(StatisticsComponent.KEY_DEATHS));
            assertEquals(QuestStatus.ACTIVE, loaded.quests().questStatus("first_steps"));
            assertEquals(42L, loaded.achievements().achievementProgress("miner#blocks"));
            // The unlock was stored as "Gold_Trim" and reads back as "gold_trim".
            assertEquals(java.util.List.of("gold_trim"), loaded.station().unlocked());
            assertEquals(Boolean.FALSE, loaded.hud().shown("xp_bar"));
            assertEquals(NotificationLevel.MILESTONES, loaded.hud().level());

            // An offline edit goes through the version-guarded row update and is read back.
            second.updateOffline(id, PlayerDataDomain.SKILLS, sk -> sk.addByName("MINING", 6L)).join();
            PlayerSession again = second.loadOffline(id).join().orElseThrow();
            assertEquals(1240L, again.skills().getXpByName("MINING"));

            // An unknown id gives an empty Optional, not a new session.
            assertEquals(Optional.empty(), second.loadOffline(new PlayerId(UUID.randomUUID())).join());
        } finally {
            second.close();
        }
    }

    @Test
    void decodeIntoReplacesTheLiveComponentsState() {
        SkillComponent stored = new SkillComponent();
        stored.setXpByName("WOODCUTTING", 77L);
        String blob = DbBlobCodec.encode(PlayerDataDomain.SKILLS, stored);
        // SKILLS encodes each skill's XP under the skill name plus "Xp".
        assertTrue(blob.contains("\"WOODCUTTINGXp\": 77"), blob);

        SkillComponent live = new SkillComponent();
        live.setXpByName("MINING", 5L);
        DbBlobCodec.decodeInto(PlayerDataDomain.SKILLS, blob, live);
        assertEquals(77L, live.getXpByName("WOODCUTTING"));
        // decodeInto replaces the live state instead of merging. MINING was 5 but is absent from
        // the blob, so it becomes 0.
        assertEquals(0L, live.getXpByName("MINING"));

        // No stored row: the live component is kept as it is.
        DbBlobCodec.decodeInto(PlayerDataDomain.SKILLS, null, live);
        assertEquals(77L, live.getXpByName("WOODCUTTING"));

        ZigProgressComponent progress = new ZigProgressComponent();
        progress.setSelectedTitle("veteran");
        // decode returns a new component, not the one that was encoded.
        ZigProgressComponent copy = (ZigProgressComponent) DbBlobCodec.decode(PlayerDataDomain.PROGRESS,
                DbBlobCodec.encode(PlayerDataDomain.PROGRESS, progress));
        assertNotSame(progress, copy);
        assertEquals("veteran", copy.selectedTitle());
        // A null blob decodes to an empty default component.
        assertTrue(((ZigFlairComponent) DbBlobCodec.decode(PlayerDataDomain.STATIONS, null)).unlocked().isEmpty());
        // An empty JSON object leaves the HUD level null.
        assertEquals(null, ((PlayerSettingsComponent) DbBlobCodec.decode(PlayerDataDomain.HUD, "{}")).level());
    }

    @Test
    void unreachableDatabaseThrowsDbUnavailable() {
        DatabaseConfig config = DatabaseConfig.getInstance();
        // Nothing listens on port 1 of the loopback address, so the connect is refused at once.
        Map<String, String> env = Map.of(
                DbBackendBootstrap.ENV_URL, "jdbc:postgresql://127.0.0.1:1/mmoskilltree",
                DbBackendBootstrap.ENV_USER, "mmo",
                DbBackendBootstrap.ENV_PASSWORD, "secret");
        // The refused connection surfaces as DbUnavailableException, and its message must not
        // contain the password.
        DbBackendBootstrap.DbUnavailableException e = assertThrows(DbBackendBootstrap.DbUnavailableException.class,
                () -> DbBackendBootstrap.connect(config, env::get));
        assertFalse(e.getMessage().contains("secret"), e.getMessage());

        // With no URL in the environment, connect also throws DbUnavailableException.
        assertThrows(DbBackendBootstrap.DbUnavailableException.class,
                () -> DbBackendBootstrap.connect(config, Map.<String, String>of()::get));
    }

    @Test
    void redactedUrlHidesCredentials() {
        // Userinfo before "@" and the user and password query values are each replaced with ***.
        assertEquals("jdbc:postgresql://***@db:5432/mmo?user=***&password=***",
                DbConnectionPool.redact("jdbc:postgresql://u:p@db:5432/mmo?user=u&password=p"));
        // H2's semicolon-separated PASSWORD setting is masked the same way.
        assertEquals("jdbc:h2:mem:x;PASSWORD=***", DbConnectionPool.redact("jdbc:h2:mem:x;PASSWORD=p"));
    }
}
