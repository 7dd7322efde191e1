import java.io.InputStream;
import java.net.URL;

public class ShoalsLoader
{
   public static char[]   fileBuffer;
   public static int      charCount;
   public static URL      baseUrl;
   public static URL      fileUrl;
   public static int      charIndex;
   public static char     currentChar;
   public static int      inWord   = 0;
   public static int      inNumber = 0;
   public static int      inToken  = 0;
   public static String   numberText = "";
   public static String   wordText = "";
   public static Boid     currentNode;
   public static Effect   currentLink;
   public static Boid     targetNode;
   public static Entity   currentCreature;
   public static EntityWorld context;
   public static final String       KEYWORDS[] = {
      "Agent", "Leader", "Link", "X", "Y", "DX",  "DY", "D",
      "Elasticity", "Number_one", "Number_two", "Upper_length_limit", "Lower_length_limit", "Colour",
      "E", "One", "Two", "ULL", "LLL", "C",
      "Status", "Creature", "Key_Node", "Data",
      "Read_point", "Write_point", "Egg", "Egg_attached",
      "Fission", "Phase", "Amp", "Frequency"
   };
   public static int      keywordCount = KEYWORDS.length;
   public static int      keywordIndex;
   public static int      keywordScan;
   public static int      keywordFound;
   public static int      baseIndex;
   public static int      textLength;
   public static int      parsedValue;
   public static int      currentGroup;
   public static int      creatureIndex;

	static public void loadFile (String file)
	{
		context = Shoals.world;
		readFile (file);
	}

	// Clears the main world's nodes, links and creatures, then reloads a file.

	static public void reloadFile (String file)
	{
		context = Shoals.world;
		if (context == Shoals.world)
	 		Camera.creatureCount = 0;
	 	context.count = 0;
	 	context.links.count = 0;
	 	context.contacts.clear ();
	 	readFile (file);
	}

	static public void parseWithContext (String text, EntityWorld targetCtx, int xOffset, int yOffset, int scale)
	{
		context = targetCtx;
		textLength = text.length ();
		char fileChars [] = new char [textLength];
		parsedValue = 0;
		// The last character of the text is never copied, so the final array slot stays '\0'; that
		// low character ends a trailing word or number the same way a separator does.
		while (parsedValue < textLength - 1)
		{
			fileChars [parsedValue] = text.charAt (parsedValue);
			parsedValue++;
		}
  	 	// Link endpoint numbers in the text are relative, so they are offset by the nodes already
  	 	// in the context.
  	 	baseIndex = context.count;
		parseScript (fileChars, xOffset, yOffset, scale);
	}

	// Like parseWithContext, except the context's existing nodes and links
	// are cleared first.
	static public void parseAfterReset (String text, EntityWorld targetCtx, int xOffset, int yOffset, int scale)
	{
		context = targetCtx;
		if (context == Shoals.world)
	 		Camera.creatureCount = 0;
	 	context.count = 0;
	 	context.links.count = 0;
	 	textLength = text.length ();
	 	char fileChars [] = new char [textLength];
	 	parsedValue = 0;
	 	while (parsedValue < textLength - 1)
		{
			fileChars [parsedValue] = text.charAt (parsedValue);
			parsedValue++;
		}
		baseIndex = 0;
		parseScript (fileChars, xOffset, yOffset, scale);
	}

	static public void readFile (String file)
	{
	 	// The buffer starts at 10000 characters and doubles when a longer file fills it. Unused
	 	// slots stay '\0' and parse as separators.
	 	fileBuffer = new char[10000];
		keywordCount = KEYWORDS.length;
  		// New nodes are appended after those already in the camera, so endpoint numbers are offset
  		// by this count.
  		baseIndex = Shoals.world.count;
  		charCount = 0;

		try
		{
	    	fileUrl = new URL (baseUrl, file);
		}
		catch (Exception uriError)
		{
			fileUrl = null;
			System.out.println ("TT_Error (readInShoalsFile I): " + uriError.toString ());
		}

		// If the URL could not be built, fileUrl is null and the catch below reports it. The
		// stream is closed when the file has been read or has failed.
		try (InputStream inStream = fileUrl.openStream ())
		{
			do
			{
				charIndex = inStream.read ();
				currentChar = (char) charIndex;

				if (charCount == fileBuffer.length)
					fileBuffer = java.util.Arrays.copyOf (fileBuffer, charCount * 2);
				if (charIndex != -1)
						fileBuffer[charCount++] = currentChar;
			} while (charIndex != -1);
		}
		catch (Exception streamError)
		{
			System.out.println ("TT_Error (readInShoalsFile 2): " + streamError.toString ());
		}

		// Recreate the creatures and their linkages at unit scale (256 = 1.0).
		parseScript (fileBuffer, 0, 0, 256);

		Shoals.world.rebuildGrid ();
	}

