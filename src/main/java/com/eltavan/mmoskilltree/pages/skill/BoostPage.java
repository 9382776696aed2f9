/*
 * Builds and serves one player's boost page. build() reads XpBoostService and the player's
 * SkillComponent to fill three lists: active boosts followed by live boost rules, owned tokens,
 * and available permission boosts. It gives each activatable row an event binding that carries
 * either a token id or the row's index. handleDataEvent offers every event to the menu rail first;
 * route then handles close, refresh, activate and activateToken, and each activation calls the
 * service, queues a toast and opens a fresh BoostPage so the outcome repaints. The rail field
 * links the two halves: build stores it and handleDataEvent reads it, so build must run before any
 * event is handled.
 */
package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.menu.MenuRail;
import com.eltavan.common.ui.menu.ZigMenu;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.boost.ActiveBoost;
import com.eltavan.mmoskilltree.boost.BoostPermission;
import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostToken;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.BoostRuleRows;
import com.eltavan.mmoskilltree.pages.render.DurationText;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Boost activation page.
 * 
 * Shows:
 * - Active boosts (personal + global from other players)
 * - Boost tokens with activation buttons
 * - Available permission boosts with activation buttons
 * - Limit information
 */
@SuppressWarnings("deprecation")
public class BoostPage extends ToastablePage<BoostPage.BoostEventData> {

    /** Shared boost-row template. */
    private static final String BOOST_ROW_TEMPLATE = "Pages/BoostRow.ui";

    /** Menu rail; {@link ZigMenu#paint} sets it in {@link #build}. */
    @Nonnull
    private MenuRail rail = MenuRail.EMPTY;

