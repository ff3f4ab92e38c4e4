/*
 * Tests the team-choice screen. setUp starts the game and puts RugbyCanvas into state 3 before
 * each test. The tests change teams and squad size with keys, then compare the loaded units with
 * Stats.dat, the sprite colour table and the save data.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TeamChoiceTest {
	@Before
	public void setUp() throws Exception {
		Game.start(false);
		Game.set("RugbyCanvas", "state", 3);
	}

	@Test
	public void startsOnTeamChoiceWithBothTeams() throws Exception {
		assertEquals(3, Game.i("RugbyCanvas", "state"));
		assertEquals(1, Game.i(Game.home(), "direction"));
		assertEquals(-1, Game.i(Game.away(), "direction"));
		assertEquals(((String[][]) Game.get("RugbyCanvas", "teamNames"))[0][Game.i(Game.home(), "type")],
				Game.get(Game.home(), "name"));
		assertNotNull(((Object[]) Game.get("AnimatedSprite", "secondaryImages"))[64]);
	}

	@Test
	public void changingTeamsReadsStatsAndRecolours() throws Exception {
		int home = Game.i(Game.home(), "type");
		int away = Game.i(Game.away(), "type");
		Game.press(Canvas.RIGHT, true);
		Game.press(Canvas.UP, true);
		assertEquals((home + 1) % 12, Game.i(Game.home(), "type"));
		// Adding 11 mod 12 steps the away type back by one without going negative, so type 0
		// becomes 11.
		assertEquals((away + 11) % 12, Game.i(Game.away(), "type"));
		checkStats(Game.home());
		checkStats(Game.away());
		assertEquals(colour(Game.home()), pixel("primaryImages"));
		assertEquals(colour(Game.away()), pixel("secondaryImages"));
	}

	// the record of each unit on the field is the one whose role byte is its slot
	private void checkStats(Object team) throws Exception {
		int type = Game.i(team, "type");
		int players = Game.i("Formation", "unitCount");
		DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/Stats.dat"));
		in.skipBytes(4 * type);
		// Stats.dat opens with one little-endian int per team type; reverseBytes is needed because
		// DataInputStream reads big-endian. The offset counts from the byte after its entry: type
		// 2 reads bytes 8 to 11 and skips on from byte 12.
		int skip = Integer.reverseBytes(in.readInt());
		in.skipBytes(skip);
		int found = 0;
		for (int r = 0; r < 22; r++) {
			// Each of the 22 records holds a length-prefixed name, then rating, speed and posA
			// bytes, seven unread bytes, and the role bytes for the 7 and 15 squads.
			byte[] name = new byte[in.readUnsignedByte()];
			in.readFully(name);
			int rating = in.readUnsignedByte(), speed = in.readUnsignedByte(), posA = in.readUnsignedByte();
			in.skipBytes(7);
			int role7 = in.readUnsignedByte(), role15 = in.readUnsignedByte();
			int role = players == 7 ? role7 : role15;
			// A role of 0 keeps the record off the field; role k goes to unit k-1 with slot k.
			if (role > 0) {
				Object unit = Game.unit(team, role - 1);
				assertEquals(role, Game.i(unit, "slot"));
				assertEquals(new String(name, "ISO-8859-1"), Game.get(unit, "playerName"));
				assertEquals(rating, Game.i(unit, "rating"));
				assertEquals(speed + Game.i(team, "startBoostA"), Game.i(unit, "maxSpeed"));
				assertEquals(posA + Game.i(team, "startBoostB"), Game.i(unit, "posA"));
				found++;
			}
		}
		in.close();
		assertEquals(players, found);
	}

	private int colour(Object team) throws Exception {
		int[] c = ((int[][]) Game.get("AnimatedSprite", "colorTable"))[Game.i(team, "type")];
		// Packs the three colour components into 0xRRGGBB, the form in which pixel returns a
		// colour.
		return c[0] << 16 | c[1] << 8 | c[2];
	}

	private int pixel(String images) throws Exception {
		int[] rgb = new int[1];
		((Image[]) Game.get("AnimatedSprite", images))[0].getRGB(rgb, 0, 1, 4, 4, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void squadSizeSwitchesAndSurvivesRestart() throws Exception {
		int before = Game.i("Formation", "unitCount");
		Game.press(Canvas.KEY_NUM0, false);
		int after = Game.i("Formation", "unitCount");
		assertEquals(before == 7 ? 15 : 7, after);
		checkStats(Game.home());
		Game.start(true);
		assertEquals(after, Game.i("Formation", "unitCount"));
		// Byte 13 of saveData records the squad size: 0 for 7 and 1 for 15.
		assertEquals(after == 7 ? 0 : 1, ((byte[]) Game.get("RugbyCanvas", "saveData"))[13]);
	}

	@Test
	public void pauseAndResumeKeepTheGameGoing() throws Exception {
		for (int k = 0; k < 2; k++) {
			Game.call(Game.midlet, "pauseApp");
			Game.call(Game.midlet, "startApp");
		}
		Object sprite = Game.get(Game.unit(Game.home(), 0), "animation");
		int frame = Game.i(sprite, "frameIndex");
		// After two pause and resume rounds, the game thread must still be alive and the animation
		// frame must advance within 300 ms.
		Thread.sleep(300);
		assertTrue(((Thread) Game.get("RugbyCanvas", "gameThread")).isAlive());
		assertTrue(frame != Game.i(sprite, "frameIndex"));
		Game.run("RugbyCanvas", "pause");
		Thread.sleep(200);
	}
}
