package com.eltavan.mmoskilltree.i18n;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.MessageUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts item-tooltip description messages to tooltip markup.
 *
 * <p>Node styling (color, bold, italic, strikethrough) is turned into explicit
 * {@code <color is="...">}, {@code <b>}, {@code <i>} and {@code <s>} tags, and
 * plain text outside any authored color span is wrapped in a base color. Every
 * base span is closed at each line break, and bold/italic/strike tags in effect
 * are closed before a color close and re-opened with the next base or authored color span.
 */
public final class TooltipMarkup {

	/** Color wrapped around text that has no authored color. */
	private static final String BASE_COLOR = "#ffffff";
	private static final String BASE_OPEN = "<color is=\"" + BASE_COLOR + "\">";
	private static final String CLOSE = "</color>";

	private TooltipMarkup() {
	}

	/** Flattens a message to its plain string, or {@code ""} when the formatter yields none. */
	public static @Nonnull String flatten(@Nonnull Message msg) {
		String s = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
		return s != null ? s : "";
	}

	/** The item tooltip's description as markup with base-colored lines. */
	public static @Nonnull String description(@Nonnull Message msg) {
		return withBaseColor(flattenStyled(msg));
	}

	/** Flattens {@code msg} with its node styling written out as explicit markup
	 *  tags. Falls back to {@link #flatten} if anything goes wrong. */
	static @Nonnull String flattenStyled(@Nonnull Message msg) {
		try {
			FormattedMessage host = new FormattedMessage();
			List<FormattedMessage> seq = new ArrayList<>(3);
			appendTransformed(seq, msg.getFormattedMessage(), null);
			host.children = seq.toArray(new FormattedMessage[0]);
			String s = MessageUtil.formatMessageToPlainString(host);
			return s != null ? s : "";
		} catch (Throwable t) {
			return flatten(msg);
		}
	}

	/** Appends {@code node} to {@code out} as its open tags, an unstyled copy of
	 *  the node and its close tags. {@code openColor} is the color of the
	 *  enclosing span, or {@code null} at top level; it is closed before the
	 *  node's own color opens and reopened after that color closes. */
	private static void appendTransformed(@Nonnull List<FormattedMessage> out,
	                                       @Nonnull FormattedMessage node, @Nullable String openColor) {
		String color = blankToNull(node.color);
		String open = openTags(node, color, openColor);
		String close = closeTags(node, color, openColor);
		// Children inherit this node's color, or the enclosing one when the node has none, so a
		// nested colored child closes and reopens the right span.
		FormattedMessage rebuilt = rebuildUnstyled(node, color != null ? color : openColor);
		if (!open.isEmpty()) out.add(rawNode(open));
		out.add(rebuilt);
		if (!close.isEmpty()) out.add(rawNode(close));
	}

	/** Rebuilds a message parameter with its styling written out as tags; a node
	 *  with no styling is returned as its unstyled copy alone. */
	private static @Nonnull FormattedMessage transformParam(@Nonnull FormattedMessage node,
	                                                       @Nullable String openColor) {
		String color = blankToNull(node.color);
		String open = openTags(node, color, openColor);
		String close = closeTags(node, color, openColor);
		FormattedMessage rebuilt = rebuildUnstyled(node, color != null ? color : openColor);
		// An unstyled param is returned bare so it does not gain empty raw wrapper nodes.
		if (open.isEmpty() && close.isEmpty()) return rebuilt;
		return Msg.cat(new Message(rawNode(open)), new Message(rebuilt), new Message(rawNode(close))).getFormattedMessage();
	}

