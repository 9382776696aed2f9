package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for shared version handling and backup logic used by config migrators.
 * Consolidates:
 * - Backup file creation
 * - Version number extraction from JSON strings
 * <p>
 * Does NOT consolidate version-specific migration steps (those belong in each migrator).
 */
public class ConfigVersionUtil {

    /**
     * Check if a config file needs migration and back up if necessary.
     *
     * @param configPath    Path to the config file
     * @param storedVersion Version stored in the source content
     * @param expectedVersion Version expected by current code
     * @return true if the stored version is older than the expected one
     */
    public static boolean checkAndBackupIfNeeded(Path configPath, int storedVersion, int expectedVersion) {
        // A missing file has nothing to migrate, so no backup is written and false is returned.
        if (configPath == null || !Files.exists(configPath)) {
            return false;
        }

        // Only an older stored version triggers migration; equal or newer versions are left alone.
        if (storedVersion < expectedVersion) {
            boolean backed = createBackup(configPath);
            if (backed) {
                SafeLog.info("Config version " + storedVersion + " -> " + expectedVersion + ", backed up old config");
            }
            // Migration is still reported as needed when the backup fails, so callers go ahead
            // without a copy.
            return true;
        }

        return false;
    }

    /**
     * Write a backup copy of an existing config file.
     * Backup name: {filename}_backup.json in same directory.
     *
     * @param configPath Path to the original config file
     * @return true if backup was created successfully
     */
    public static boolean createBackup(Path configPath) {
        if (configPath == null || !Files.exists(configPath)) {
            return false;
        }

        try {
            String fileName = configPath.getFileName().toString();
            // Strips a trailing ".json" only. For example "skills.json" gives "skills" and then
            // "skills_backup.json".
            String baseName = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName;

            // Don't create backup of a backup
            if (baseName.endsWith("_backup")) {
                // Keeps a backup file from producing "x_backup_backup.json".
                return false;
            }

            String backupName = baseName + "_backup.json";
            Path backupPath = configPath.getParent().resolve(backupName);
            // Each backup overwrites the last one, so only the most recent copy before a migration
            // is kept.
            Files.copy(configPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            SafeLog.info("Created config backup: " + backupName);
            return true;
        } catch (IOException e) {
            SafeLog.severe("Failed to create config backup: " + e.getMessage());
            return false;
        }
    }

    /**
     * Extract version from JSON string without full parsing.
     * Looks for a "_configVersion" or "configVersion" field.
     *
     * @param jsonContent JSON string to parse
     * @return Version number, or 0 if not found
     */
    public static int extractConfigVersion(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return 0;
        }

        // The optional underscore matches both "_configVersion" and "configVersion". The first
        // match anywhere in the text wins, including one in a nested object.
        String pattern = "\"_?configVersion\"\\s*:\\s*(\\d+)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(jsonContent);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                // The digits can still fail to parse when they exceed int range; that case counts
                // as "no version".
                return 0;
            }
        }
        return 0;
    }

    /**
     * Extract schema version.
     * Looks for "schemaVersion" field, then falls back to configVersion.
     *
     * @param jsonContent JSON string to parse
     * @return Version number, or 0 if not found
     */
    public static int extractSchemaVersion(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return 0;
        }

        // Check for schemaVersion field first
        String schemaPattern = "\"schemaVersion\"\\s*:\\s*(\\d+)";
        Pattern sp = Pattern.compile(schemaPattern);
        Matcher sm = sp.matcher(jsonContent);
        if (sm.find()) {
            try {
                // Out-of-range digits skip this branch and fall back to configVersion instead of
                // returning 0.
                return Integer.parseInt(sm.group(1));
            } catch (NumberFormatException e) {
                // Fall through to configVersion
            }
        }

        // Fall back to configVersion
        return extractConfigVersion(jsonContent);
    }

    /**
     * Read file content from path, handling missing files gracefully.
     *
     * @param filePath Path to file
     * @return File contents, or empty string if file doesn't exist
     */
    public static String readFileContent(Path filePath) {
        try {
            if (!Files.exists(filePath)) {
                // A missing file and a read failure both return "", which the extractors above
                // treat as version 0.
                return "";
            }
            return Files.readString(filePath);
        } catch (IOException e) {
            SafeLog.warn("Failed to read file: " + e.getMessage());
            return "";
        }
    }
}