	/**
	 * Single-pass tokenizer. Words are matched against KEYWORDS; a keyword either creates an
	 * object or selects the field that the next number sets. Numbers are scaled by scale/256, so
	 * with scale 512 an X of 100 becomes 200 before xOffset is added.
	 */
	static public void parseScript (char[] fileBuffer, int xOffset, int yOffset, int scale)
	{
		charCount = fileBuffer.length;
		currentCreature = null;
		creatureIndex = context.contacts.count;

		inWord = 0;
		inNumber = 0;
		inToken = 0;
		numberText = "";
		wordText = "";

		charIndex = 0;
		while (charIndex < charCount)
		{
			currentChar = fileBuffer [charIndex];

			// Allow comment lines starting with a hash.
			if (currentChar == 35)
			{
				// Skips to the end of the line. A comment with no control character after it runs
				// past the end of the buffer and throws.
				while (true)
				{
					currentChar = fileBuffer [++ charIndex];
					// Stops on the newline, so that character still ends any token in progress.
					if (currentChar <= 31)
						break;
				}
			}

			if (inToken == 0)
			{
				// Only digits and letters can start a token; anything else between tokens is
				// ignored.
				if (Character.isDigit (currentChar))
				{
					inNumber = 1;
					inToken = 1;
					numberText += currentChar;
				}
				else if (Character.isLetter (currentChar))
				{
					inWord = 1;
					inToken = 1;
					wordText += currentChar;
				}
			}

			else	// inside a number or word
			{
				// ...in a word
				if (inWord != 0)
				{
					// Word is finished.
					if ((currentChar < 48) || (currentChar == 58))
					{
						// Check word against possible keywords.
						keywordScan = 0;
						keywordFound = 0;
						// Linear search; keywordScan equals keywordCount only when nothing
						// matched.
						do
						{
							if (wordText.equals (KEYWORDS [keywordScan ++]))
							{
								keywordFound = 1;
								keywordScan --;
							}
						} while ((keywordFound == 0) && (keywordScan != keywordCount));

						if (keywordScan != keywordCount)	// word is a keyword
						{
							// Remembered after the switch, so a later number is routed by the most
							// recent keyword, even one such as X that does nothing here.
							keywordIndex = keywordScan;

							switch (keywordIndex)
							{
								case 0:  // Agent
								context.spawn ();
								// spawn appends, so the new node is the last entry.
								currentNode = context.entities [context.count - 1];
								currentGroup = keywordIndex;

								currentNode.colour = 511;

								currentNode.flags = 0;  // clear status
								// Add the latest node to the current creature, if there is one.
								if (currentCreature != null)
									currentCreature.addNode (currentNode);
								break;

								case 1:  // Leader
								if (context == Shoals.world)
								{
									Shoals.world.addCreature ();
									// Leaders exist only in the camera; elsewhere this keyword is
									// ignored and currentNode is left unchanged.
									currentNode = Shoals.world.creatures [Camera.creatureCount - 1];
									currentGroup = keywordIndex;

									currentNode.colour = 508;
									currentNode.flags = 0;  // clear status
								}
								break;

								case 2:  // Link
								context.links.createBlankLink ();
								currentLink = context.links.links [context.links.count - 1];
								currentGroup = keywordIndex;

								currentLink.colorIndex = 255;
								break;

								case 21:  // Creature
								currentCreature = context.contacts.allocate ();
								currentCreature.world = context;
								currentGroup = keywordIndex;
								break;

								case 24:  // Read_point
								// Read_point and Write_point attach whichever node was declared
								// last, so they must follow the Agent they refer to.
								currentCreature.readPoint = currentNode;
								currentCreature.data.flagged = true;
								currentCreature.data.readPoint = currentNode;
								break;

								case 25:  // Write_point
								currentCreature.writePoint = currentNode;
								currentCreature.data.writePoint = currentNode;
								break;

								case 26:  // Egg
								currentCreature.spawnsPrivateWorld = true;
								break;

								case 27:  // Egg_attached
								currentCreature.eggAttached = true;
								break;

								case 28:  // Fission
								currentCreature.fission = true;
								break;
							}
						}
						// Reset wordscan.
						inWord = 0;
						inToken = 0;
						wordText = "";
					}

					// Word not finished; continue.
					else
						wordText += currentChar;
				}

				// ...in a number
				if (inNumber != 0)
				{
  					// Continue number.
					if ((currentChar >= 48))
						numberText += currentChar;

    				// Number is finished.
					else
					{
						// Hexadecimal ignored.
						if ((numberText.length () >= 3) && (numberText.charAt (1) == 'x'))
							numberText = numberText.substring (2);

						else
						{
							// Parsed as long then truncated to int; a value too large for long
							// throws and ends the parse.
							parsedValue = (int) Long.parseLong (numberText);

							switch (currentGroup)
							{
								case 0:  // Agent
								case 1:  // Leader
								switch (keywordIndex)
								{
									case 3:  // X
									// Scaling shifts right by 8, so a negative value rounds toward
									// minus infinity.
									currentNode.posX = (parsedValue * scale >> 8) + xOffset;
									break;

									case 4:  // Y
									currentNode.posY = (parsedValue * scale >> 8) + yOffset;
									break;

									case 5:  // DX
									currentNode.velX = (parsedValue * scale >> 8);
									break;

									case 6:  // DY
									currentNode.velY = (parsedValue * scale >> 8);
									break;

									case 7:  // D
									// Both arguments get the same scaled value, truncated to a
									// byte.
									currentNode.init ((byte) (parsedValue * scale >> 8), (byte) (parsedValue * scale >> 8));
									break;

									case 13:	// Colour
									case 19:	// C
									currentNode.colour = (char)parsedValue;
									break;

									case 20:  // Status
									// With legacyCreatures one more status bit is masked out.
									if (Shoals.legacyCreatures)
										currentNode.flags = (parsedValue & 0x7feeff00);
									else
										currentNode.flags = (parsedValue & 0x7fefff00);
									break;

									case 29:	// Phase
									currentNode.phaseOffset = (byte)parsedValue;
									break;
								}
								break;

								case 2:	// Link
								    switch (keywordIndex)
								    {
									    case  8:	// Elasticity
										case 14:	// E
										currentLink.strength = parsedValue;
										break;

										case  9:	// Number_one
										case 15:	// One
										// Endpoint indices are relative to baseIndex; an index
										// past the context's entities throws.
										targetNode = context.entities [parsedValue + baseIndex];
										targetNode.addNeighbour (currentLink);
										currentLink.endA = targetNode;
										break;

										case 10:	// Number_two
										case 16:	// Two
										targetNode = context.entities [parsedValue + baseIndex];
										targetNode.addNeighbour (currentLink);
										currentLink.endB = targetNode;
										break;

										case 11:  	// Upper_length_limit
										case 17:	// ULL
										currentLink.initLength (parsedValue * scale >> 8, parsedValue * scale >> 8);
										break;

										case 12:  	// Lower_length_limit
										case 18:	// LLL
										// The lower limit is always passed with a fixed first
										// argument of 2, while the upper limit passes the scaled
										// value twice.
										currentLink.initLength (2, parsedValue * scale >> 8);
										break;

										case 13:	// Colour
										case 19:	// C
										currentLink.colorIndex = parsedValue;
										break;

										case 20:  // Status
										// With legacyCreatures a coloured link gets the 0x20000000 bit set, otherwise it is cleared.
										if (Shoals.legacyCreatures && currentLink.colorIndex != 0)
											currentLink.flags = (parsedValue | 0x20000000);
										else
											currentLink.flags = (parsedValue & 0xdfffffff);
										break;

										case 29:	// Phase
										currentLink.phase = (byte)parsedValue;
										break;

										case 30:	// Amp
										// The unsigned shift makes a negative product turn into a
										// large positive value before the cast to char.
										currentLink.amplitude = (char)(parsedValue * scale >>> 8);
										break;
								}
								break;

								case 21:	// Creature
								    switch (keywordIndex)
								    {
								        case 23:	// Data
										currentCreature.data.add (parsedValue);
										break;

										case 31:	// Frequency
										currentCreature.oscillator.setRate ((char)parsedValue);
										break;
								    }
								break;
							}
						}
						inNumber = 0;
						inToken = 0;
						numberText = "";
					}
				}
			}
			charIndex++;
		}

		// Set each new creature's neighbour references from the first neighbour of
		// each end node. Can only be done after everything has been read.
		for (; creatureIndex < context.contacts.count; creatureIndex++)
		{
			currentCreature = context.contacts.entries [creatureIndex];
			if (currentCreature.writePoint != null)
				currentCreature.writeLink = currentCreature.writePoint.neighbours.items [0];

			if (currentCreature.readPoint != null)
				currentCreature.readLink = currentCreature.readPoint.neighbours.items [0];
		}

		// Save the counts. Only done if the new creatures are in Camera.
		if (context == Shoals.world)
		{
			Camera.agentCountTarget = Shoals.world.count;
			Camera.creatureCountTarget = Camera.creatureCount;

			Shoals.refreshControls ();
		}
	}
}