    /**
     * The lifetime lets the player dismiss the page or close it through an interaction, and the
     * codec turns each client event payload into a BoostEventData that reaches handleDataEvent.
     */
    public BoostPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                BoostEventData.CODEC);
    }

    /**
     * Each section repeats one pattern: append one BOOST_ROW_TEMPLATE row per item, then address
     * it as "list[i]". An empty list gets a single placeholder row instead. Rows are only ever
     * appended, so the i-th append is always reachable at index i within its list.
     */
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder,
                      UIEventBuilder eventBuilder, Store<EntityStore> store) {
        // The layout and themed rail frame are appended before anything else because every later
        // set and append addresses element ids that this layout supplies.
        ThemeRetint.appendThemed(commandBuilder, "Pages/BoostPage.ui", ThemeRetint.frame("#MenuRail"));
        // The toast is drawn right after the layout and before any list content is built.
        renderToastInto(commandBuilder);

        // The player may be null here. Only the rail painter and getAvailableBoostsForPlayer
        // receive it in this method.
        Player player = store.getComponent(ref, Player.getComponentType());
        SkillComponent component = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // With no skill component stored, an empty one is used, so counts, tokens and cooldowns
        // read as empty instead of failing. This fallback is not written back to the store.
        if (component == null) {
            component = new SkillComponent();
        }

        XpBoostService boostService = XpBoostService.getInstance();
        String username = playerRef.getUsername();

        // Title
        commandBuilder.set("#PanelTitle.TextSpans", Msg.tr("ui.boosts.title"));
        // The refresh label is set here; its event binding is added at the end of build together
        // with the close button's.
        commandBuilder.set("#RefreshButton.Text", Msg.tr("ui.button.refresh"));

        // Menu rail with this page's tab ("mmo.boosts") selected.
        rail = ZigMenu.paint(commandBuilder, eventBuilder, store, ref, player, "mmo.boosts", true);

        // ==================== ACTIVE BOOSTS ====================
        // Includes permission boosts and live boost rules, rendered uniformly. Rule rows
        // get no action button.
        List<ActiveBoost> activeBoosts = boostService.getActiveBoostsForPlayer(component, username);
        // Live rules are turned into plain rows (multiplier, target, title) so they can share the
        // boost-row template with permission boosts.
        List<BoostRuleRows.Row> eventRows = BoostRuleRows.rows(boostService.getLiveRules(component));
        // The header counts both kinds together; for example, two active boosts and one live rule
        // show a count of 3.
        commandBuilder.set("#ActiveHeader.TextSpans",
                Msg.tr("ui.boosts.active_header", activeBoosts.size() + eventRows.size()));

        // Show limit info
        SkillConfig config = SkillConfig.getInstance();
        // Personal and global counts only feed the limit text; the two "full" flags are computed
        // once and reused by every token row and permission row below.
        int personalCount = boostService.getActivePersonalBoostCount(component);
        int globalCount = boostService.getActiveGlobalBoostCount();
        boolean globalFull = boostService.isGlobalBoostLimitReached();
        boolean personalFull = boostService.isPersonalBoostLimitReached(component);
        // Arguments are passed in the order the "ui.boosts.limit_info" entry expects: max
        // multiplier as a factor, stack mode, then personal used/max and global used/max.
        Message limitInfo = Msg.tr("ui.boosts.limit_info",
                com.eltavan.mmoskilltree.pages.render.StatValueText.factor(config.getMaxBoostMultiplier()),
                config.getBoostStackMode(), personalCount, config.getMaxPersonalBoosts(),
                globalCount, config.getMaxGlobalBoosts());
        commandBuilder.set("#LimitsInfo.TextSpans", limitInfo);

        // The placeholder row only exists when both sources are empty; every part except the
        // description is hidden so it reads as a single message line.
        if (activeBoosts.isEmpty() && eventRows.isEmpty()) {
            commandBuilder.append("#ActiveBoostsList", BOOST_ROW_TEMPLATE);
            commandBuilder.set("#ActiveBoostsList[0] #BoostTag.Visible", false);
            commandBuilder.set("#ActiveBoostsList[0] #BoostDesc.TextSpans",
                    Msg.tr("ui.boosts.no_active"));
            commandBuilder.set("#ActiveBoostsList[0] #BoostSubtext.Visible", false);
            commandBuilder.set("#ActiveBoostsList[0] #BoostTime.Visible", false);
            commandBuilder.set("#ActiveBoostsList[0] #ActionButton.Visible", false);
        } else {
            // Permission-owned boosts
            for (int i = 0; i < activeBoosts.size(); i++) {
                ActiveBoost boost = activeBoosts.get(i);
                commandBuilder.append("#ActiveBoostsList", BOOST_ROW_TEMPLATE);

                // The index matches this loop's counter because each pass appends exactly one row
                // to "#ActiveBoostsList" before addressing it.
                String elementId = "#ActiveBoostsList[" + i + "]";

                // Only ALL_PLAYERS gets the global tag; any other scope value falls to the
                // personal tag and its color.
                if (boost.getScope() == BoostScope.ALL_PLAYERS) {
                    commandBuilder.set(elementId + " #BoostTag.TextSpans",
                            Msg.tr("ui.boosts.global_tag"));
                    commandBuilder.set(elementId + " #BoostTag.Style.TextColor", "#4a9eff");
                } else {
                    commandBuilder.set(elementId + " #BoostTag.TextSpans",
                            Msg.tr("ui.boosts.personal_tag"));
                    commandBuilder.set(elementId + " #BoostTag.Style.TextColor", "#4aff7f");
                }

                // Factor + shared stat-name resolver.
                Message descText = Msg.tr("ui.boosts.desc_active",
                        com.eltavan.mmoskilltree.pages.render.StatValueText.factor(boost.getMultiplier()),
                        Messages.boostTargetNameMsg(boost.getTarget()));
                // The description uses the same "ui.boosts.desc_active" entry as the rule rows
                // below, so both kinds read alike.
                commandBuilder.set(elementId + " #BoostDesc.TextSpans", descText);

                // The subtext names the player who activated the boost, which separates a global
                // boost from another player from the viewer's own.
                commandBuilder.set(elementId + " #BoostSubtext.TextSpans",
                        Msg.tr("ui.boosts.activated_by", boost.getActivatorUsername()));

                // Remaining time
                Message timeText = com.eltavan.mmoskilltree.pages.render.DurationText.remaining(boost.getRemainingMs());
                // Remaining time is a snapshot taken at build time; it changes only when the page
                // is rebuilt, for example through refresh.
                commandBuilder.set(elementId + " #BoostTime.TextSpans", timeText);

                // Hide action button for active boosts
                commandBuilder.set(elementId + " #ActionButton.Visible", false);
            }

            // Live boost rules — same rows, placed after the permission boosts; no action button.
            for (int i = 0; i < eventRows.size(); i++) {
                BoostRuleRows.Row row = eventRows.get(i);
                // Rule rows continue the numbering after the permission boosts: with 2 active
                // boosts, the first rule row lands at "#ActiveBoostsList[2]".
                int idx = activeBoosts.size() + i;
                commandBuilder.append("#ActiveBoostsList", BOOST_ROW_TEMPLATE);
                String elementId = "#ActiveBoostsList[" + idx + "]";

                commandBuilder.set(elementId + " #BoostTag.TextSpans",
                        Msg.tr("ui.boosts.event_tag"));
                // The event tag gets its own color, separate from both scope tags, so rule rows
                // stand apart.
                commandBuilder.set(elementId + " #BoostTag.Style.TextColor", "#ff9f43");
                commandBuilder.set(elementId + " #BoostDesc.TextSpans",
                        Msg.tr("ui.boosts.desc_active",
                                com.eltavan.mmoskilltree.pages.render.StatValueText.factor(row.multiplier()),
                                Messages.boostTargetNameMsg(row.target())));
                // The subtext shows the rule's title through "ui.boosts.event_during".
                commandBuilder.set(elementId + " #BoostSubtext.TextSpans",
                        Msg.tr("ui.boosts.event_during", row.title()));
                // Rules carry no remaining time in this row, so the time area and action button
                // are both hidden.
                commandBuilder.set(elementId + " #BoostTime.Visible", false);
                commandBuilder.set(elementId + " #ActionButton.Visible", false);
            }
        }

        // ==================== BOOST TOKENS ====================
        List<BoostToken> tokens = boostService.getTokens(component);
        // The token header shows the raw token count, including tokens whose activation is
        // currently blocked by a limit.
        commandBuilder.set("#TokensHeader.TextSpans",
                Msg.tr("ui.boosts.tokens_header", tokens.size()));

        // An empty token list gets the same single placeholder row as the active section, with its
        // own message.
        if (tokens.isEmpty()) {
            // Show "no tokens" message
            commandBuilder.append("#TokensList", BOOST_ROW_TEMPLATE);
            commandBuilder.set("#TokensList[0] #BoostTag.Visible", false);
            commandBuilder.set("#TokensList[0] #BoostDesc.TextSpans",
                    Msg.tr("ui.boosts.no_tokens"));
            commandBuilder.set("#TokensList[0] #BoostSubtext.Visible", false);
            commandBuilder.set("#TokensList[0] #BoostTime.Visible", false);
            commandBuilder.set("#TokensList[0] #ActionButton.Visible", false);
        } else {
            for (int i = 0; i < tokens.size(); i++) {
                BoostToken token = tokens.get(i);
                commandBuilder.append("#TokensList", BOOST_ROW_TEMPLATE);

                // Token rows are addressed in "#TokensList", which is indexed separately from the
                // other two lists.
                String elementId = "#TokensList[" + i + "]";

                // Token tag - always golden/yellow
                commandBuilder.set(elementId + " #BoostTag.TextSpans",
                        Msg.tr("ui.boosts.token_tag"));
                commandBuilder.set(elementId + " #BoostTag.Style.TextColor", "#ffcc4a");

                // Token description with duration
                Message tokenDescText = Msg.tr("ui.boosts.desc_duration",
                        com.eltavan.mmoskilltree.pages.render.StatValueText.factor(token.getMultiplier()),
                        Messages.boostTargetNameMsg(token.getTarget()),
                        token.getDurationMinutes());
                // Global tokens get a scope note after the description; personal tokens show the
                // base description only.
                if (token.getScope() == BoostScope.ALL_PLAYERS) {
                    tokenDescText = Msg.join(tokenDescText, Msg.raw(" "),
                            Msg.tr("ui.boosts.scope_global"));
                }
                // The combined description, with any scope note, goes into the row's description
                // spans.
                commandBuilder.set(elementId + " #BoostDesc.TextSpans", tokenDescText);

                // The subtext shows who granted the token.
                commandBuilder.set(elementId + " #BoostSubtext.TextSpans",
                        Msg.tr("ui.boosts.granted_by", token.getGrantedBy()));

                // Hide the time area (not used for tokens)
                commandBuilder.set(elementId + " #BoostTime.Visible", false);

                // Check if can activate (scope-specific limit check)
                boolean canActivateToken = (token.getScope() == BoostScope.ALL_PLAYERS)
                        ? !globalFull : !personalFull;
                // A global token is blocked only by the global limit and a personal token only by
                // the personal one. A blocked row is restyled and gets no event binding, so
                // pressing it sends no activateToken event.
                if (!canActivateToken) {
                    // Limit reached - show disabled button
                    commandBuilder.set(elementId + " #ActionButton.Text",
                            Msg.tr("ui.boosts.limit_reached"));
                    commandBuilder.set(elementId + " #ActionButton.Style.Default.Background", "#3d1a1a");
                    commandBuilder.set(elementId + " #ActionButton.Style.Default.LabelStyle.TextColor", "#ff4a4a");
                } else {
                    // Can activate - show enabled button
                    commandBuilder.set(elementId + " #ActionButton.Text",
                            Msg.tr("ui.button.activate"));

                    // The binding carries the token's id under "TokenId", the key
                    // BoostEventData.CODEC reads back and route uses to find the token in the
                    // component.
                    eventBuilder.addEventBinding(
                            CustomUIEventBindingType.Activating,
                            elementId + " #ActionButton",
                            EventData.of("Action", "activateToken")
                                    .append("TokenId", token.getTokenId()));
                }
            }
        }

        // ==================== AVAILABLE PERMISSION BOOSTS ====================
        List<BoostPermission> availableBoosts = boostService.getAvailableBoostsForPlayer(player);
        // The available header counts every permission boost the player can use, whether on
        // cooldown, blocked or ready.
        commandBuilder.set("#AvailableHeader.TextSpans",
                Msg.tr("ui.boosts.available_header", availableBoosts.size()));

        // An empty list leaves two cases. If EntitlementGate reports permission boosts as
        // disabled, the not-enabled text is shown; otherwise the plain "none available" text is
        // shown.
        if (availableBoosts.isEmpty()) {
            // Show "no boosts" message
            commandBuilder.append("#AvailableBoostsList", BOOST_ROW_TEMPLATE);
            // As in the other placeholders, only the description stays visible.
            commandBuilder.set("#AvailableBoostsList[0] #BoostTag.Visible", false);
            // When permission boosts are disabled, say so instead of the bare "none available".
            if (!com.eltavan.mmoskilltree.license.EntitlementGate.isPermissionBoostsEnabled()) {
                commandBuilder.set("#AvailableBoostsList[0] #BoostDesc.TextSpans",
                        Msg.tr("ui.boosts.not_enabled"));
            } else {
                commandBuilder.set("#AvailableBoostsList[0] #BoostDesc.TextSpans",
                        Msg.tr("ui.boosts.no_available"));
            }
            commandBuilder.set("#AvailableBoostsList[0] #BoostSubtext.Visible", false);
            commandBuilder.set("#AvailableBoostsList[0] #BoostTime.Visible", false);
            commandBuilder.set("#AvailableBoostsList[0] #ActionButton.Visible", false);
        } else {
            for (int i = 0; i < availableBoosts.size(); i++) {
                // The row index i is later sent back as BoostIndex, so this list's order is the
                // only link between a button and its permission.
                BoostPermission perm = availableBoosts.get(i);
                commandBuilder.append("#AvailableBoostsList", BOOST_ROW_TEMPLATE);

                // The element index and the BoostIndex value are the same counter here.
                String elementId = "#AvailableBoostsList[" + i + "]";

                // Scope tag
                if (perm.getScope() == BoostScope.ALL_PLAYERS) {
                    commandBuilder.set(elementId + " #BoostTag.TextSpans",
                            Msg.tr("ui.boosts.global_tag"));
                    commandBuilder.set(elementId + " #BoostTag.Style.TextColor", "#4a9eff");
                } else {
                    commandBuilder.set(elementId + " #BoostTag.TextSpans",
                            Msg.tr("ui.boosts.personal_tag"));
                    commandBuilder.set(elementId + " #BoostTag.Style.TextColor", "#4aff7f");
                }

                // Basic description
                Message permDescText = Msg.tr("ui.boosts.desc_duration",
                        com.eltavan.mmoskilltree.pages.render.StatValueText.factor(perm.getMultiplier()),
                        Messages.boostTargetNameMsg(perm.getTarget()),
                        perm.getDurationMinutes());
                // The description includes the duration in minutes, which permission boosts share
                // with tokens.
                commandBuilder.set(elementId + " #BoostDesc.TextSpans", permDescText);

                // Check cooldown
                boolean onCooldown = boostService.isOnCooldown(component, perm);
                // Cooldown is checked before the limit, so a boost on cooldown always shows the
                // cooldown button even when its scope's limit is also reached. No binding is added
                // in this branch.
                if (onCooldown) {
                    long remaining = boostService.getCooldownRemainingMs(component, perm);
                    Message cooldownText = com.eltavan.mmoskilltree.pages.render.DurationText.remaining(remaining);
                    // The remaining cooldown is folded into the subtext, which is why the separate
                    // time area is hidden just below.
                    commandBuilder.set(elementId + " #BoostSubtext.TextSpans",
                            Msg.tr("ui.boosts.cooldown_remaining", cooldownText));
                    commandBuilder.set(elementId + " #ActionButton.Text",
                            Msg.tr("ui.button.cooldown"));
                    commandBuilder.set(elementId + " #ActionButton.Style.Default.Background", "#3d2e1a");
                    commandBuilder.set(elementId + " #ActionButton.Style.Default.LabelStyle.TextColor", "#ffaa4a");
                    // Hide the time area - already shown in subtext
                    commandBuilder.set(elementId + " #BoostTime.Visible", false);
                } else {
                    // Check if boost limit is reached (scope-specific)
                    boolean canActivate = (perm.getScope() == BoostScope.ALL_PLAYERS)
                            ? !globalFull : !personalFull;
                    // When the boost is off cooldown but its scope's limit is full, the subtext
                    // still says ready while the button shows the limit text. No binding is added.
                    if (!canActivate) {
                        commandBuilder.set(elementId + " #BoostSubtext.TextSpans",
                                Msg.tr("ui.boosts.cooldown_ready"));
                        commandBuilder.set(elementId + " #ActionButton.Text",
                                Msg.tr("ui.boosts.limit_reached"));
                        commandBuilder.set(elementId + " #ActionButton.Style.Default.Background", "#3d1a1a");
                        commandBuilder.set(elementId + " #ActionButton.Style.Default.LabelStyle.TextColor", "#ff4a4a");
                        commandBuilder.set(elementId + " #BoostTime.Visible", false);
                    } else {
                        commandBuilder.set(elementId + " #BoostSubtext.TextSpans",
                                Msg.tr("ui.boosts.cooldown_ready"));
                        commandBuilder.set(elementId + " #ActionButton.Text",
                                Msg.tr("ui.button.activate"));
                        // Only this branch binds an event, sending the row's index as a decimal
                        // string.
                        commandBuilder.set(elementId + " #BoostTime.Visible", false);

                        // Add activation event binding
                        eventBuilder.addEventBinding(
                                CustomUIEventBindingType.Activating,
                                elementId + " #ActionButton",
                                EventData.of("Action", "activate")
                                        .append("BoostIndex", String.valueOf(i)));
                    }
                }
            }
        }

        // Close button event binding
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#CloseButton",
                EventData.of("Action", "close"));

        // Refresh button event binding
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#RefreshButton",
                EventData.of("Action", "refresh"));

    }

    /**
     * Events come in two families: rail clicks, which carry Menu, and page actions, which carry
     * Action. The rail gets first claim.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull BoostEventData data) {

        // Menu rail events are handled first; anything else falls through to the page actions.
        Player player = store.getComponent(ref, Player.getComponentType());
        // rail.handle returns true when it consumed the event, and is given answer so it can reply
        // itself. The rail is the instance stored by the last build.
        if (rail.handle(data.menu, store, ref, player, this::answer)) {
            return;
        }
        // Page actions need a Player, so a null player skips routing. Both that case and an
        // unmatched action get an empty reply.
        if (player == null || !route(ref, store, player, data)) {
            answer(); // reply to an unmatched action with an empty update
        }
    }

    /**
     * Page-action dispatch; {@code true} when an action matched (its reply comes from the
     * page close or reopen), {@code false} when it matched nothing and the caller must
     * {@link #answer()}.
     */
    private boolean route(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                          @Nonnull Player player, @Nonnull BoostEventData data) {
        // Close replaces the custom page with Page.None instead of replying with an update.
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return true;
        }

        if ("refresh".equals(data.action)) {
            // Refresh opens a new BoostPage, whose build rereads every list, count and cooldown
            // from current state.
            BoostPage newPage = new BoostPage(playerRef);
            player.getPageManager().openCustomPage(ref, store, newPage);
            return true;
        }

        // activate's own result is returned, so a bad row index becomes an unmatched action and
        // the caller replies with answer.
        if ("activate".equals(data.action)) {
            return activate(ref, store, player, data.boostIndex);
        }

        // An activateToken event without a TokenId falls through to the final false, which makes
        // the caller answer with an empty update.
        if ("activateToken".equals(data.action) && data.tokenId != null) {
            XpBoostService boostService = XpBoostService.getInstance();
            SkillComponent component = MMOSkillTreeAPI.getSkillComponent(store, ref);
            // Same fallback as in build; an empty component holds no tokens, so the lookup below
            // finds nothing.
            if (component == null) {
                component = new SkillComponent();
            }

            // Get token info before activation for the message
            BoostToken token = null;
            // Tokens are stored as serialized strings keyed by token id. A missing key leaves
            // token null, and then no success toast is built even though the page still reopens.
            String tokenJson = component.getBoostTokens().get(data.tokenId);
            if (tokenJson != null) {
                token = BoostToken.deserialize(tokenJson);
            }

            // The service returns a refusal reason, or null when the token was activated.
            Message error = boostService.activateToken(component,
                    data.tokenId, playerRef.getUsername());

            // A refusal is an ERROR toast, a success a SUCCESS toast — both shown over the
            // page we're about to reopen.
            if (error != null) {
                // A refusal from the service is shown as an error toast whether or not the token
                // was found beforehand.
                showToast(ToastSpec.of(ToastKind.ERROR, error));
            } else if (token != null) {
                // The success message uses the same factor and target-name helpers as the token
                // row, plus the token's duration.
                Message successMsg = Msg.tr("notify.boost_activated",
                        com.eltavan.mmoskilltree.pages.render.StatValueText.factor(token.getMultiplier()),
                        Messages.boostTargetNameMsg(token.getTarget()),
                        token.getDurationMinutes());
                showToast(ToastSpec.of(ToastKind.SUCCESS, successMsg));
            }

            // Refresh the page
            BoostPage newPage = new BoostPage(playerRef);
            // The page is reopened whether activation succeeded, failed or produced no toast.
            player.getPageManager().openCustomPage(ref, store, newPage);
            return true;
        }
        // Any other Action value, including a null action, counts as unmatched.
        return false;
    }

    /**
     * Page-local activation: resolve the chosen row, delegate to
     * {@link XpBoostService#activateBoost}, and show a refusal or confirmation toast before
     * reopening the page.
     */
    private boolean activate(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                             @Nonnull Player player, @Nullable String boostIndex) {
        // The available list is fetched again at event time rather than kept from build, so a
        // given index picks whatever sits at that position in the current list.
        XpBoostService boostService = XpBoostService.getInstance();
        List<BoostPermission> available = boostService.getAvailableBoostsForPlayer(player);
        // RowIndex.of receives the raw string and the current list size. The code treats -1 as a
        // row it cannot use.
        int index = RowIndex.of(boostIndex, available.size());
        // Returning false here means no service call, no toast and no reopen; the caller replies
        // with an empty update.
        if (index == -1) {
            return false; // an invalid row index is an unmatched action, not success
        }

        // The index has passed the -1 check, so it is used directly against the freshly fetched
        // list.
        BoostPermission perm = available.get(index);
        SkillComponent component = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // With no stored component, an empty one is passed to the service, so any change the
        // service makes to it is not written to the store by this method.
        if (component == null) {
            component = new SkillComponent();
        }

        // The service returns a refusal reason, or null when the boost was activated.
        Message error = boostService.activateBoost(player, component, perm);

        // Exactly one toast is queued per call: an error on refusal, otherwise a success built
        // from the permission's own values.
        if (error != null) {
            showToast(ToastSpec.of(ToastKind.ERROR, error));
        } else {
            Message targetDisplay = Messages.boostTargetNameMsg(perm.getTarget());
            Message successMsg = Msg.tr("notify.boost_activated",
                    StatValueText.factor(perm.getMultiplier()),
                    targetDisplay,
                    perm.getDurationMinutes());
            showToast(ToastSpec.of(ToastKind.SUCCESS, successMsg));
        }

        // Reopen so the rail and state repaint to the outcome.
        BoostPage newPage = new BoostPage(playerRef);
        // Reopening rebuilds every list, so the new active boost, cooldown and limit counts appear
        // at once.
        player.getPageManager().openCustomPage(ref, store, newPage);
        return true;
    }

    /**
     * Ack with no page change: replies with an empty UI update.
     */
    private void answer() {
        // Fresh, empty command and event builders produce a reply that changes nothing on screen.
        sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
    }

    /**
     * Public fields are filled by CODEC; any key missing from a payload leaves its field null,
     * which route and handleDataEvent check through equals calls and the tokenId null test.
     */
    public static class BoostEventData {
        public String action;
        public String boostIndex;
        /**
         * Holds the token id sent by a token row's button; route uses it as the key into the
         * component's boost-token map.
         */
        public String tokenId;
        /** Menu-rail slot id. */
        public String menu;

        /**
         * Each key matches the names used in build's EventData.of calls: "Action", "BoostIndex"
         * and "TokenId". This class's own bindings never set "Menu"; its value is handed to
         * rail.handle. All four keys are decoded as strings, including the row index.
         */
        public static final BuilderCodec<BoostEventData> CODEC = BuilderCodec.builder(BoostEventData.class, BoostEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (data, value, extraInfo) -> data.action = value,
                        (data, extraInfo) -> data.action).add()
                .append(new KeyedCodec<>("BoostIndex", Codec.STRING),
                        (data, value, extraInfo) -> data.boostIndex = value,
                        (data, extraInfo) -> data.boostIndex).add()
                .append(new KeyedCodec<>("TokenId", Codec.STRING),
                        (data, value, extraInfo) -> data.tokenId = value,
                        (data, extraInfo) -> data.tokenId).add()
                .append(new KeyedCodec<>("Menu", Codec.STRING),
                        (data, value, extraInfo) -> data.menu = value,
                        (data, extraInfo) -> data.menu).add()
                .build();
    }
}
