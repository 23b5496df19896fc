package dev.bellevo.features.nick;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 9, nick hider: how names are found in text (its start stops at NickHiderState, see FeatureStart2Test; MatchBuilder, which replaces them, cannot load). */
class NameMatcherTest {
    @Test
    void findsNamesAsWholeWordsInAnyCaseOrStyleAcrossHiddenCharacters() {
        NameMatcher names = new NameMatcher.Builder().add("Steve", NameMatcher.Term.of("Steve", null, 1))
                .add("Steve_2", NameMatcher.Term.of("Steve_2", null, 1)).build();
        assertEquals(List.of("3-8"), find(names, "hi steve!"));
        assertEquals(List.of("0-7"), find(names, "Steve_2 joined"));
        assertEquals(List.of(), find(names, "Steven xSteve Steve_"));
        assertEquals(List.of("1-6", "8-13"), find(names, "<ꜱᴛᴇᴠᴇ> ＳＴＥＶＥ"));
        assertEquals(List.of("0-6"), find(names, "St\u200Beve"));
        assertEquals(List.of(), find(names, "x\u200BSteve"));
    }

    private static List<String> find(NameMatcher names, String text) {
        int[] codes = text.codePoints().toArray(), folded = codes.clone();
        for (int i = 0; i < codes.length; i++) folded[i] = Codepoints.fold(codes[i]);
        NameMatcher.Matches matches = new NameMatcher.Matches();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < names.find(codes, folded, null, codes.length, matches); i++) found.add(matches.starts[i] + "-" + matches.ends[i]);
        return found;
    }
}
