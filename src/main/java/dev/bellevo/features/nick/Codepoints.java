/*
 * Code point rules for name matching: which characters a name may hide between its letters, what
 * counts as a word character, and the two styled alphabets players write names in (variant 1,
 * small capitals, which have no case; variant 2, fullwidth forms). fold reduces a character to the
 * lower-case plain letter the matcher compares, restyle writes a plain letter in a variant.
 */
package dev.bellevo.features.nick;

final class Codepoints {
    /** The small capital of each letter a to z; x has none and stays plain. */
    private static final String SMALL = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    private Codepoints() {
    }

    /** Zero-width and combining characters, skipped inside a name. */
    static boolean ignorable(int code) {
        int type = Character.getType(code);
        return type == Character.FORMAT || type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                || Character.isIdentifierIgnorable(code);
    }

    static boolean isWord(int code, int folded) {
        return Character.isLetterOrDigit(folded) || folded == '_';
    }

    /** 1 for a small capital, 2 for a fullwidth form, else 0. */
    static int variant(int code) {
        if (code >= 0xFF01 && code <= 0xFF5E) return 2;
        return code > 'z' && SMALL.indexOf(code) >= 0 ? 1 : 0;
    }

    /** The plain character a variant stands for; small capitals read as lower case. */
    static int plain(int code) {
        return switch (variant(code)) {
            case 1 -> 'a' + SMALL.indexOf(code);
            case 2 -> code - 0xFEE0;
            default -> code;
        };
    }

    static int fold(int code) {
        return Character.toLowerCase(Character.toUpperCase(plain(code)));
    }

    /** Writes a plain character in the given variant, where that variant has it. */
    static int restyle(int code, int variant) {
        if (variant == 1 && code < 128 && Character.isLetter(code)) return SMALL.charAt(Character.toLowerCase(code) - 'a');
        if (variant == 2 && code > ' ' && code < 0x7F) return code + 0xFEE0;
        return code;
    }
}
