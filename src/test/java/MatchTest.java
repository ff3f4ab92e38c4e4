/*
 * Plays match situations through the Game helper and checks fields, read by name, on units, teams,
 * Formation and RugbyCanvas. Each test first calls kickOff or openPlay, then feeds key presses and
 * ticks and asserts the outcome, with modes compared as raw numbers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MatchTest {
	@Test
	public void walkOnThenKickOff() throws Exception {
		Game.kickOff(1);
		// homeX is compared with posY, just as cursorX is paired with posY elsewhere in these
		// tests.
		for (int k = 0; k < Game.i("Formation", "unitCount"); k++) {
			Object u = Game.unit(Game.home(), k);
			assertEquals(Game.i(u, "homeX"), Game.i(u, "posY"));
		}
		Object kicker = Game.selected(Game.home());
		assertTrue(Game.b(kicker, "hasBall"));
		Game.key(Canvas.FIRE, true, true);
		Game.tick(10);
		// The tick after the release lets the game act on it before the asserts run.
		Game.key(Canvas.FIRE, true, false);
		Game.tick(1);
		assertEquals(15, Game.mode());
		assertFalse(Game.b(kicker, "hasBall"));
		// Flight length scales with the kicker's posB: a posB of 6 gives a travel of 60.
		assertEquals(Game.i(kicker, "posB") * 10, Game.i("Formation", "travel"));
	}

	@Test
	public void kickFliesAndIsTaken() throws Exception {
		Game.kickOff(1);
		Game.press(Canvas.FIRE, true);
		int x = Game.i("Formation", "cursorX"), y = Game.i("Formation", "cursorY");
		Game.tick(1);
		assertEquals(y + Game.i("Formation", "stepY"), Game.i("Formation", "cursorY"));
		assertEquals(x + Game.i("Formation", "stepX"), Game.i("Formation", "cursorX"));
		assertTrue(Game.until(12, 2000));
		Object c = Game.selected(Game.run("RugbyCanvas", "attack"));
		assertTrue(Game.b(c, "hasBall"));
		// The catcher on the attacking side must be within 100 of the landing point along posX.
		assertTrue(Math.abs(Game.i(c, "posX") - Game.i("Formation", "cursorY")) <= 100);
	}

	@Test
	public void userSteersInEachDirection() throws Exception {
		Game.openPlay(true, 3250, 6000);
		int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
		int[] dirs = {7, 1, 5, 3};
		for (int k = 0; k < 4; k++) {
			Game.press(keys[k], false);
			assertEquals(dirs[k], Game.i(Game.selected(Game.home()), "dirIndex"));
		}
		int[] actions = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};
		for (int k = 0; k < 4; k++) {
			Game.press(actions[k], true);
			// Keys 1, 3, 7 and 9 gave the odd indexes; the arrow keys give the even ones, 0, 2, 4
			// and 6, and unit 0 must show the same index as the selected unit.
			assertEquals(2 * k, Game.i(Game.selected(Game.home()), "dirIndex"));
			assertEquals(2 * k, Game.i(Game.unit(Game.home(), 0), "dirIndex"));
		}
	}

	@Test
	public void reserveSteersToItsTargetBeforeItHasADirection() throws Exception {
		Game.kickOff(1);
		// no move method has run for a reserve, so it has no direction yet
		Object r = Game.unit(Game.home(), 21);
		Game.set(r, "targetPosY", Game.i(r, "posY") + 500);
		Game.set(r, "hasTargetX", true);
		// Only a Y target is set, yet updatePath must report true and give a positive velY.
		assertTrue((Boolean) Game.call(r, "updatePath"));
		assertTrue(Game.i(r, "velY") > 0);
	}

	@Test
	public void passReachesReceiver() throws Exception {
		Object c = Game.openPlay(true, 3250, 6000);
		Object r = Game.unit(Game.home(), 4);
		// The receiver is 300 and 400 away from the carrier at 3250, 6000.
		Game.place(r, 2950, 6400);
		Game.press(Canvas.FIRE, true);
		assertFalse(Game.b(c, "hasBall"));
		assertTrue(Game.until(12, 200));
		assertSame(r, Game.selected(Game.home()));
		assertTrue(Game.b(r, "hasBall"));
	}

	@Test
	public void switchesToNearestDefender() throws Exception {
		Game.openPlay(false, 3250, 6000);
		// With unit 0 selected first, FIRE must switch to unit 3, which is 50 away on each axis.
		Game.set(Game.home(), "selected", 0);
		Object near = Game.unit(Game.home(), 3);
		Game.place(near, 3300, 6050);
		Game.press(Canvas.FIRE, true);
		assertSame(near, Game.selected(Game.home()));
	}

	@Test
	public void computerKicksOffAndPasses() throws Exception {
		Game.kickOff(1);
		Game.call(Game.home(), "reset", 1);
		Game.call(Game.away(), "reset", 0);
		Game.tick(Game.i("Formation", "resetDelay") + 2);
		assertEquals(15, Game.mode());
		assertSame(Game.away(), Game.get("RugbyCanvas", "kickTeam"));

		Object c = Game.openPlay(false, 3250, 6000);
		Game.set(c, "posB", 2);
		Game.place(Game.unit(Game.away(), 3), 2900, 5600);
		Game.place(Game.unit(Game.home(), 0), 3250, 6400);
		// With the carrier at posB 2 and the other two units about 400 away, an aiWait of 100 lets
		// the computer pass on the next tick.
		Game.set("RugbyCanvas", "aiWait", 100);
		Game.tick(1);
		assertEquals(13, Game.mode());
		assertNotSame(c, Game.selected(Game.away()));
		assertFalse(Game.b(c, "hasBall"));
	}

	@Test
	public void turnoverChangesSides() throws Exception {
		Game.kickOff(1);
		Game.press(Canvas.FIRE, true);
		// the kicking team's own unit waits where the ball comes down
		Game.tick(Game.i("Formation", "travel") - 1);
		Object u = Game.unit(Game.home(), 0);
		Game.place(u, Game.i("Formation", "cursorX"), Game.i("Formation", "cursorY"));
		// All 22 away units, reserves included, are set to state 8; the home unit under the ball
		// then takes it and the sides swap.
		for (int k = 0; k < 22; k++) {
			Game.set(Game.unit(Game.away(), k), "state", 8);
		}
		Game.tick(3);
		assertEquals(12, Game.mode());
		assertEquals(1, Game.i(Game.home(), "side"));
		assertEquals(0, Game.i(Game.away(), "side"));
		assertSame(u, Game.selected(Game.home()));
	}

	@Test
	public void halfTimeAndFullTime() throws Exception {
		Object c = Game.openPlay(true, 3250, 6000);
		long length = ((Long) Game.get("RugbyCanvas", "matchLength")).longValue();
		Game.set("RugbyCanvas", "matchTime", length / 2 - 50);
		Game.tick(1);
		assertEquals(3, Game.mode());
		assertTrue((Boolean) Game.get("RugbyCanvas", "dialogActive"));
		// Stamina is cut to 100 with lastTickTime 0, and the next tick, taken while the dialog
		// shows, must raise it.
		Game.set(c, "stamina", 100L);
		Game.set(c, "lastTickTime", 0L);
		Game.tick(1);
		assertTrue(((Long) Game.get(c, "stamina")).longValue() > 100);
		Game.press(Canvas.FIRE, true);
		assertEquals(1, Game.mode());
		assertEquals(0, Game.i(Game.away(), "side"));
		assertTrue(Game.b(Game.selected(Game.away()), "hasBall"));

		Game.set("RugbyCanvas", "matchTime", length - 50);
		Game.tick(1);
		Game.tick(1);
		assertEquals(4, Game.mode());
		Game.press(Canvas.FIRE, true);
		// FIRE at full time puts RugbyCanvas back in state 3, the state TeamChoiceTest starts
		// from.
		assertEquals(3, Game.i("RugbyCanvas", "state"));
		assertNotNull(((Object[]) Game.get("AnimatedSprite", "primaryImages"))[0]);
	}
}
