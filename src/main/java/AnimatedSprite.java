/*
 * Loads a set of sprite frames from one resource and plays frame sequences for a single sprite.
 * loadSprites decodes each frame once with the home team's colours and, when an away team is set,
 * once more with the away team's colours. It fills static image and offset arrays that every
 * instance shares; each instance tracks only its own sequence, position in it and remaining time.
 * update advances the frame by the canvas frame time, setSequence switches animation, and draw
 * picks the image set by team. loadSprites must run, with the home team already set, before any
 * draw.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	/**
	 * One row per team type, indexed by the team's type field; each row holds ten RGB triples,
	 * which loadSprites writes into the frame palette, each followed by a darker copy.
	 */
	public static final int[][] colorTable = {
			{0 , 74, 57, 170, 30, 33,170, 30, 33,  0, 74, 57,  0, 74, 57,170, 30, 33,170, 30, 33,  0, 74, 57,255,255,255,  0, 74, 57}
	,		{32, 32, 32,  32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,252,202,  7}
	,		{ 0, 94,156,   0, 94,156,  0, 94,156,  0, 94,156, 0, 45, 86,  0, 45, 86, 0, 45, 86,  0, 45, 86, 0, 45, 86,  0, 94,156}
	,		{ 9, 79,164,   9, 79,164,  9, 79,164,  9, 79,164, 32,32,32,32,32,32,32,32,32,32,32,32, 32, 32, 32, 32, 32, 32}
	,		{186,187,191, 32, 32, 32,  61, 61, 61, 32, 32, 32, 32,32,32,32,32,32,32,32,32,32,32,32, 32, 32, 32, 32, 32, 32}
	,		{255,255,255, 255,255,255, 255,255,255,255,255,255,239, 62, 54,239, 62, 54,239, 62, 54,239, 62, 54,239, 62, 54,239,62,54}
	,		{ 32, 32, 32, 106,107,111,106,107,111,106,107,111, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,32,32}
	,		{  1, 44, 56,   1, 44, 56,  1, 44, 56,  1, 44, 56,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255}
	,		{252, 202, 7,   252, 202, 7, 0, 45, 86,252, 202, 7, 0, 45, 86, 0, 45, 86, 0, 45, 86, 0, 45, 86, 0, 45, 86, 0, 45, 86}
	,		{  1, 87, 58,   2, 45, 87,  1, 87, 58,  2, 45, 87, 1, 87, 58, 1, 87, 58, 1, 87, 58, 1, 87, 58, 32, 32, 32,  1, 87, 58}
	,		{ 32, 32, 32,  32, 32, 32, 32, 32, 32, 32, 32, 32, 0, 131, 87,0, 131, 87, 252, 185, 12, 32, 32, 32, 32, 32, 32, 32, 32, 32}
	,		{  0, 45, 97, 255,255,255,255,255,255,   0, 45, 97,  0, 45, 97,255,255,255,255,255,255,   0, 45, 97, 32, 32, 32,  0, 45, 97}}
