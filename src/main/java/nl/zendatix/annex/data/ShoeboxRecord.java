package nl.zendatix.annex.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import nl.zendatix.annex.data.ShoeboxTiers.TierType;

import org.apache.log4j.Logger;

/**
 * One Shoebox record: the lines of each tag, plus start and end times taken from time tiers or
 * guessed later. The tiers object comes from the caller and can list tags that have no lines in
 * this record.
 */
public class ShoeboxRecord
{

	private static Logger _logger = Logger
			.getLogger(ShoeboxRecord.class.getName());

	private HashMap<String, ArrayList<String>> record = new HashMap<String, ArrayList<String>>();

	private ShoeboxTiers tiers;

	private boolean knownTiers;

	private long startTime;

	private long endTime;

	private String recordInfo;

	private String lastTag;

	private boolean lineBreaksCleaned;

	private int longestAlignedTier;

	private boolean virtualTime;

	/**
	 * Creates a new ShoeboxRecord instance.
	 * 
	 * @param line
	 *            the record's first line; its content becomes the "ref" tier
	 * @param tiers
	 *            can be an empty ShoeboxTiers, or a fully specified
	 *            ShoeboxTiers
	 * @param knownTiers
	 *            if true, tier types are not guessed by put()
	 */
	public ShoeboxRecord(String line, ShoeboxTiers tiers, boolean knownTiers)
	{
		this.recordInfo = getTierContent(line);
		this.knownTiers = knownTiers;
		// null will complicate put(), so replace them for a new, empty tiers
		// map
		if (tiers == null)
		{
			tiers = new ShoeboxTiers();
			this.knownTiers = false;
			_logger.warn("Warning: tiers were null");
		}
		this.tiers = tiers;
		this.startTime = -1;
		this.endTime = -1;
		this.virtualTime = false;
		this.lastTag = null;
		this.lineBreaksCleaned = false;
		this.longestAlignedTier = -1;
		// The ref tier is stored directly, so its content is never parsed as a time or guessed as
		// ALIGNED or BLOCK.
		ArrayList<String> refLabel = new ArrayList<String>();
		refLabel.add(this.recordInfo);
		this.record.put("ref", refLabel);
		tiers.put("ref", TierType.REF);
	}

