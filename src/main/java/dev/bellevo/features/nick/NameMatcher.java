/*
 * Finds names in a line of text using a character trie that Builder fills from folded codepoints,
 * with each end node holding a Term. find walks the parallel codepoints and folded arrays from
 * each start position, skipping ignorable codepoints inside a name. It records the longest Term
 * whose start and end both sit on word boundaries, then resumes after it, so matches never
 * overlap. The optional variants array tags each index with its source segment, so word characters
 * from different segments still count as a boundary. The Matches buffer passed in is reset and
 * refilled on every call.
 */
package dev.bellevo.features.nick;

import java.util.Arrays;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class NameMatcher {
    /**
     * Built with no terms, so count is 0 and find on it always returns 0.
     */
    static final NameMatcher DEFAULT = new Builder().build();

    private final Node root;
    private final int minLen;
    private final int count;

    private NameMatcher(Node root, int minLen, int count) {
        this.root = root; this.minLen = minLen; this.count = count;
    }

    boolean isEmpty() { return count == 0; }
    int size() { return count; }
    int minLength() { return minLen; }

    /**
     * Returns the number of matches written to out, whose parallel starts/ends/terms arrays hold
     * start-inclusive, end-exclusive index ranges. For example, with terms "al" and "alex" and
     * input "alex k", the node for "al" fails the suffix test if the 'e' after it is a word
     * character from the same segment. The node for "alex" passes if the codepoint after 'x' is
     * not a word character, so one match [0,4) is recorded.
     */
    int find(int[] codepoints, int[] folded, Object @Nullable [] variants, int n, Matches out) {
        out.size = 0;

        // Input shorter than the shortest term cannot contain any match, so the scan is skipped.
        if (n < minLen || count == 0) return 0;

        for (int i = 0; i < n; i++) {
            Node node = root.child(folded[i]);
            if (node == null) continue;
            if (!matchesBoundary(codepoints, folded, variants, i)) continue;

            // A one-codepoint term is accepted here only if its own end also passes the suffix
            // test.
            Term best = node.term != null && matchesSuffix(codepoints, folded, variants, n, i) ? node.term : null;
            int bestEnd = i + 1;

            int j = i + 1;
            while (j < n) {
                // Ignorable codepoints do not step the trie, which mirrors Builder dropping
                // ignorables after a term's first codepoint.
                if (Codepoints.ignorable(codepoints[j])) { j++; continue; }
                node = node.child(folded[j]);
                if (node == null) break;
                if (node.term != null && matchesSuffix(codepoints, folded, variants, n, j)) {
                    best = node.term;
                    bestEnd = j + 1;
                }
                j++;
            }

            if (best != null) {
                out.add(i, bestEnd, best);
                // The loop's i++ then lands on bestEnd, so the next search starts after this
                // match.
                i = bestEnd - 1;
            }
        }

        return out.size;
    }

    // A match may not start right after a word character (ignorables skipped) from the same source segment.
    private static boolean matchesBoundary(int[] codepoints, int @Nullable [] folded, Object[] variants, int start) {
        if (start == 0) return true;
        if (!Codepoints.isWord(codepoints[start], folded[start])) return true;
        int left = start - 1;
        while (left > 0 && Codepoints.ignorable(codepoints[left])) left--;
        return !Codepoints.isWord(codepoints[left], folded[left]) || differentSource(variants, left, start);
    }

    // A match may not end right before a word character (ignorables skipped) from the same source segment.
    private static boolean matchesSuffix(int[] codepoints, int[] folded, Object @Nullable [] variants, int n, int end) {
        if (end == n - 1) return true;
        if (!Codepoints.isWord(codepoints[end], folded[end])) return true;
        int right = end + 1;
        while (right < n - 1 && Codepoints.ignorable(codepoints[right])) right++;
        return !Codepoints.isWord(codepoints[right], folded[right]) || differentSource(variants, end, right);
    }

    private static boolean differentSource(Object @Nullable [] variants, int first, int second) {
        return variants != null && !Objects.equals(variants[first], variants[second]);
    }

    static final class Matches {
        int [] starts = new int[4];
        int [] ends = new int[4];
        Term[] terms = new Term[4];
        int size;

        void add(int start, int end, Term term) {
            if (size == starts.length) {
                // Capacity doubles from the initial 4, so the arrays grow 4, 8, 16 and so on.
                int ncap = size * 2;
                starts = Arrays.copyOf(starts, ncap);
                ends = Arrays.copyOf(ends, ncap);
                terms = Arrays.copyOf(terms, ncap);
            }
            starts[size] = start;
            ends[size] = end;
            terms[size] = term;
            size++;
        }

        /**
         * Clears only the used Term slots so that earlier results are not kept reachable.
         */
        void clear() { Arrays.fill(terms, 0, size, null); size = 0; }
    }

    static final class Builder {
        private final Node root = new Node();
        /**
         * minLength starts at MAX_VALUE so the first added term sets it.
         */
        private int minLength = Integer.MAX_VALUE, count;

        Builder add(String canonical, Term term) {
            Node node = root;
            int len = 0;

            int i = 0;

            int n = canonical.length();
            while (i < n) {
                int cp = canonical.codePointAt(i);
                i += Character.charCount(cp);
                // The first codepoint is always kept even if ignorable, so len is 0 only for an
                // empty canonical string.
                if (len > 0 && Codepoints.ignorable(cp)) continue;
                node = node.childOrCreate(Codepoints.fold(cp));
                len++;
            }

            if (len == 0) return this;

            // A duplicate canonical form is counted once. A strictly higher priority replaces the
            // stored Term, and on equal priority the earlier Term stays.
            if (node.term == null) {
                count++;
                minLength = Math.min(minLength, len);
                node.term = term;
            } else if (term.priority() > node.term.priority()) {
                node.term = term;
            }

            return this;
        }

        NameMatcher build() {
            return new NameMatcher(root, count == 0 ? Integer.MAX_VALUE : minLength, count);
        }
    }

    private static final class Node {
        private static final int[] NO_INTS = new int[0];
        private static final Node[] NO_NODES = new Node[0];
        /**
         * Direct-indexed children for codepoints below 128, created once a node has more than 12
         * children. The keys and nodes arrays still hold every child.
         */
        private Node @Nullable [] fastTable;
        private int[] keys = NO_INTS;
        private Node[] nodes = NO_NODES;
        private int childCount;
        @Nullable Term term;

        @Nullable Node child(int cp) {
            if (fastTable != null && cp < 128) return fastTable[cp];
            for (int i = 0; i < childCount; i++)
                if (keys[i] == cp) return nodes[i];
            return null;
        }

        Node childOrCreate(int cp) {
            Node existing = child(cp);
            if (existing != null) return existing;

            Node child = new Node();

            if (childCount == keys.length) {
                int newCap = Math.max(2, childCount * 2);
                keys = Arrays.copyOf(keys, newCap);
                nodes = Arrays.copyOf(nodes, newCap);
            }

            keys[childCount] = cp;
            nodes[childCount] = child;
            childCount++;

            if (fastTable == null && childCount > 12) {
                // Back-fills the table from the children added before it existed.
                fastTable = new Node[128];
                for (int i = 0; i < childCount; i++)
                    if (keys[i] < 128) fastTable[keys[i]] = nodes[i];
            } else if (fastTable != null && cp < 128) {
                fastTable[cp] = child;
            }
            return child;
        }
    }

    /**
     * hasUpper and hasLower are derived from the canonical string's UTF-16 chars by Term.of.
     */
    record Term(String canonical, @Nullable StyledString alias, int priority, boolean hasUpper, boolean hasLower) {
        static Term of(String canonical, @Nullable StyledString alias, int priority) {
            return new Term(canonical, alias, priority,
                    canonical.chars().anyMatch(Character::isUpperCase),
                    canonical.chars().anyMatch(Character::isLowerCase));
        }
    }
}