;
	
	public static Image[] primaryImages;
	public static Image[] secondaryImages;
	
	/**
	 * Two entries per frame, x then y, added to the draw position; each is read as one unsigned
	 * byte, so 0 to 255.
	 */
	public static int[] frameOffsets;
	
	/**
	 * Replaced by the first byte of the sprite file when loadSprites runs.
	 */
	public static int frameCount=4;

	public int sequenceIndex=10;
	/**
	 * frameIndex counts pairs within the current sequence, frameId is the image that pair names,
	 * and ticksLeft is the milliseconds before the next frame, or -999 for a still frame.
	 */
	public int frameIndex = 0, frameId = 0, ticksLeft;

	
	// Pairs of [frame id, duration]; a duration of -999 marks a still frame
	public static final int[][]  frameSequences = {
			{
				43, -999
		}
	,		{
				28, -999
		}
	,		{
				18, -999
		}
	,		{
				8, -999
		}
	,		{
				13, -999
		}
	,		{
				23, -999
		}
	,		{
				38, -999
		}
	,		{
				33, -999
		}
	,		{43, 70,
				44, 70,
				45, 70,
				44, 70,
				43, 70,
				46, 70,
				47, 70,
				46, 70}
	,		{28, 70,
				29, 70,
				30, 70,
				29, 70,
				28, 70,
				31, 70,
				32, 70,
				31, 70}
	,		{18, 70,
				19, 70,
				20, 70,
				19, 70,
				18, 70,
				21, 70,
				22, 70,
				21, 70}
	,		{ 8, 70,
				9, 70,
				10, 70,
				9, 70,
				8, 70,
				11, 70,
				12, 70,
				11, 70}
	,		{ 13, 70,
				14, 70,
				15, 70,
				14, 70,
				13, 70,
				16, 70,
				17, 70,
				16, 70}
	,		{ 23, 70,
				24, 70,
				25, 70,
				24, 70,
				23, 70,
				26, 70,
				27, 70,
				26, 70}
	,	{ 38, 70,
				39, 70,
				40, 70,
				39, 70,
				38, 70,
				41, 70,
				42, 70,
				41, 70}
	,		{ 33, 70,
				34, 70,
				35, 70,
				34, 70,
				33, 70,
				36, 70,
				37, 70,
				36, 70}
	,		{
				58, 70,
				59, 70,
				60, 70
		}
	,		{
			61, 70,
			62, 70,
			63, 70
		}

	,		{
				48, -999
		}

	,		{
				49, -999
		}

	,		{
				50, -999
		}

	,		{
				51, -999
		}
	,		{
				62, -999
		}
	,		{
				64, -999
		}
	,		{
				56, -999
		}
	,		{
				57, -999
		}

	,		{
			52, -999
	}
	,		{
			53, -999
	}
	,		{
			54, -999
	}
	,		{
			55, -999
	}
	,		{
			0, -999
		}
	,		{
				1, -999
		}
	,		{
				2, -999
		}
	,		{
				3, -999
		}


	};


	
	public AnimatedSprite()
	{
		// Starts on the first pair of sequence 10, so frameId is 18 and ticksLeft is 70.
		frameId = frameSequences[sequenceIndex][frameIndex*2];
		ticksLeft = frameSequences[sequenceIndex][frameIndex*2 + 1];

	}
	
	/**
	 * Releases the sprite images
	 */
	public static void releaseImages()
	{
		RugbyCanvas.images[12] = null;
		RugbyCanvas.images[14] = null;
		RugbyCanvas.images[11] = null;
		RugbyCanvas.images[13] = null;
		RugbyCanvas.images[44] = null;
		RugbyCanvas.images[46] = null;
		RugbyCanvas.images[43] = null;
		RugbyCanvas.images[10] = null;
		RugbyCanvas.images[45] = null;
		RugbyCanvas.images[8] = null;
		RugbyCanvas.images[7] = null;
		// After this, draw fails until loadSprites runs again.
		primaryImages = null;
		secondaryImages = null;
	}

	public final void update()
	{



		try
		{
			//loop frames
			if (ticksLeft != -999) {
				// Leftover time is dropped when the frame advances: with 70 ms frames and 50 ms
				// ticks, ticksLeft goes to 20, then -30, and the next frame restarts at a full 70.
				ticksLeft -= RugbyCanvas.frameMillis;
				if (ticksLeft <= 0) {
					frameIndex++;
					// length/2 is the pair count, so an eight-pair loop wraps from index 8 back to
					// 0.
					if (frameIndex >= frameSequences[sequenceIndex].length/2)
						frameIndex = 0;
					ticksLeft = frameSequences[sequenceIndex][frameIndex * 2 + 1];
					frameId = frameSequences[sequenceIndex][frameIndex * 2];
				}
			}
		}
		catch (Exception ex)
		{
			ex.getMessage();
		}

	}
	
	/**
	 * x, y is the bottom centre of the image before the frame offsets are added. teamA picks the
	 * home-coloured set; otherwise the away-coloured set is used, whose entries are null if no
	 * away team was set at load time.
	 */
	public final void draw (Graphics g, int x, int y, boolean teamA)
	{
		if(teamA)
		{
			g.drawImage(primaryImages[frameId], x + frameOffsets[frameId*2], y + frameOffsets[frameId*2+1], Graphics.HCENTER | Graphics.BOTTOM);

		}
		else
		{
			g.drawImage(secondaryImages[frameId], x + frameOffsets[frameId*2], y + frameOffsets[frameId*2+1], Graphics.HCENTER | Graphics.BOTTOM);

		}
	} //end method draw
	
	/**
	 * Sequences 0 to 7 are still poses matching the first frames of the eight-frame loops 8 to 15;
	 * for example, both sequence 0 and sequence 8 start on frame 43.
	 */
	public final void setSequence (int s)
	{
		try
		{
			// Setting the sequence already playing returns early, so a running loop keeps its
			// place instead of restarting.
			if(sequenceIndex == s)
				return;

			sequenceIndex = s;
			frameIndex = 0;
			frameId = frameSequences[sequenceIndex][frameIndex*2];
			ticksLeft = frameSequences[sequenceIndex][frameIndex*2 + 1];
		}
		catch (Exception ex)
		{
			ex.getMessage();
		}
	} //end method setSequence

	
	/**
	 * Each frame record holds an x byte, a y byte, eight length bytes with the least significant
	 * first, and then that many bytes of image data. An exception stops the whole loop but keeps
	 * the frames already decoded.
	 */
	public static void loadSprites(String file)
	{
		// Make a CRC table.  We will need this to calculate checksums.
		int[] crc_table = new int[256];
		// Builds the standard reflected CRC-32 table so the edited palette bytes can be given a
		// matching checksum.
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) != 0)
				{
					c = 0xedb88320 ^ (c >>> 1);
				}
				else
				{
					c = c >>> 1;
				}
			}
			crc_table[n] = c;
		}

		InputStream is = null;
		
		try
		{
			is = file.getClass().getResourceAsStream(file);
			
			if (is == null)
			{
				System.out.println("ERROR: Sprite file not found [" + file + "]");
				return;
			}
									
			// This is one unsigned byte, so there are at most 255 frames; a -1 at end of stream
			// gives negative array sizes, and the outer catch then ends loading.
			frameCount = is.read();
			
			// Both arrays are replaced, so images from any earlier load are dropped.
			secondaryImages = new Image[frameCount];
			primaryImages = new Image[frameCount];
			
			frameOffsets = new int[frameCount*2];
			
			for (int i = 0; i < frameCount; i++)
			{
				frameOffsets[i*2] =  is.read();
				frameOffsets[i*2+1] = is.read();
				
				long chunkSize = 0;
				for (int j = 0; j < 8; j++)
					chunkSize += is.read() << (8 * j);
					
				byte[] toDecode = new byte[(int)chunkSize];
				
				// A stream may return fewer bytes than asked in one read, so read until all are in
				new DataInputStream(is).readFully(toDecode);
				

				{
					// Recolour the palette with the team colours and their darker shades
					int cType = RugbyCanvas.homeTeam.type;
					// homeTeam is read without a null check, so it must be set beforehand. The
					// variable to runs 3, 9, ..., 57, so ten passes write bytes 100 to 159, each
					// pass one colour from the row followed by its darker copy.
					for (int to=3, from=0; to < colorTable[cType].length*2; to+=2*3, from+=3)
					{
						toDecode[97 + to]   = (byte)colorTable[cType][from];
						toDecode[97 + to+1] = (byte)colorTable[cType][from+1];
						toDecode[97 + to+2] = (byte)colorTable[cType][from+2];

						// The darker shade subtracts 40 from each channel, floored at 0: (0, 74,
						// 57) becomes (0, 34, 17).
						toDecode[97 + to+3] = (byte)((colorTable[cType][from]-40)<0 ? 0 :colorTable[cType][from]-40);
						toDecode[97 + to+4] = (byte)((colorTable[cType][from+1]-40)<0 ? 0 :colorTable[cType][from+1]-40);
						toDecode[97 + to+5] = (byte)((colorTable[cType][from+2]-40)<0 ? 0 :colorTable[cType][from+2]-40);

					}

					// Recompute the checksum of the modified palette chunk
					int c = -1;
					// CRC-32 over the 772 bytes at offsets 93 to 864, starting from all ones and
					// inverted at the end, then stored most significant byte first at offsets 865
					// to 868.
					for (int n = 772 , offset = 93; --n >= 0;)
					{
						c = (crc_table[(c ^ toDecode[offset++]) & 0xff] ^ (c >>> 8));
					}
					c = ~c;
					long crc32 = c & 0xFFFFFFFFL;

					toDecode[865] = (byte)((crc32 >>> 24)  & 0xFF);
					toDecode[866] = (byte)((crc32 >>> 16)  & 0xFF);
					toDecode[867] = (byte)((crc32 >>> 8)   & 0xFF);
					toDecode[868] = (byte)(crc32 & 0xFF);


					try {
						// A frame that fails to decode stays null, and the loop goes on to the
						// next frame.
						primaryImages[i] = Image.createImage(toDecode, 0, toDecode.length);
					} catch (Exception e) {
						System.out.println("ERROR: Sprite frame " + i + " not decoded [" + file + "] " + e);
					}
				}
				// The away pass edits the same buffer and overwrites the home colours, so it has
				// to come after the home decode.
				if(RugbyCanvas.awayTeam!=null)
				{

					int cType= RugbyCanvas.awayTeam.type;


					for (int to=3, from=0; to < colorTable[cType].length*2; to+=2*3, from+=3)
					{
						toDecode[97 + to]   = (byte)colorTable[cType][from];
						toDecode[97 + to+1] = (byte)colorTable[cType][from+1];
						toDecode[97 + to+2] = (byte)colorTable[cType][from+2];

						toDecode[97 + to+3] = (byte)((colorTable[cType][from]-40)<0 ? 0 :colorTable[cType][from]-40);
						toDecode[97 + to+4] = (byte)((colorTable[cType][from+1]-40)<0 ? 0 :colorTable[cType][from+1]-40);
						toDecode[97 + to+5] = (byte)((colorTable[cType][from+2]-40)<0 ? 0 :colorTable[cType][from+2]-40);
					}



				// The checksum is recomputed because the palette bytes have changed again.
				int c = -1;
				for (int n = 772 , offset = 93; --n >= 0;)
				{
					c = (crc_table[(c ^ toDecode[offset++]) & 0xff] ^ (c >>> 8));
				}
				c = ~c;
				long crc32 = c & 0xFFFFFFFFL;

				toDecode[865] = (byte)((crc32 >>> 24)  & 0xFF);
				toDecode[866] = (byte)((crc32 >>> 16)  & 0xFF);
				toDecode[867] = (byte)((crc32 >>> 8)   & 0xFF);
				toDecode[868] = (byte)(crc32 & 0xFF);


					try {
						secondaryImages[i] = Image.createImage(toDecode, 0, toDecode.length);
					} catch (Exception e) {
						System.out.println("ERROR: Sprite frame " + i + " not decoded [" + file + "] " + e);
					}
				}

			} //for loop
		}
		catch (Exception ex)
		{
			System.out.println("ERROR: Sprite file not read [" + file + "] " + ex);
		}
		finally
		{
			// Closing in finally releases the stream whether loading ends normally or through an
			// exception.
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception ex)
			{
				ex.getMessage();
			}
		}

	}
	
	
}
