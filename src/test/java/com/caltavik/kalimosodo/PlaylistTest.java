/*
 * Checks how Playlist moves its current index on a four-track list built through PlaylistExpander.
 * It covers advance and previous under each repeat mode. It also checks that a shuffled list
 * visits every other track once and then drops the index to -1.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest {

    /**
     * Builds a playlist of four tracks with the given modes, so valid indices are always 0 to 3.
     * Each of the four arrays holds one entry per track.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        return expander.addTracks(new String[]{"a", "b", "c", "d"}, new String[]{"A", "B", "C", "D"},
                new String[]{"", "", "", ""}, new String[]{"asset", "Asset", "ASSET", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Indices outside 0..3 give null on either side rather than throwing.
        assertNull(off.getItem(-1));
        assertNull(off.getItem(4));
        off.setCurrentIndex(0);
        // With repeat off, previous at the first track stays at 0 instead of wrapping round to 3.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        // Advancing past the last track with repeat off leaves no current track, shown as -1.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: advancing from 3 gives 0, and previous from 0 goes back to
        // 3.
        all.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());

        Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when the track ended by itself; a MANUAL advance still moves on,
        // here from 1 to 2.
        one.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        // A shuffled list plays every other track once before it ends, starting after the current one.
        Playlist shuffled = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(2);
        shuffled.shuffle();
        // A set catches a repeat: if any of the three advances landed on a track already played,
        // it would hold fewer than the three expected members.
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            shuffled.advance(Playlist.AdvanceReason.MANUAL);
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(Set.of(0, 1, 3), played);
        shuffled.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, shuffled.getCurrentIndex());
    }
}
