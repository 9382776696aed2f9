// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

/** The summary page being built: the commands that build it and the selector of its root element. */
public record SummaryDecorateContext(UICommandBuilder commandBuilder, String rootSelector) {
}