	/**
	 * Adds a line for a tier for the current record.
	 * 
	 * @param line
	 *            a tag-content line, either starting with \\, or a
	 *            continuation of the previous tag's content
	 * @param file
	 *            the file name for error reporting
	 */
	public void put(String line, String file)
	{

		// tiers could have changed TIME type, so call this first:
		String lineTag = getTierTag(line);
		// With known tiers, a TIME tier whose content fails to parse loses evidence. Once the
		// evidence is negative it becomes UNKNOWN, and the guess below then makes it ALIGNED or
		// BLOCK.
		if (this.knownTiers && this.tiers.getType(lineTag) == TierType.TIME)
		{
			if (!parseTime(lineTag, getTierContent(line), file))
			{
				// the content was not a time after all
				_logger.warn("Warning: illegal time in: '" + line + "' in: "
						+ file);
				if (this.tiers.addTimeEvidence(lineTag, -1) < 0)
				{
					if (this.tiers.getType(lineTag) == TierType.TIME)
						_logger.error("Tier lost TIME type, too many errors: "
								+ lineTag + " in: " + file);
					this.tiers.put(lineTag, TierType.UNKNOWN);
				}
			}
		}

		// A line without a leading backslash continues the previous tag. Lines before any tag are
		// dropped, and blank ones are dropped without a warning.
		String tag = getTierTag(line);
		if (tag == null)
			tag = lastTag;
		lastTag = tag;
		if (tag == null)
		{
			if (line.trim().length() > 0)
				_logger.warn("Warning: no tag in line '" + line + "' in: "
						+ file);
			return;
		}

		// Lines of such a tag are still stored, but the tag is never added to tiers, so tags()
		// does not list it.
		if (this.knownTiers && this.tiers.getType(tag) == null)
		{
			_logger.warn("Warning: ignoring unspecified tag: " + tag + " in: "
					+ file);
		}

		if (this.knownTiers == false)
		{
			String content = getTierContent(line);

			// Test to see if we should try parsing time on this tier:
			if (this.tiers.addTimeEvidence(tag, 0) > -3)
			{

				// Parse the content as a time and update the time evidence;
				// the tier becomes TIME once the evidence is positive and
				// loses it when the evidence drops too low.
				if (content.trim().length() != 0)
				{

					// parseTime also sets startTime or endTime as a side effect, even before the
					// tier is typed TIME.
					if (parseTime(tag, content, file))
					{
						// the content was a time after all
						if (this.tiers.addTimeEvidence(tag, 1) > 0
								&& this.tiers.getType(tag) != TierType.TIME)
						{
							// ELAN and EUDICO time tags are expected, so
							// they are not logged
							if (!tag.startsWith("ELAN")
									&& !tag.startsWith("EUDICOt"))
								_logger.debug("Adding TIME property: " + tag
										+ " (" + content + ") in: " + file);
							this.tiers.put(tag, TierType.TIME);
						}

					}
					else
					{
						if (this.tiers.addTimeEvidence(tag, -1) < -2
								&& this.tiers.getType(tag) == TierType.TIME)
						{
							_logger.debug("Removing TIME property: " + tag
									+ " (" + content + ") in: " + file);
							this.tiers.put(tag, TierType.UNKNOWN);
						}
					}
				}

			}
			else
			{
				this.tiers.addTimeEvidence(tag, -1);
			}

		}

		// Each physical line is kept as its own entry; cleanLineBreaks() joins them lazily.
		ArrayList<String> lines = record.get(tag);
		if (lines == null)
		{
			lines = new ArrayList<String>();
			record.put(tag, lines);
		}
		// multiple lines might indicate that lines are broken
		lines.add(getTierContent(line));

		// guess ALIGNED or BLOCK from the spacing of the content
		if ((!this.knownTiers && this.tiers.getType(tag) != TierType.TIME)
				|| this.tiers.getType(tag) == TierType.UNKNOWN)
		{
			if (isProbablyAligned(tag, getTierContent(line)))
				this.tiers.put(tag, TierType.ALIGNED);
			else
				this.tiers.put(tag, TierType.BLOCK);
		}
	}

	/**
	 * Called at end of record input.
	 * 
	 * @param successor
	 *            the next ShoeboxRecord or null
	 * @param oldEnd
	 *            the end time of the previous record, used to guess the
	 *            startTime
	 * @return the endTime, now calculated
	 */
	public long provideAlternativeTime(ShoeboxRecord successor, long oldEnd)
	{
		// guess a duration of 10000 msec if the old end is divisible by 10s,
		// otherwise 1000 msec
		long size = oldEnd > 0 ? (oldEnd % 10000 == 0 ? 10000 : 1000) : 1000;
		// Example: an oldEnd of 20000 gives a duration of 10000, while 20500, 0 or -1 give 1000.
		// With oldEnd -1 and no successor time, startTime stays -1 and endTime becomes 999.
		if (this.startTime == -1 || this.endTime == -1)
			this.virtualTime = true;
		if (this.startTime == -1)
			this.startTime = oldEnd; // -1 or else
		// A successor whose own start is unknown gives -1 here, which falls through to the
		// duration guess.
		if (this.endTime == -1 && successor != null) // -1 or else
			this.endTime = successor.startTime;
		if (this.endTime == -1)
			this.endTime = this.startTime + size;
		return this.endTime;
	}

