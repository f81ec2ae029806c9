/*
 * One body range: a start and length plus an optional style and an optional mention ACI, and a
 * text form that packs a list of ranges into one database column and parses it back.
 */
package io.pelvilin.clientdata.message;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A styled or mentioning range of a message body; a range may be both. */
public record BodyRange(int start, int length, Style style, String mentionAci) {

    public enum Style { BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE }

    public static BodyRange fromStyle(Style style, int start, int length) {
        return new BodyRange(start, length, style, null);
    }

    public static BodyRange fromMentionAci(String mentionAci, int start, int length) {
        return new BodyRange(start, length, null, mentionAci);
    }

    public boolean isStyled() {
        return style != null;
    }

    public boolean isMention() {
        return mentionAci != null;
    }

    /** Stores ranges in one text column: "start,length,style,mention" joined by ';'. */
    public static String serialize(List<BodyRange> ranges) {
        // Example: bold at 0 of length 4 and a mention at 5 of length 3 give
        // "0,4,BOLD,;5,3,,<aci>"; a null list stays null, an empty list becomes "".
        return ranges == null ? null : ranges.stream().map(r -> r.start + "," + r.length + ","
                + (r.isStyled() ? r.style : "") + "," + (r.isMention() ? r.mentionAci : "")).collect(Collectors.joining(";"));
    }

    public static List<BodyRange> deserialize(String text) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        // The -1 limit keeps trailing empty fields, so "0,4,BOLD," still splits into four parts
        // and p[3] exists; empty parts turn back into null.
        return Arrays.stream(text.split(";")).map(r -> r.split(",", -1)).map(p -> new BodyRange(Integer.parseInt(p[0]),
                Integer.parseInt(p[1]), p[2].isEmpty() ? null : Style.valueOf(p[2]), p[3].isEmpty() ? null : p[3])).toList();
    }
}
