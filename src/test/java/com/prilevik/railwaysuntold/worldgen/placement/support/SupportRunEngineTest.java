/*
 * Drives SupportRunEngine with integer indices into a character string and uses Recorder as the
 * sink, so the test can check which placement calls happen and in what order. run() builds an
 * engine, calls deferStart() if asked, feeds every index in order and then calls finish(). The
 * cases show that short ground gaps are folded into a bridge run while long ones split it, that
 * short runs go on the ground unless forced or over a deep gap, that only the bezier profile
 * accepts a deferred start, and that finish() may be called only once.
 */
package com.prilevik.railwaysuntold.worldgen.placement.support;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SupportRunEngineTest {

    /** Points are characters: 'B' bridge, 'D' bridge over a deep gap, 'g' ground. Records what is placed. */
    private static final class Recorder implements SupportRunEngine.Sink<Integer> {
        final String points;
        final List<String> placed = new ArrayList<>();

        Recorder(String points) { this.points = points; }

        /**
         * 'D' also counts as a bridge point; it is only additionally a deep gap.
         */
        @Override public boolean isBridge(Integer i) { return points.charAt(i) != 'g'; }
        @Override public boolean isDeepGap(Integer i) { return points.charAt(i) == 'D'; }
        @Override public void placeDeckingRun(List<Integer> run) { placed.add("deck" + run); }
        @Override public void placeGroundRun(List<Integer> run) { placed.add("ground" + run); }
        /**
         * Empty gaps are not recorded, so a gap call with nothing in it leaves no trace in placed.
         */
        @Override public void placeGroundGap(List<Integer> gap) { if (!gap.isEmpty()) placed.add("gap" + gap); }
        @Override public void placeGroundPoint(Integer i) { placed.add("point" + i); }
        @Override public void placeDeckingDeferredStart() { placed.add("deckStart"); }
        @Override public void placeGroundDeferredStart() { placed.add("groundStart"); }
    }

    private static Recorder run(SupportRunEngine.Profile profile, String points, boolean deferStart) {
        Recorder sink = new Recorder(points);
        SupportRunEngine<Integer> engine = new SupportRunEngine<>(profile, sink);
        if (deferStart) engine.deferStart();
        for (int i = 0; i < points.length(); i++) engine.accept(i);
        engine.finish();
        return sink;
    }

    @Test
    void shortGapsAreAbsorbedAndLongOnesSplitTheRun() {
        // The two-point ground gap at 2..3 is absorbed, giving one six-point deck run.
        assertEquals(List.of("deck[0, 1, 2, 3, 4, 5]"), run(SupportRunEngine.Profile.STRAIGHT, "BBggBB", false).placed);
        // Nine ground points at 3..11 split the run. The first three bridge points are too few for
        // a deck and go on the ground, 3..10 become a gap, 11 is a single ground point, and 12..15
        // form the deck.
        assertEquals(List.of("ground[0, 1, 2]", "gap[3, 4, 5, 6, 7, 8, 9, 10]", "point11", "deck[12, 13, 14, 15]"),
                run(SupportRunEngine.Profile.STRAIGHT, "BBBgggggggggBBBB", false).placed);
    }

    @Test
    void shortRunsGoOnTheGroundUnlessForcedOrOverADeepGap() {
        // Three bridge points alone stay on the ground.
        assertEquals(List.of("ground[0, 1, 2]"), run(SupportRunEngine.Profile.STRAIGHT, "BBB", false).placed);
        // A single deep-gap point is enough to turn the same three-point run into a deck.
        assertEquals(List.of("deck[0, 1, 2]"), run(SupportRunEngine.Profile.STRAIGHT, "BDB", false).placed);
        assertEquals(List.of("deck[0]"), run(SupportRunEngine.Profile.STRAIGHT.forced(), "B", false).placed);
        // Straight runs count bridge points only; bezier runs count the absorbed gap too.
        assertEquals(List.of("ground[0, 1, 2, 3]"), run(SupportRunEngine.Profile.STRAIGHT, "BBgB", false).placed);
        assertEquals(List.of("deck[0, 1, 2, 3]"), run(SupportRunEngine.Profile.BEZIER, "BBgB", false).placed);
    }

    @Test
    void deferredStartJoinsTheFirstRunAndNeedsTheBezierProfile() {
        // The deferred start is emitted first and the first run follows it, decked for "BBB" and
        // recorded as a gap for "gg".
        assertEquals(List.of("deckStart", "deck[0, 1, 2]"), run(SupportRunEngine.Profile.BEZIER, "BBB", true).placed);
        assertEquals(List.of("groundStart", "gap[0, 1]"), run(SupportRunEngine.Profile.BEZIER, "gg", true).placed);
        SupportRunEngine<Integer> straight = new SupportRunEngine<>(SupportRunEngine.Profile.STRAIGHT, new Recorder(""));
        // The straight profile rejects deferStart. Once finish() has run, both finish() and
        // accept() throw.
        assertThrows(IllegalStateException.class, straight::deferStart);
        straight.finish();
        assertThrows(IllegalStateException.class, straight::finish);
        assertThrows(IllegalStateException.class, () -> straight.accept(0));
    }
}