	// lazy execution to have effect only when requested
	private void cleanLineBreaks()
	{
		// Each pass joins only the first two lines of every tag, so a tag with n lines needs n-1
		// passes. The longest ALIGNED length is recomputed each pass because joins lengthen those
		// lines.
		this.longestAlignedTier = 0;
		boolean more = true;
		while (more)
		{
			more = false;

			// to find the anchor length for ALIGNED tiers
			findNewLongestAlignedTier();

			// join repeated lines
			for (String tag : tags())
			{
				ArrayList<String> lines = record.get(tag);
				if (lines == null)
					continue;
				if (lines.size() > 1)
				{
					// join 2 lines 0 and 1
					if (ShoeboxTiers.TierType.ALIGNED.equals(tiers.getType(tag)))
					{
						// pad to the longest aligned tier length plus one
						// space
						while (lines.get(0).length() < this.longestAlignedTier + 1)
						{
							lines.set(0, lines.get(0) + " ");
						}
					}
					lines.set(0, lines.get(0) + lines.get(1));
					lines.remove(1);
				}
				if (lines.size() > 1)
					more = true;
			}

		} // while more

		// find longest aligned tier length again, now that lines are joined
		findNewLongestAlignedTier();

		// This is set once. Lines added by put() after the first getContent() or
		// getLongestAlignedTier() are never joined, and getContent() returns only the first of
		// them.
		this.lineBreaksCleaned = true;
	}