	/** Copies {@code node} with its color and styling cleared and its children and
	 *  message params transformed against {@code innerColor}. */
	private static @Nonnull FormattedMessage rebuildUnstyled(@Nonnull FormattedMessage node,
	                                                        @Nullable String innerColor) {
		FormattedMessage rebuilt = new FormattedMessage(node);
		// Styling is cleared on the copy because it is now written out as tags; keeping it would
		// apply it twice.
		rebuilt.color = null;
		rebuilt.bold = null;
		rebuilt.italic = null;
		rebuilt.strikethrough = null;
		if (node.children != null) {
			List<FormattedMessage> children = new ArrayList<>(node.children.length + 4);
			for (FormattedMessage child : node.children) {
				if (child != null) appendTransformed(children, child, innerColor);
			}
			rebuilt.children = children.toArray(new FormattedMessage[0]);
		}
		if (node.messageParams != null) {
			Map<String, FormattedMessage> params = new LinkedHashMap<>(node.messageParams.size());
			for (Map.Entry<String, FormattedMessage> e : node.messageParams.entrySet()) {
				params.put(e.getKey(), e.getValue() == null ? null : transformParam(e.getValue(), innerColor));
			}
			rebuilt.messageParams = params;
		}
		return rebuilt;
	}

	/** Open tags for {@code node}: the color (closing the enclosing one first), then bold, italic, strike. */
	private static @Nonnull String openTags(@Nonnull FormattedMessage node,
	                                        @Nullable String color, @Nullable String openColor) {
		StringBuilder open = new StringBuilder();
		if (color != null) {
			// The enclosing color is closed first so color spans never nest; closeTags then
			// reopens it after this node's own close.
			if (openColor != null) open.append(CLOSE);
			open.append("<color is=\"").append(color).append("\">");
		}
		if (Boolean.TRUE.equals(node.bold)) open.append("<b>");
		if (Boolean.TRUE.equals(node.italic)) open.append("<i>");
		if (Boolean.TRUE.equals(node.strikethrough)) open.append("<s>");
		return open.toString();
	}

	/** Close tags mirroring {@link #openTags}: strike, italic, bold, then the color and the reopened enclosing color. */
	private static @Nonnull String closeTags(@Nonnull FormattedMessage node,
	                                        @Nullable String color, @Nullable String openColor) {
		StringBuilder close = new StringBuilder();
		if (Boolean.TRUE.equals(node.strikethrough)) close.append("</s>");
		if (Boolean.TRUE.equals(node.italic)) close.append("</i>");
		if (Boolean.TRUE.equals(node.bold)) close.append("</b>");
		if (color != null) {
			close.append(CLOSE);
			if (openColor != null) close.append("<color is=\"").append(openColor).append("\">");
		}
		return close.toString();
	}

	/** A node carrying only raw text. */
	private static @Nonnull FormattedMessage rawNode(@Nonnull String text) {
		FormattedMessage node = new FormattedMessage();
		node.rawText = text;
		return node;
	}

	private static @Nullable String blankToNull(@Nullable String s) {
		return s != null && !s.isBlank() ? s : null;
	}

