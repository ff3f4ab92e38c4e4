/*
 * Checks scoring and the restarts after it. Each test puts the home carrier in open play at a
 * chosen posX, runs or kicks with it through hold, then asserts points, sides and where the next
 * kicker stands.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScoringTest {
	// the user holds key for ticks ticks and lets go
	private void hold(int key, boolean action, int ticks) throws Exception {
		Game.key(key, action, true);
		Game.tick(ticks);
		Game.key(key, action, false);
		// The tick after the release is needed for the game to see the key go up.
		Game.tick(1);
	}

	@Test
	public void tryAndConversionScoreFiveAndTwo() throws Exception {
		Object c = Game.openPlay(true, 3250, 1100);
		// From posX 1100 the carrier scores within 20 ticks: 5 points for the try, then 2 from the
		// conversion make the 7 checked below.
		assertTrue(Game.until(9, 20));
		assertEquals(5, Game.i(Game.home(), "points"));
		assertTrue(Game.b(c, "blocking"));
		assertTrue(Game.until(1, 60));
		Object kicker = Game.selected(Game.home());
		assertEquals(0, Game.i(Game.home(), "side"));
		assertEquals(2000, Game.i(kicker, "posX"));
		assertEquals(1000, Game.i(Game.unit(Game.away(), 0), "posX"));
		hold(Canvas.FIRE, true, 20);
		assertTrue(Game.until(1, 100));
		assertEquals(7, Game.i(Game.home(), "points"));
		// the team that conceded kicks off
		assertEquals(0, Game.i(Game.away(), "side"));
		assertTrue(Game.b(Game.selected(Game.away()), "hasBall"));
	}

	@Test
	public void dropGoalScoresThree() throws Exception {
		Object c = Game.openPlay(true, 3250, 2500);
		Game.set(c, "posB", 8);
		hold(Canvas.KEY_NUM0, false, 14);
		assertEquals(15, Game.mode());
		assertTrue(Game.until(1, 100));
		assertEquals(3, Game.i(Game.home(), "points"));
		assertEquals(0, Game.i(Game.away(), "side"));
	}

	@Test
	public void offsideKickGivesPenalty() throws Exception {
		Game.openPlay(true, 3250, 6000);
		// Home unit 0 is placed 1250 and 1000 from the carrier, enough for the kick to mark the
		// team blocked.
		Game.place(Game.unit(Game.home(), 0), 2000, 5000);
		hold(Canvas.KEY_NUM0, false, 8);
		assertTrue(Game.b(Game.home(), "anyBlocked"));
		assertTrue(Game.until(1, 300));
		assertEquals(0, Game.i(Game.away(), "side"));
		Object kicker = Game.selected(Game.away());
		assertTrue(Game.b(kicker, "hasBall"));
		assertEquals(Game.i("Formation", "cursorY"), Game.i(kicker, "posX"));
		// After the penalty, home unit 1 stands 1000 beyond the mark where the away kicker is.
		assertEquals(Game.i("Formation", "cursorY") + 1000, Game.i(Game.unit(Game.home(), 1), "posX"));
	}

	@Test
	public void kickDeadLeadsToDropOut() throws Exception {
		Object c = Game.openPlay(true, 1500, 3000);
		// Moving every away unit to posX 11800 keeps them far from the kick, so it goes dead
		// without points.
		for (int k = 0; k < 22; k++) {
			Game.set(Game.unit(Game.away(), k), "posX", 11800);
		}
		Game.set(c, "posB", 7);
		hold(Canvas.KEY_NUM0, false, 11);
		assertTrue(Game.until(1, 200));
		assertEquals(0, Game.i(Game.home(), "points"));
		assertEquals(1, Game.i(Game.home(), "side"));
		assertEquals(0, Game.i(Game.away(), "side"));
		Object kicker = Game.selected(Game.away());
		assertTrue(Game.b(kicker, "hasBall"));
		assertEquals(3200, Game.i(kicker, "posX"));
	}
}