	private void findNewLongestAlignedTier()
	{
		for (String tag : tags())
		{
			if (ShoeboxTiers.TierType.ALIGNED.equals(getTierType(tag)))
			{
				// Lists in record are created with one line and never emptied, so get(0) exists.
				if (record.get(tag) != null
						&& record.get(tag).get(0).length() > this.longestAlignedTier)
				{
					this.longestAlignedTier = record.get(tag).get(0).length();
				}
			}
		}
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	/**
	 * 
	 * @return the record tiers in the order as they appeared in the input.
	 */
	public Collection<String> tags()
	{
		return tiers.names(true); // order by first appearing
	}

	/**
	 * Gets the tiers in the record.
	 * 
	 * @return the tier names map linked to this Shoebox record
	 */
	public ShoeboxTiers tiers()
	{
		return this.tiers;
	}

	/**
	 * Gets the tier content.
	 * 
	 * @param tag
	 *            the tier name
	 * @return the joined content, or null if the tag does not exist
	 */
	public String getContent(String tag)
	{
		if (!lineBreaksCleaned)
			cleanLineBreaks();
		if (record.get(tag) == null)
			return null;
		return record.get(tag).get(0);
	}

	public ShoeboxTiers.TierType getTierType(String tag)
	{
		return this.tiers.getType(tag);
	}

	public int getLongestAlignedTier()
	{
		if (!lineBreaksCleaned)
			cleanLineBreaks();
		return this.longestAlignedTier;
	}

	@Override
	public String toString()
	{
		return record.toString() + tiers.toString();
	}

	/**
	 * Returns whether the content parsed as a time. Plain tags set startTime only on success.
	 * EUDICOt0/ELANBegin set startTime, and EUDICOt1/ELANEnd set endTime, even to -1 on failure.
	 * Participant and media tags never count as times.
	 */
	private boolean parseTime(String tag, String content, String file)
	{
		if (content == null)
			return false;
		long time = -1L;
		try
		{
			time = parseTimeString(content);
		}
		catch (NumberFormatException nfe)
		{
			_logger.warn("parseTime: Parse error for " + tag + ": '" + content
					+ "' in: " + file);
			time = -1L;
		}
		if (time != -1L && (tag == null || !tag.startsWith("E")))
			startTime = time;
		else if ("EUDICOt0".equals(tag) || "ELANBegin".equals(tag))
			startTime = time;
		else if ("EUDICOt1".equals(tag) || "ELANEnd".equals(tag))
			endTime = time;
		else if ("EUDICOp".equals(tag) || "ELANParticipant".equals(tag)
				|| (tag != null && tag.startsWith("ELANMedia")))
			return false;
		else
		{
			if (time != -1)
				startTime = time;
		}
		return time != -1L;
	}

	/**
	 * Parses a time content string.
	 * 
	 * @param time
	 *            the time string as copied from Shoebox
	 * @return the time in milliseconds, or -1 if it is not a time (e.g., a
	 *         date)
	 * @throws NumberFormatException
	 *             when a number cannot be parsed
	 */
	public static long parseTimeString(String time) throws NumberFormatException
	{
		// The first character is checked before trimming, so leading whitespace gives -1, and an
		// empty string gives -1 without throwing.
		if (time.length() == 0 || time.charAt(0) < '0' || time.charAt(0) > '9')
			return -1;
		long offset = 0;
		// Parsing times like:
		// 0:00:57.613
		// 00:07.613
		// 7.613
		// 2:07
		// 00:0:36.9
		// 0:0:0.0
		// 4.5
		// 13:56:40.6
		time = time.trim();
		// The middle part is any three characters between the slashes.
		if (time.matches("^\\d+/.../\\d+$"))
			return -1; // ignore date stamps
		// Example: "13:56:40.6" gives 13*3600000 + 56*60000 + 40*1000 + 600 = 50200600 ms. Fields
		// are not range-checked, so "2:75" gives 195000.
		if (time.matches("^\\d+:\\d+:\\d+[.]\\d+$")
				|| time.matches("^\\d+:\\d+:\\d+$"))
		{
			// h:m:s.t (h:00:0.0)
			int n = time.indexOf(":");
			// Integer.parseInt throws NumberFormatException for a field too large for an int;
			// parseTime catches it.
			offset += (Integer.parseInt(time.substring(0, n)) * 3600000L); // h
			time = time.substring(n + 1);
		}
		if (time.matches("^\\d+:\\d+[.]\\d+$") || time.matches("^\\d+:\\d+$"))
		{
			int n = time.indexOf(":");
			offset += (Integer.parseInt(time.substring(0, n)) * 60000L); // m
			time = time.substring(n + 1);
		}
		if (time.matches("^\\d+[.]\\d+$") || time.matches("^\\d+$"))
		{
			// now ss.ttt or s
			int n = time.indexOf('.');
			if (n == -1)
			{
				return offset + (1000L * Integer.parseInt(time));
			}
			else
			{
				offset += (1000L * Integer.parseInt(time.substring(0, n)));
				time = time.substring(n + 1).trim();
				// Fraction digits are milliseconds: ".6" gives 600, ".61" gives 610, and ".6136"
				// gives 613, rounded up to 614.
				if (time.length() < 3)
				{
					// pad to 3 digits
					time = (time + "000").substring(0, 3);
				}
				if (time.length() > 3)
				{
					// rounds half-up
					if (time.charAt(3) > '4')
					{
						offset++;
					}
					time = time.substring(0, 3);
				}
				return offset + Integer.parseInt(time);
			}
		}
		// illegal got here
		return -1;
	}

	/**
	 * Finds the tier tag name in a single tier-content line.
	 * 
	 * @param line
	 *            the just read line
	 * @return the tier tag name or null
	 */
	public static String getTierTag(String line)
	{
		if (!line.startsWith("\\"))
			return null;
		// trim() also drops a trailing \r from a tag without content. With content, the \r goes to
		// the content, where getTierContent strips it.
		if (line.indexOf(' ') == -1)
			return line.substring(1).trim(); // tag without content
		return line.substring(1, line.indexOf(' '));
	}

	/**
	 * Finds the tier content in a line.
	 * 
	 * @param line
	 *            the line
	 * @return the content (strips off a trailing \r)
	 */
	public static String getTierContent(String line)
	{
		if (line.endsWith("\r"))
		{
			line = line.substring(0, line.length() - 1);
		}
		if (!line.startsWith("\\"))
			return line;
		if (line.indexOf(' ') == -1)
			return ""; // tag without content
		// Only the first space separates tag and content. Later spaces are kept, which
		// isProbablyAligned relies on.
		return line.substring(line.indexOf(' ') + 1, line.length());
	}

	// note that tag is unused
	private static boolean isProbablyAligned(String tag, String content)
	{
		// Two adjacent spaces inside the trimmed content mark it ALIGNED: "a  b" is ALIGNED, while
		// "a b" and "  a" are BLOCK.
		if (content.trim().indexOf("  ") != -1)
			return true;
		return false;
	}

}
