/*
 * Tests the three tackle outcomes in open play through Game's reflection helpers: each test gives
 * the home team the ball at midfield, puts away unit 0 in front of the carrier, fixes
 * Formation.random by seed and ticks once so RugbyCanvas.tackle runs, then follows the ruck, maul
 * or penalty that follows.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContactTest {
	// a tackle by t on the home carrier c, with a random sequence whose first draw is given by seed
	private void tackle(Object c, Object t, long seed) throws Exception {
		// 50 units ahead on the length axis and level on the width keeps the tackler inside
		// tackle's 100-unit reach on both axes.
		Game.place(t, Game.i(c, "posY"), Game.i(c, "posX") - 50);
		Game.set("Formation", "random", new Random(seed));
		Game.tick(1);
	}

	@Test
	public void ruckRecyclesTheBallToSupport() throws Exception {
		Object c = Game.openPlay(true, 3250, 6000);
		Object t = Game.unit(Game.away(), 0);
		// Raising the tackler's posA aims at the ruck branch, taken when the carrier's posA is not
		// above the tackler's.
		Game.set(t, "posA", 20);
		tackle(c, t, 1);
		assertEquals(17, Game.mode());
		assertEquals(7, Game.i(c, "state"));
		assertEquals(8, Game.i(t, "state"));
		assertTrue(Game.b(t, "heavyAttack"));
		Game.tick(60);
		assertTrue(Game.i(Game.home(), "stage") > 1);
		// FIRE ends the binding, then the chain steps back one a tick until the last support takes
		// the ball.
		Game.press(Canvas.FIRE, true);
		assertTrue(Game.until(12, 40));
		Object s = Game.selected(Game.home());
		assertNotSame(c, s);
		assertTrue(Game.b(s, "hasBall"));
		assertFalse(Game.b(c, "hasBall"));
		assertEquals(0, Game.i(Game.home(), "stage"));
		Game.tick(1);
		assertEquals(12, Game.mode());
	}

	@Test
	public void maulPassesTheBallBack() throws Exception {
		Object c = Game.openPlay(true, 3250, 6000);
		Object t = Game.unit(Game.away(), 0);
		Game.set(c, "posA", 20);
		tackle(c, t, 1);
		assertEquals(16, Game.mode());
		assertEquals(0, Game.i(c, "state"));
		boolean handed = false;
		// No FIRE is pressed, so the maul ends only once altStage passes 3.
		for (int k = 0; k < 600 && Game.mode() == 16; k++) {
			Game.tick(1);
			Object s = Game.selected(Game.home());
			handed |= s != c && Game.b(s, "hasBall") && !Game.b(c, "hasBall");
		}
		assertTrue(handed);
		assertEquals(12, Game.mode());
		assertEquals(0, Game.i(Game.home(), "altStage"));
	}

	@Test
	public void highTackleSinBinsTheTackler() throws Exception {
		Object c = Game.openPlay(true, 3250, 6000);
		Object t = Game.unit(Game.away(), 0);
		tackle(c, t, 97);
		assertEquals(10, Game.i(t, "state"));
		assertEquals(1, Game.i(Game.away(), "sinBinned"));
		// the penalty: the home team kicks from the mark, the away team stands back
		assertEquals(1, Game.mode());
		assertEquals(0, Game.i(Game.home(), "side"));
		assertTrue(Game.b(Game.selected(Game.home()), "hasBall"));
		long stun = ((Long) Game.get("Player2", "stunTime")).longValue();
		// Mode 12 makes the following ticks run open play instead of waiting on the penalty kick.
		Game.mode(12);
		Game.tick(1);
		assertEquals(10, Game.i(t, "state"));
		// Backdating the start past stunTime lets the next tick bring the tackler back and empty
		// the sin bin.
		Game.set(t, "stunStart", System.currentTimeMillis() - stun - 1);
		Game.tick(1);
		assertEquals(0, Game.i(t, "state"));
		assertEquals(0, Game.i(Game.away(), "sinBinned"));
	}
}
