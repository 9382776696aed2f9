// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;
import org.bson.BsonString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's screen pages. There is no client: opening a page builds it and prints what it shows
 * (documents appended, every text and value set, the event bindings); updates print what changed.
 * The host plays the player with {@link #click}, {@link #type} and {@link #dismiss}, which send the
 * page the data its bindings carry, decoded through the page's codec. Call them on the world's
 * thread, as the client's events would arrive.
 */
public class PageManager {

    @Nullable
    private CustomUIPage customPage;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();
    /** Current values of element properties, by selector such as {@code #Field.Value}. */
    private final Map<String, Object> values = new HashMap<>();

    /** Opens {@code page} (replacing any open one, or rebuilding it when it is the open one). */
    public void openCustomPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                               @Nonnull CustomUIPage page) {
        CustomUIPage previous;
        synchronized (this) {
            previous = customPage;
            customPage = page;
            this.ref = ref;
            this.store = store;
        }
        if (previous != null && previous != page) {
            previous.attach(null);
            previous.onDismiss(ref, store);
        }
        page.attach(this);
        build(page, "open (" + page.getLifetime() + ")");
    }

    /** Shows a built-in page; {@link Page#None} closes the open custom page. */
    public void setPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Page page) {
        CustomUIPage open = getCustomPage();
        if (page == Page.None && open != null) closeCustomPage(open);
    }

    @Nullable
    public synchronized CustomUIPage getCustomPage() {
        return customPage;
    }

    /** The event bindings of the open page, in the order they were added. */
    @Nonnull
    public synchronized List<UIEventBuilder.Binding> getBindings() {
        return List.copyOf(bindings);
    }

    /** The value an element property holds now, as set by the page or typed by the player. */
    @Nullable
    public synchronized Object getValue(@Nonnull String selector) {
        return values.get(selector);
    }

    void rebuild(@Nonnull CustomUIPage page) {
        if (getCustomPage() == page) build(page, "rebuild");
    }

    void update(@Nonnull CustomUIPage page, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                boolean clear) {
        synchronized (this) {
            if (customPage != page) return;
            if (clear) bindings.clear();
            apply(cmd);
            bindings.addAll(events.getBindings());
        }
        print(page, "update" + (clear ? " (bindings cleared)" : ""), cmd, events);
    }

    void closeCustomPage(@Nonnull CustomUIPage page) {
        Ref<EntityStore> r;
        Store<EntityStore> s;
        synchronized (this) {
            if (customPage != page) return;
            customPage = null;
            bindings.clear();
            values.clear();
            r = ref;
            s = store;
        }
        page.attach(null);
        System.out.println(header(page) + " closed");
        page.onDismiss(r, s);
    }

    private void build(CustomUIPage page, String what) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, cmd, events, store);
        synchronized (this) {
            if (customPage != page) return;
            bindings.clear();
            values.clear();
            apply(cmd);
            bindings.addAll(events.getBindings());
        }
        print(page, what, cmd, events);
    }

    /** Keeps property values current; clearing an element drops what was inside it. */
    private void apply(UICommandBuilder cmd) {
        for (UICommandBuilder.Command c : cmd.getCommands()) {
            switch (c.kind()) {
                case SET -> values.put(c.selector(), c.value());
                case CLEAR -> values.keySet().removeIf(k -> k.startsWith(c.selector() + " ")
                        || k.startsWith(c.selector() + "["));
                default -> { }
            }
        }
    }

    /**
     * The player clicks: {@code selectorOrIndex} names a bound element (its Activating binding
     * first) or is the index of a binding in {@link #getBindings()}. Returns false when nothing
     * is bound there.
     */
    public boolean click(@Nonnull String selectorOrIndex) {
        UIEventBuilder.Binding binding = find(selectorOrIndex, CustomUIEventBindingType.Activating);
        if (binding == null) return false;
        fire(binding);
        return true;
    }

    /**
     * The player types (or picks) {@code value} in the element {@code selector}: its
     * {@code .Value} changes and its ValueChanged binding, if any, fires. Returns whether one did.
     */
    public boolean type(@Nonnull String selector, @Nonnull String value) {
        synchronized (this) {
            if (customPage == null) return false;
            values.put(selector + ".Value", value);
        }
        UIEventBuilder.Binding binding = find(selector, CustomUIEventBindingType.ValueChanged);
        if (binding == null || binding.type() != CustomUIEventBindingType.ValueChanged) return false;
        fire(binding);
        return true;
    }

    /** The player presses Escape: the page closes unless its lifetime forbids it. */
    public boolean dismiss() {
        CustomUIPage open = getCustomPage();
        if (open == null || open.getLifetime() == CustomPageLifetime.CantClose) return false;
        closeCustomPage(open);
        return true;
    }

    @Nullable
    private synchronized UIEventBuilder.Binding find(String selectorOrIndex, CustomUIEventBindingType preferred) {
        if (customPage == null) return null;
        if (!selectorOrIndex.isEmpty() && selectorOrIndex.chars().allMatch(Character::isDigit)) {
            int i = Integer.parseInt(selectorOrIndex);
            return i < bindings.size() ? bindings.get(i) : null;
        }
        UIEventBuilder.Binding any = null;
        for (UIEventBuilder.Binding b : bindings) {
            if (!b.selector().equals(selectorOrIndex)) continue;
            if (b.type() == preferred) return b;
            if (any == null) any = b;
        }
        return any;
    }

    /** Sends the binding's data; an {@code @key} gets the current value of the property it names. */
    private void fire(UIEventBuilder.Binding binding) {
        CustomUIPage page;
        BsonDocument doc = new BsonDocument();
        synchronized (this) {
            page = customPage;
            if (binding.data() != null) {
                for (Map.Entry<String, String> e : binding.data().events().entrySet()) {
                    if (e.getKey().startsWith("@")) {
                        Object current = values.get(e.getValue());
                        if (current != null) doc.put(e.getKey(), new BsonString(String.valueOf(current)));
                    } else {
                        doc.put(e.getKey(), new BsonString(e.getValue()));
                    }
                }
            }
        }
        if (page == null) return;
        System.out.println(header(page) + " event " + binding.type() + " " + binding.selector() + " " + doc.toJson());
        page.handleRawEvent(ref, store, doc);
    }

    private static String header(CustomUIPage page) {
        return "[page " + page.getClass().getSimpleName() + " -> " + page.playerRef.getUsername() + "]";
    }

    private void print(CustomUIPage page, String what, UICommandBuilder cmd, UIEventBuilder events) {
        StringBuilder sb = new StringBuilder(header(page)).append(' ').append(what);
        for (UICommandBuilder.Command c : cmd.getCommands()) sb.append("\n  ").append(c);
        List<UIEventBuilder.Binding> added = events.getBindings();
        if (!added.isEmpty()) {
            int base = getBindings().size() - added.size();
            sb.append("\n  events:");
            for (int i = 0; i < added.size(); i++) sb.append("\n   [").append(base + i).append("] ").append(added.get(i));
        }
        System.out.println(sb);
    }
}