	/**
	 * Wraps text outside any authored {@code <color>} span in the base color.
	 * The base span is closed before an authored color opens and at every line
	 * break. Bold/italic/strike tags are tracked: they are forwarded only while a
	 * color span is open, closed before a color close, and re-opened when the
	 * next base or authored color span starts.
	 */
	static @Nonnull String withBaseColor(@Nonnull String text) {
		StringBuilder out = new StringBuilder(text.length() + 64);
		boolean baseOpen = false;
		int authored = 0;
		// Bold/italic/strike tags in effect, most recent first.
		Deque<String> shims = new ArrayDeque<>(2);
		// Whether the tracked tags are currently open in the output.
		boolean shimsVisible = false;
		for (int i = 0, n = text.length(); i < n;) {
			if (text.startsWith(CLOSE, i)) {
				if (authored > 0) {
					if (shimsVisible) {
						closeShims(out, shims);
						shimsVisible = false;
					}
					// An authored close is matched before the base, since a base span is never
					// open inside authored color.
					authored--; out.append(CLOSE);
				} else if (baseOpen) {
					if (shimsVisible) {
						closeShims(out, shims);
						shimsVisible = false;
					}
					out.append(CLOSE); baseOpen = false;
				}
				i += CLOSE.length();
				continue;
			}
			int tagEnd = colorOpenEnd(text, i);
			if (tagEnd >= 0) {
				// The base span must close before an authored color opens, or the authored span
				// would nest inside white.
				if (baseOpen) {
					if (shimsVisible) {
						closeShims(out, shims);
						shimsVisible = false;
					}
					out.append(CLOSE); baseOpen = false;
				}
				out.append(text, i, tagEnd);
				authored++;
				if (!shimsVisible && !shims.isEmpty()) {
					reopenShims(out, shims);
					shimsVisible = true;
				}
				i = tagEnd;
				continue;
			}
			int shimEnd = shimTagEnd(text, i);
			if (shimEnd >= 0) {
				// A close is written only while the tracked tags are visible, so a close with no
				// matching open in the output is dropped. The pop still runs so the stack stays in
				// step with the source.
				if (text.charAt(i + 1) == '/') {
					if (shimsVisible) out.append(text, i, shimEnd);
					if (!shims.isEmpty()) shims.pop();
				} else {
					String tag = text.substring(i + 1, shimEnd - 1);
					// Outside any color span the open tag is not written but is still pushed, so
					// the next base span re-opens it.
					if (baseOpen || authored > 0) {
						out.append(text, i, shimEnd);
						shimsVisible = true;
					}
					shims.push(tag);
				}
				i = shimEnd;
				continue;
			}
			char c = text.charAt(i);
			// Each line gets its own base span; for "a\nb" the output is "<color
			// is=\"#ffffff\">a</color>\n<color is=\"#ffffff\">b</color>".
			if (c == '\n') {
				if (baseOpen) {
					if (shimsVisible) {
						closeShims(out, shims);
						shimsVisible = false;
					}
					out.append(CLOSE); baseOpen = false;
				}
				out.append(c);
				i++;
				continue;
			}
			// A base span starts only on real text outside authored color, so blank lines and text
			// made only of tags get no empty base span.
			if (authored == 0 && !baseOpen) {
				out.append(BASE_OPEN);
				baseOpen = true;
				if (!shims.isEmpty()) {
					reopenShims(out, shims);
					shimsVisible = true;
				}
			}
			out.append(c);
			i++;
		}
		// Close a base span still open at the end of the text so the markup stays balanced.
		if (baseOpen) {
			if (shimsVisible) closeShims(out, shims);
			out.append(CLOSE);
		}
		return out.toString();
	}

	/** Emits closes for every tracked tag, most recent first, keeping them tracked. */
	private static void closeShims(@Nonnull StringBuilder out, @Nonnull Deque<String> shims) {
		// Deque iteration runs from the top of the stack, so for "<b><i>" the output is
		// "</i></b>", innermost first.
		for (String tag : shims) out.append("</").append(tag).append('>');
	}

	/** Re-opens every tracked tag, outermost first. */
	private static void reopenShims(@Nonnull StringBuilder out, @Nonnull Deque<String> shims) {
		// The descending iterator starts with the oldest push, so "<b><i>" reopens as "<b><i>".
		for (Iterator<String> it = shims.descendingIterator(); it.hasNext();) {
			out.append('<').append(it.next()).append('>');
		}
	}

	/** End index just past an open {@code <color>} tag at {@code i} (case-insensitive,
	 *  followed by {@code >} or whitespace), else {@code -1}. */
	private static int colorOpenEnd(@Nonnull String text, int i) {
		if (!text.regionMatches(true, i, "<color", 0, 6)) return -1;
		int after = i + 6;
		// A bare "<color" at the end of the text is not a tag and is copied as plain text.
		if (after >= text.length()) return -1;
		char next = text.charAt(after);
		// The check on the next character stops a longer tag name that starts with "color" from
		// being taken as a color open.
		if (next != '>' && !Character.isWhitespace(next)) return -1;
		int end = text.indexOf('>', after);
		// With no closing '>' the text is treated as plain characters, not as a tag.
		return end < 0 ? -1 : end + 1;
	}

	/** End index just past a {@code <b> </b> <i> </i> <s> </s>} tag at {@code i}, else {@code -1}. */
	private static int shimTagEnd(@Nonnull String text, int i) {
		if (text.startsWith("<b>", i) || text.startsWith("<i>", i) || text.startsWith("<s>", i)) {
			return i + 3;
		}
		if (text.startsWith("</b>", i) || text.startsWith("</i>", i) || text.startsWith("</s>", i)) {
			return i + 4;
		}
		return -1;
	}

}
