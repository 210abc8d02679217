/*
 * Parses a CHAT transcript into an AnnexTranscription: header text, media descriptors, one tier
 * per speaker code, dependent tiers named after their main tier, and timed annotations. The File
 * and URL entry points read the lines, reread them in UTF-8 or UTF-16 if a header asks for it, and
 * pass them to the line-based parse. That parse runs in passes: it detects %snd time alignment,
 * collects headers and participants, groups lines into ChatBlocks from one '*' line up to the
 * next, then spreads each block's time over its annotations. A final pass removes overlaps between
 * successive main-tier annotations and re-spreads the dependent annotations that refer to them.
 */
package nl.zendatix.annex.data;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class AnnexChatParser {
	private static Logger _logger = Logger.getLogger(AnnexChatParser.class.getName());

	/**
	 * One utterance block; the arrays are parallel and indexed by line offset within the block,
	 * and a null tier name marks a line that yields no annotation (an @ line, a %snd line, or a
	 * line merged into a later continuation).
	 */
	private static class ChatBlock {
		public String[]	tierNames;
		public String[]	annotationValues;
		
		public long			beginTime;
		public long			endTime;
		
		public ChatBlock(int nLines) {
			tierNames = new String[nLines];
			annotationValues = new String[nLines];
		}
	}
	
	/**
	 * The first read, with a null encoding, serves to find an encoding header; without one those
	 * lines are parsed as they are. If the declared charset fails to decode, a third read uses
	 * ISO-8859-1, which accepts any byte.
	 */
	public static void parse(File file, AnnexTranscription transcription) throws IOException {
		// Read the file, and read it again in the character set declared
		// in the headers, if any
		String[] fullLines = DataUtil.readLines(file, null);
		String encoding = encodingFromHeader(fullLines, file.getCanonicalPath());
		if (encoding != null) {
			try {
				fullLines = DataUtil.readLines(file, encoding);
			} catch (MalformedInputException mie) {
				_logger.warn("File claims to be " + encoding + " but is not, reloading as ISO-8859-1: " + file);
				fullLines = DataUtil.readLines(file, "ISO-8859-1");
			}
		}
		
		parse(file.getCanonicalPath(), fullLines, transcription);
	}

	/**
	 * Same three-step read as the File overload; the URL text names the source in log messages.
	 */
	public static void parse(URL url, AnnexTranscription transcription) throws IOException {
		String[] fullLines = DataUtil.readLines(url, null);
		String encoding = encodingFromHeader(fullLines, "remote node at " + url);
		if (encoding != null) {
			try {
				fullLines = DataUtil.readLines(url, encoding);
			} catch (MalformedInputException mie) {
				_logger.warn("Remote file claims to be " + encoding + " but is not, reloading as ISO-8859-1: " + url);
				fullLines = DataUtil.readLines(url, "ISO-8859-1");
			}
		}
		
		parse("remote node at " + url, fullLines, transcription);
	}
	
	/**
	 * Trims the %snd lines of fullLines in place and appends tiers, media descriptors and
	 * annotations to transcription; a malformed %snd line or a tier line without a usable colon
	 * throws IOException, possibly after some tiers were already added.
	 */
	public static void parse(String fileName, String[] fullLines, AnnexTranscription transcription) throws IOException {
		String[] trimmedLines = new String[fullLines.length];

		// Determine whether the file is time aligned
		String soundFileName = null;
		boolean aligned = false;
		for(int i=0; i < fullLines.length; i++) {
			trimmedLines[i] = fullLines[i].trim();
		    // Any %snd line marks the whole file as aligned, but only the first names the sound
		    // file. The full line is replaced by its trimmed form so findBlockEnd, which tests
		    // fullLines, also finds an indented %snd at position 0.
		    if (trimmedLines[i].indexOf("%snd") == 0) {
		    	fullLines[i] = trimmedLines[i];	// Whitespace trimmed for replacements in %snd
		    	aligned = true;

		    	if (soundFileName == null) {
		    	    String[] tokens = trimmedLines[i].split("[\\s\"]+");	// \s is \t\n\x0B\f\r and space characters
			       	if (tokens.length>1) {
			       		soundFileName = tokens[1];
			       	} else {
		    			_logger.warn("No sound file name: '" + trimmedLines[i] + "' in: " + fileName);
			       		soundFileName = "Unknown.wav";   // Still better than nothing...
			       	}

			    	AnnexMediaDescriptor md = new AnnexMediaDescriptor();
		    		md.fileName = soundFileName;
		    		md.mimeType = DataUtil.getMediaTypeFromName(soundFileName);
		    		// Inserted at index 0, and before parseHeaders runs, so a matching @Mediafile
		    		// entry is not added a second time.
		    		transcription.getMediaDescriptors().add(0, md);
		    	}
			}

		}
		
		// Parse headers and mediafile descriptors
		HashMap<String,String> participantHash = new HashMap<String,String>();
		// participantHash is filled here and read when main tiers are created below, so this call
		// must come before the block loop.
		transcription.setInfo(parseHeaders(fullLines, participantHash, transcription.getMediaDescriptors(), fileName));

		// Parse blocks and tier annotations
		long lastUsedTime = 0;
		HashMap<String,AnnexTier> tierHash = new HashMap<String,AnnexTier>();
		ArrayList<ChatBlock> chatBlocks = new ArrayList<ChatBlock>();
		for (int i=0; i < fullLines.length; i++) {
			// Only a line with '*' in its first column opens a block; since the loop jumps past
			// each block's lines, the lines skipped here are those before the first block.
			if (!fullLines[i].startsWith("*")) {
				if (trimmedLines[i].startsWith("*"))
					if (trimmedLines[i].lastIndexOf('*') > 0)
						_logger.debug("Continuation line has initial * after whitespace: '" + trimmedLines[i] + "' in: " + fileName);
					else
						_logger.info("Continuation line starts with * after whitespace: '" + trimmedLines[i] + "' in: " + fileName);
				continue;
			}

			int firstLine = i;
			int lastLine = findBlockEnd(fullLines, i, aligned);
			if (lastLine == -1) {
				// Only for aligned files: the block has no %snd line, so parse it again as unaligned
				i--;
				// Alignment stays off for every later block; tiers created before the switch keep
				// hasVirtualTime false.
				aligned = false;
				continue;
			}
			i = lastLine;
			
			int nLines = lastLine - firstLine + 1;
			ChatBlock block = new ChatBlock(nLines);
			// Without %snd, blocks follow on from the previous block's end, 1000 apart: 0–1000,
			// 1000–2000 and so on; a %snd line replaces both values.
			block.beginTime = lastUsedTime;
			block.endTime = block.beginTime + 1000;	// Pseudo timing 
			String lastMainTierName = "";
			
			String tokens[] = new String[4];	// Used by split and snd line below
			for (int j=0; j<nLines; j++) {
				String line = trimmedLines[firstLine + j];
				String fullLine = fullLines[firstLine + j];
				    if (fullLine.startsWith("@")) {
					block.tierNames[j] = null;
					    }
				else if (line.startsWith("%snd")) {
					block.tierNames[j] = null;
					// Quotes also split, as in the header pass, so %snd:"clip" 0 1500 gives four tokens.
					StringTokenizer st = new StringTokenizer(line, " \t\n\r\f\"");
					// The token array is reused across lines, so the time slots are cleared; with
					// fewer than four tokens they stay null and raise the error below.
					tokens[2] = null;
					tokens[3] = null;
					for (int nn=0;
					     nn<tokens.length && st.hasMoreTokens();
					     tokens[nn++] = st.nextToken());
					if (tokens[2]==null || tokens[3]==null)
						{
						_logger.warn("Chat parser syntax error in snd line: " + (firstLine + j) + " text: " + line + " in: " + fileName);
						throw new IOException("AnnexChatParser: Incomplete snd line: " + line);
						}
					try	{
						// Parsed as floats and truncated, so "1500.7" becomes 1500.
						block.beginTime = (long)Float.parseFloat(tokens[2]);
						block.endTime = (long)Float.parseFloat(tokens[3]);
						}
					catch (NumberFormatException nfe)
						{
						_logger.warn("Chat parser number format error in snd line: " + (firstLine + j) + " text: " + line + " in: " + fileName);
						throw new IOException("AnnexChatParser: Malformed snd line: " + line);
						}
					}
				else if (fullLine.startsWith("*")) {
			    	int firstColon = findColon(line,firstLine + j,fileName);
			    	// findColon gives -1 for a missing separator or whitespace before it; position
			    	// 0 is rejected too, as the tier name would be empty.
			    	if (firstColon < 1)
					{
			    		_logger.warn("Chat parser error, missing colon in main tier line: " + (firstLine + j) + " text: " + line + " in: " + fileName);
		    			throw new IOException("Chat parse error, missing colon in main tier line: " + line);
			    	}
					tokens[0] = line.substring(0,firstColon).trim();
					tokens[1] = line.substring(firstColon+1).trim();
					// Remembered so the following % lines of the block attach to this speaker.
					lastMainTierName = tokens[0];
					block.tierNames[j] = lastMainTierName;
					block.annotationValues[j] = tokens[1];
					if (!tierHash.containsKey(lastMainTierName)) {	// Only add once
						AnnexTier tier = makeTier(lastMainTierName,fileName);
						tier.hasVirtualTime = !aligned;
						// Participants are keyed with the '*', as in "*CHI".
						tier.participant = participantHash.get(tier.name);
						if (tier.participant == null)
							tier.participant = "unknown";
						transcription.getTiers().add(tier);
						tierHash.put(tier.name, tier);
					}
				}
				else {
				    if (fullLine.startsWith("%")) {
					    // Reference tier
					    int firstColon = findColon(line,firstLine + j,fileName);
					    if (firstColon < 1)
							{
					    	_logger.warn("Chat parser error, missing colon in dependent tier line: " + (firstLine + j) + " text: " + line + " in: " + fileName);
						    throw new IOException("Chat parse error, missing colon in dependent tier line: " + line);
							}
					    // With main tier *CHI, "%mor:\tn|dog" yields tier "*CHI-mor" and value
					    // "n|dog".
					    tokens[0] = line.substring(0,firstColon).trim();
					    tokens[1] = line.substring(firstColon+1).trim();
					    block.tierNames[j] = lastMainTierName + "-" + tokens[0].substring(1);	// Main tier name, '-' and the dependent tier code
					    block.annotationValues[j] = tokens[1];
					    if (!tierHash.containsKey(block.tierNames[j])) {	// Only add once
							AnnexTier tier = makeTier(block.tierNames[j],fileName);
							tier.hasVirtualTime = !aligned;
							// The parent link makes correctTimes skip this tier.
							tier.parentTier = tierHash.get(lastMainTierName);
							transcription.getTiers().add(tier);
							tierHash.put(tier.name, tier);
					    }
				    } else {
				    	if ((line.startsWith("*")) || (line.startsWith("@")) || (line.startsWith("%")))
				    		_logger.info("Line starts with whitespace followed by *, @ or %: '" + line + "' in: " + fileName);
				    	// Continuation line
				    	block.tierNames[j] = block.tierNames[j-1];
				    	block.annotationValues[j] = block.annotationValues[j-1] + " " + line.trim();	// Merge with previous line
				    	block.tierNames[j-1] = null;
				    	block.annotationValues[j-1] = null;
				    }
				}
			}

			chatBlocks.add(block);
			lastUsedTime = block.endTime;
		}

		// Add the annotations to the tiers
		HashMap<String, Object> done = new HashMap<String,Object>();
		for (int i=0; i < chatBlocks.size(); i++) {
			ChatBlock block = chatBlocks.get(i);
			AnnexAnnotation annotation = null;
			AnnexAnnotation depAnnotation = null;
			
			// done is per block, so a speaker with several lines in one block is handled once,
			// with all its lines timed together.
			done.clear();
			for (int j=0; j < block.tierNames.length; j++) {
				if ((block.tierNames[j] == null) || (done.containsKey(block.tierNames[j])) || (block.tierNames[j].indexOf('-') != -1))
					continue;	// Already done, or not the main (first) tier
				
				String mainTierName = block.tierNames[j];
				int nAnnotations = 0;
				for (int k=j; k < block.tierNames.length; k++)
					if (mainTierName.equals(block.tierNames[k]))
						nAnnotations++;
				// The block span is split evenly among the speaker's lines: a 0–1000 block with
				// three *CHI lines gives step 333, so 0–333, 333–666 and 666–999, and the last end
				// is stretched to 1000 below.
				long timeStep = (block.endTime - block.beginTime) / nAnnotations;
				
				long lastEndTime = block.beginTime;
				for (int k=j; k < block.tierNames.length; k++) {
					if (mainTierName.equals(block.tierNames[k])) {
						// True only when the speaker has a single line in this block.
						boolean isAligned = (nAnnotations==1);
						
						annotation = new AnnexAnnotation(block.annotationValues[k], lastEndTime, lastEndTime+timeStep, isAligned, null);
						tierHash.get(mainTierName).annotations.add(annotation);
						lastEndTime = annotation.endTime;
						// Add the reference tiers to the same annotation
						for (int m=k+1; m < block.tierNames.length; m++) {
							// Null slots are skipped; the scan stops at the first name that does
							// not start with this main tier's name or has no '-'.
							if (block.tierNames[m] == null)
								continue;
							if (!block.tierNames[m].startsWith(mainTierName) || (block.tierNames[m].indexOf('-') == -1))
								break;
							
							depAnnotation = new AnnexAnnotation(block.annotationValues[m], annotation.beginTime, annotation.endTime, isAligned, null);
							depAnnotation.refAnnotation = annotation;
							tierHash.get(block.tierNames[m]).annotations.add(depAnnotation);
						}
					}
				}
				// Adjust the to times of the last annotations of the block (if there was at least one)
				if (annotation != null) {
					// Absorbs the remainder lost to integer division in timeStep.
					annotation.endTime = block.endTime;
					if (depAnnotation != null)
						depAnnotation.endTime = annotation.endTime;
				}
				done.put(block.tierNames[j], null);
			}
		}
		
		// Fix overlapping annotation times, as CHAT overlap rules apply to main tiers
		correctTimes(transcription.getTiers(),chatBlocks,fileName);
	}

    private static String encodingFromHeader(String[] lines, String name) {
        for (int i=0; i<lines.length; i++) {
            String trimmed = lines[i].trim().toLowerCase();
            if (trimmed.startsWith("*"))
                return null;
            if (trimmed.startsWith("@"))
                if (trimmed.indexOf("utf8") != -1)	// Lowercased, so UTF8 matches as well
                    return "UTF-8";
                else if (trimmed.indexOf("utf16") != -1)
                    return "UTF-16";
        }
        _logger.warn("Chat file without encoding headers has no body: " + name);
        return null;
    }

	private static String parseHeaders(String[] fullLines, HashMap<String,String> participantHash, ArrayList<AnnexMediaDescriptor> mediaDescriptors, String fileName) {
		StringBuilder headers = new StringBuilder();
		for (int i=0; i<fullLines.length; i++) {
			String full = fullLines[i];
			String trimmed = full.trim();
			if (full.startsWith("*"))
				break;
			if (trimmed.startsWith("*"))
				_logger.info("Header line " + i + " has * after leading whitespace: '" + trimmed + "' in: " + fileName);
			else if (trimmed.startsWith("%") && !full.startsWith("%"))
				_logger.info("Header line " + i + " has % after leading whitespace: '" + trimmed + "' in: " + fileName);
			else if (trimmed.startsWith("@") && !full.startsWith("@"))
				_logger.info("Header line " + i + " has @ after leading whitespace: '" + trimmed + "' in: " + fileName);

            if ((full.startsWith("%act")) || (full.startsWith("%com")) || (full.startsWith("%sit"))) {
				headers.append("@InHeader:\t" + trimmed + "\n");	// Dependent lines before an actual annotation, should not try to add to media mark line above...
				if (full.startsWith("%sit"))
					_logger.debug("Found %sit in header: '" + trimmed + "' in: " + fileName);
            } else if (full.startsWith("%")) {
                // Other % lines before the first annotation
                _logger.info("Spurious % line before first annotation treated as header: '" + trimmed + "' in: " + fileName);
				headers.append("@BadHeader:\t" + trimmed + "\n");
            } else if (full.startsWith("@")) {
				headers.append(trimmed + "\n");
				if (full.toLowerCase().startsWith("@participants")) {
					// Skips the 14 characters of "@Participants:". The list is split on ',' or ';',
					// whichever gives more parts. "CHI Target_Child" maps *CHI to Target_Child.
					// Entries without a space are ignored.
					String part = full.substring(14).trim();
					String[] tokens = part.split(",");
					String[] tokens2 = part.split(";");
					if (tokens2.length > tokens.length)
						tokens = tokens2;
					for (int j=0; j<tokens.length; j++) {
						String token = tokens[j].trim();
						int firstSpace = token.indexOf(' ');
						// A three-word entry such as "CHI Ann Target_Child" maps *CHI to "Ann
						// Target_Child".
						if (firstSpace != -1) {
							String tierName = "*" + token.substring(0,firstSpace).trim();
							String participant = token.substring(firstSpace).trim();
							participantHash.put(tierName, participant);
						}
					}
				} else if (full.toLowerCase().startsWith("@mediafile")) {
					_logger.debug("Found @mediafile line: " + full + " in: " + fileName);
					// Skips the 11 characters of "@Mediafile:". Names already present, for example
					// from %snd, are not added twice.
					String part = full.substring(11).trim();
					String[] tokens = part.split(",");
					for (int j=0; j<tokens.length; j++) {
						String soundFileName = tokens[j].trim();
						boolean found = false;
						// Exact, case-sensitive comparison of the trimmed name.
						for (int k=0; k<mediaDescriptors.size(); k++) {
							if (soundFileName.equals(mediaDescriptors.get(k).fileName)) {
								found = true;
							}
						}
						// do not readd %snd, it may be on a later line
						if (!found) {
							AnnexMediaDescriptor mediaDescriptor = new AnnexMediaDescriptor();
							mediaDescriptor.fileName = soundFileName;
							mediaDescriptor.mimeType = DataUtil.getMediaTypeFromName(mediaDescriptor.fileName);
							mediaDescriptors.add(mediaDescriptor);
						}
					}
				}
            } else 
				headers.append("\t" + trimmed + "\n");
		}
		return headers.toString();
	}
	
	/**
	 * Returns the index of the last line before the next line starting with '*', or of the file's
	 * last line. For aligned files it returns -1 when none of the block's later lines starts with
	 * %snd; the first line is not tested, as it starts with '*'.
	 */
	private static int findBlockEnd(String[] fullLines, int line, boolean aligned) {
		boolean foundSnd = false;
		int lastLine = line;
		while ((1 + lastLine < fullLines.length) && (fullLines[1 + lastLine].indexOf('*') != 0)) {
			lastLine++;
			if ((aligned) && !foundSnd && (fullLines[lastLine].indexOf("%snd") == 0))
				foundSnd = true;
		}
		if (!foundSnd && aligned)
			return -1;
		return lastLine;
	}
	
	/**
	 * Returns the first ':' or, if there is none, the first ';' with a warning, so "*CHI;x:y"
	 * still gives 6. Returns -1 if a space or tab precedes it: "*CHI:\thello" gives 4, "*CHI
	 * hello: x" gives -1.
	 */
	private static int findColon(String line, int lineNumber, String fileName) {
	    int colon = line.indexOf(':');
	    int semicolon = line.indexOf(';');
	    boolean warn = false;
	    if ((colon == -1) && (semicolon == -1))
		return -1;
	    if (colon == -1) {
		colon = semicolon;
		warn = true;
	    }
	    int endSpace = line.indexOf(' ');
	    int endTab = line.indexOf('\t');
	    if  ((endSpace!=-1) && (endSpace < colon)
	    	||((endTab!=-1) && (endTab < colon)))
		    return -1;
	    if (warn)
		{
		_logger.warn("Semicolon found where colon expected: '" + line + "' at line " + lineNumber + " in: " + fileName);
		}
	    return colon;
	}
	
	/**
	* correctTimes removes overlaps between successive annotations of main tiers,
	* following CHAT overlap rules, and re-aligns the annotations referring to them.
	**/
	private static void correctTimes(ArrayList<AnnexTier> tiers, ArrayList<ChatBlock> chatBlocks, String fileName)
	{
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = tiers.get(i);
			// Only parentless tiers are checked; their dependents are moved afterwards through
			// updateReferencesTo.
			if (tier.parentTier != null)
				continue;

			AnnexAnnotation prev = null;
			for (int j=0; j<tier.annotations.size(); j++) {
				AnnexAnnotation ann = tier.annotations.get(j);
				boolean correct = (prev == null) || (prev.endTime <= ann.beginTime);
				if (!correct && prev!=null) {
					int updated = 0;
					for (int k=0; k<chatBlocks.size(); k++) {
						ChatBlock block = chatBlocks.get(k);
						// Finds the block whose span the annotation holds exactly, and lets its
						// first non-null tier name decide which side gives way: if this tier leads
						// the block the earlier annotation is cut back, otherwise this one starts
						// later. Prev 0–2000 and ann 1500–3000 in a block led by this tier gives
						// prev 0–1500.
						if ((ann.beginTime == block.beginTime) && (ann.endTime == block.endTime)) {
							String firstTierName = block.tierNames[0];
							// The update assigns tierNames[x] before the null test, so this stops
							// at the first non-null name.
							for (int x=0; x<block.tierNames.length && firstTierName==null; firstTierName=block.tierNames[x++]);
							if (firstTierName == null) {
								_logger.warn("Block without tiers?? In: " + fileName);
								firstTierName = "";
							}
							if (firstTierName.equals(tier.name)) {
								prev.endTime = ann.beginTime;
								updated += updateReferencesTo(prev, tiers);
							} else {
								ann.beginTime = prev.endTime;
								updated += updateReferencesTo(ann, tiers);
							}
						}
					}
					if (updated>0)
						_logger.debug("updateReferencesTo at " + tier.name + "[" + j + "] re-aligned " + updated + " annotations in: " + fileName);
				}
				prev = ann;
			}
		}
	}
	
	/**
	 * "*CHI-mor" gets type "mor", "*CHI" gets "text", and a name with neither '-' nor '*' gets
	 * "unknown" with a warning.
	 */
	private static AnnexTier makeTier(String name, String fileName) {
		int pos = name.lastIndexOf('-');
		String type = "unknown";
		if (pos != -1)
			type = name.substring(pos+1).trim();
		else if (name.lastIndexOf('*') != -1)
			type = "text";
		else
			_logger.warn("Tier type neither text nor dependant: " + name + " in: " + fileName);
		return new AnnexTier(name,type);
	}
	
	/**
	 * For each tier, collects the annotations whose refAnnotation is this one and spreads them
	 * evenly over its span, the last ending exactly at its end: two referers of a 0–1500
	 * annotation become 0–750 and 750–1500. Recurses on each moved annotation and returns the
	 * total number re-timed, recursive ones included.
	 */
	private static int updateReferencesTo(AnnexAnnotation annotation, ArrayList<AnnexTier> tiers) {
		ArrayList<AnnexAnnotation> referers = new ArrayList<AnnexAnnotation>();
		int nChanged = 0;
		
		for (int i=0; i<tiers.size(); i++) {
			AnnexTier tier = tiers.get(i);
			
			referers.clear();
			for (int j=0; j<tier.annotations.size(); j++) {
				AnnexAnnotation ann = tier.annotations.get(j);
				if (ann.refAnnotation == annotation) {
					referers.add(ann);
				}
			}
			if (referers.size() == 0)
				continue;

			AnnexAnnotation referer = null;
			long step = (annotation.endTime - annotation.beginTime) / referers.size();
			for (int j=0; j<referers.size(); j++) {
				nChanged++;
				referer = referers.get(j);
				referer.beginTime = annotation.beginTime + j * step;
				referer.endTime = referer.beginTime + step;
				if (j == referers.size()-1)
					referer.endTime = annotation.endTime;
				nChanged += updateReferencesTo(referer, tiers);			// Time has changed, so update references to this too
			}
		}
		
		return nChanged;
	}
}
