/*
 * Tests set pieces. knockOn forces a dropped catch on a chosen unit, and the tests then check
 * which set piece follows, which side gets the ball, that the team's slots are filled, and how the
 * user passes or throws in from it. The Formation random field is reseeded wherever a draw decides
 * the outcome, so results repeat from run to run.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SetPieceTest {
	// a kick comes down on unit u of team, who knocks it on (its catch draw is 1 in posC * 10)
	private void knockOn(Object team, Object u) throws Exception {
		// The cursor is set to the unit's own spot, X from posY and Y from posX, so the ball comes
		// down on it with a travel of 3.
		Game.set("Formation", "cursorX", Game.i(u, "posY"));
		Game.set("Formation", "cursorY", Game.i(u, "posX"));
		Game.set("Formation", "travel", 3);
		Game.set("Formation", "pauseX", 3);
		Game.set("Formation", "moveFlag", 1);
		Game.set(u, "posC", 1);
		// Seed 5 together with posC 1 fixes the catch draw so that the unit drops the ball.
		Game.set("Formation", "random", new Random(5));
		Game.mode(15);
		Game.tick(1);
	}

	@Test
	public void knockOnLeadsToScrumThatTheOtherTeamPutsIn() throws Exception {
		Game.kickOff(1);
		knockOn(Game.away(), Game.unit(Game.away(), 1));
		assertEquals(9, Game.mode());
		assertEquals(1, Game.i("RugbyCanvas", "setPiece"));
		assertFalse(Game.b(Game.away(), "attacking"));
		assertEquals(1, Game.i(Game.home(), "side"));
		filled(Game.home(), 4);
		Object half = Game.selected(Game.home());
		assertTrue(Game.b(half, "hasBall"));
		Object r = Game.unit(Game.home(), 6);
		// r is placed 100 and 150 away from the scrum half so that it is the one the pass reaches.
		Game.place(r, Game.i(half, "posY") - 100, Game.i(half, "posX") + 150);
		Game.press(Canvas.FIRE, true);
		assertFalse(Game.b(half, "hasBall"));
		assertTrue(Game.until(12, 50));
		assertSame(r, Game.selected(Game.home()));
		assertTrue(Game.b(r, "hasBall"));
	}

	@Test
	public void kickIntoTouchGivesLineoutToTheOtherTeam() throws Exception {
		Game.kickOff(1);
		Game.call(Game.home(), "reset", 1);
		Game.call(Game.away(), "reset", 0);
		Object kicker = Game.selected(Game.away());
		Game.place(kicker, 6000, 6000);
		// The away kicker runs right from 6000, 6000 until mode 9 with setPiece 2 follows.
		Game.call(kicker, "moveRight");
		assertTrue(Game.until(9, 100));
		assertEquals(2, Game.i("RugbyCanvas", "setPiece"));
		assertEquals(1, Game.i(Game.home(), "side"));
		Object leader = Game.unit(Game.home(), Game.i(Game.home(), "leader"));
		assertTrue(Game.b(leader, "hasBall"));
		assertEquals(6500, Game.i(leader, "posY"));
		filled(Game.home(), 3);
		// RIGHT moves the selection to the unit in lineout slot 1, and FIRE then throws to it.
		Game.press(Canvas.RIGHT, true);
		Object jumper = Game.unit(Game.home(), ((int[]) Game.get(Game.home(), "slots"))[1]);
		assertSame(jumper, Game.selected(Game.home()));
		Game.press(Canvas.FIRE, true);
		assertEquals(18, Game.mode());
		assertFalse(Game.b(leader, "hasBall"));
		assertTrue(Game.until(14, 200));
		assertTrue(Game.b(jumper, "hasBall"));
		Game.tick(1);
		assertEquals(14, Game.mode());
	}

	// the first n set-piece slots each hold a different unit
	private void filled(Object team, int n) throws Exception {
		// Each slot is checked against all earlier ones, so n slots take n(n-1)/2 comparisons.
		int[] slots = (int[]) Game.get(team, "slots");
		for (int k = 0; k < n; k++) {
			assertTrue(slots[k] >= 0);
			for (int j = 0; j < k; j++) {
				assertTrue(slots[j] != slots[k]);
			}
		}
	}

	@Test
	public void outOnTheFullLineoutIsFromTheKick() throws Exception {
		Game.kickOff(1);
		Object kicker = Game.selected(Game.home());
		Game.place(kicker, 6000, 6000);
		Game.set(kicker, "posB", 2);
		Game.call(kicker, "moveUpRight");
		Game.key(Canvas.FIRE, true, true);
		Game.tick(20);
		// the next draw, 1 in posB * 5, sends the kick out on the full
		Game.set("Formation", "random", new Random(5));
		Game.key(Canvas.FIRE, true, false);
		Game.tick(1);
		assertTrue((Boolean) Game.get("Formation", "blocked"));
		assertTrue(Game.until(9, 100));
		// The away leader stands at posX 6000, the posX the kick was taken from.
		assertEquals(6000, Game.i(Game.unit(Game.away(), Game.i(Game.away(), "leader")), "posX"));
	}

	@Test
	public void tiredUnitIsReplacedAtStoppage() throws Exception {
		Game.kickOff(1);
		Object tired = Game.unit(Game.home(), 0);
		// A stamina of 10 makes unit 0 the one swapped out at the knock-on stoppage.
		Game.set(tired, "stamina", 10L);
		knockOn(Game.home(), Game.unit(Game.home(), 1));
		assertEquals(9, Game.i(tired, "state"));
		Object fresh = Game.unit(Game.home(), 0);
		assertNotSame(tired, fresh);
		assertEquals(1, Game.i(fresh, "slot"));
		// the away team puts in; then the user switches to the replacement, nearest the ball
		assertTrue(Game.until(12, 100) || Game.mode() == 13);
		Game.place(fresh, Game.i("Formation", "cursorX"), Game.i("Formation", "cursorY") - 60);
		Game.press(Canvas.FIRE, true);
		assertSame(fresh, Game.selected(Game.home()));
		assertEquals(0xff0000, Game.i(fresh, "color"));
	}
}
