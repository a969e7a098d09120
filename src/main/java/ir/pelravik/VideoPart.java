package ir.pelravik;

/**
 * One question of a quiz: its text and its options.
 */
final class VideoPart {
    int index;
    String text;
    String[] answers;
}
