// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

/** The server owner's quest layer: one JSON body per quest in a folder, read over the pack quests. */
public final class QuestOwnerLayers {

    private static final Path FOLDER = Paths.get("mods", "EltavanCommon", "Quests");

    private QuestOwnerLayers() {}

    /** The owner quest folder ({@code mods/EltavanCommon/Quests}); it may not exist. */
    @Nonnull
    public static Path folder() {
        return FOLDER;
    }
}
