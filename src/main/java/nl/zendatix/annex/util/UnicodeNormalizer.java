package nl.zendatix.annex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Class UnicodeNormalizer converts character combinations of the form
 * base letter plus combining diacritic to a precomposed Unicode character,
 * thus following the Unicode NFC.
 */

public class UnicodeNormalizer
{
    private static Logger logger = Logger.getLogger("ANNEX.UnicodeNormalizer");

    /**
     * Per-diacritic counts: row is the diacritic minus 0x300 (0..111); column is the preceding
     * char if below 4352, else 4352 plus its high byte, so 4608 columns cover up to 0xFFFF. Column
     * 0 holds the diacritic's total.
     */
    private static int[][] count = new int[112][4608]; // combining diacritical statistics



    // Diacritic tables: element 0 lists the base characters, element i+1 is
    // the combination of base character i with the diacritic.

    private static final String[] grave300 = { // grave accent
        "aeiouAEIOU yYnNwW\u00fc\u00f6\u00fc",
        "\u00e0", "\u00e8", "\u00ec", "\u00f2", "\u00f9",
        "\u00c0", "\u00c8", "\u00cc", "\u00d2", "\u00d9", "`",
        "\u1ef3", "\u1ef2", "\u01f9", "\u01f8", "\u1e81", "\u1e80",
        "\u01dc", "\u00f6\u0300", "\u00fc\u0300"};

    private static final String[] acute301 = { // acute accent
        "aeiouAEIOU yYnNmMgGrR\u0113\u014d\u0169",
        "\u00e1", "\u00e9", "\u00ed", "\u00f3", "\u00fa",
        "\u00c1", "\u00c9", "\u00cd", "\u00d3", "\u00da", "\u00b4",
        "\u00fd", "\u00dd", "\u0144", "\u0143", "\u1e3f", "\u1e3e",
        "\u01f5", "\u01f4", "\u0155", "\u0154",
        "\u1e17", "\u1e53", "\u1e79"};

    private static final String[] circum302 = { // circumflex accent
        "aeiouAEIOU sS",
        "\u00e2", "\u00ea", "\u00ee", "\u00f4", "\u00fb",
        "\u00c2", "\u00ca", "\u00ce", "\u00d4", "\u00db", "^",
        "\u015d", "\u015c"};

    private static final String[] tilde303 = { // tilde accent
        "aeiouAEIOU nN",
        "\u00e3", "\u1ebd", "\u0129", "\u00f5", "\u0169",
        "\u00c3", "\u1ebc", "\u0128", "\u00d5", "\u0168", "~",
        "\u00f1", "\u00d1"};

    private static final String[] bar304 = { // macron
        "aeiouAEIOU \u00f6\u00d6\u00f5\u0438\u0418\u0443\u0423",
        "\u0101", "\u0113", "\u012b", "\u014d", "\u016b",
        "\u0100", "\u0112", "\u012a", "\u014c", "\u016a", "\u00af",
        "\u022b", "\u022a", "\u022d", "\u04e3", "\u04e2", "\u04ef", "\u04ee"};

    private static final String[] umlaut308 = { // umlaut
        "aeiou AEIOU\u0415\u0435\u00f2\u00f9",
        "\u00e4", "\u00eb", "\u00ef", "\u00f6", "\u00fc", "\u00a8",
        "\u00c4", "\u00cb", "\u00cf", "\u00d6", "\u00dc",
        "\u0401", "\u0451", "\u00f2\u0308", "\u00f9\u0308"};

    private static final String[] caron30c = { // caron
        "aeiouAEIOU cnsCNSj",
        "\u01ce", "\u011b", "\u01d0", "\u01d2", "\u01d4",
        "\u01cd", "\u011a", "\u01cf", "\u01d1", "\u01d3", "\u02c7",
        "\u010d", "\u0148", "\u0161", "\u010c", "\u0147", "\u0160", "\u01f0"};

    private static final String[] doublegrave30f = { // double grave
        "aeiou ",
        "\u0201", "\u0205", "\u0209", "\u020d", "\u0215", "\u2036"};
  
    private static final String[] ogonek328 = { // ogonek
        "aeiouAEIOU \u00ec\u00f4\u00ed\u00f3",
        "\u0105", "\u0119", "\u012f", "\u01eb", "\u0173",
        "\u0104", "\u0118", "\u012e", "\u01ea", "\u0172", "\u02db",
        "\u012f\u0300", "\u01eb\u0302", "\u012f\u0301", "\u01eb\u0301"};

    private static final String[] underbar331 = { // underbar
        "BbDdKkLlNnRrTtZzh ",
        "\u1e06", "\u1e07", "\u1e0e", "\u1e0f", "\u1e34", "\u1e35",
        "\u1e3a", "\u1e3b", "\u1e48", "\u1e49", "\u1e5e", "\u1e5f",
        "\u1e6e", "\u1e6f", "\u1e94", "\u1e95", "\u1e96", "_"};

    
    /**
     * Class initializer checks that this source was compiled as UTF-8.
     */
    static 
    {
        // This fails if the literal was not read as UTF-8, which would corrupt every non-ASCII
        // table string.
        if ("hühü".indexOf('ü') != 1 ||
                "hühü".charAt(1) != '\u00FC')
        {
            System.out.println("You must compile this with UTF-8 LANG, e.g. en_US.UTF-8");
            // This exits the whole JVM, not just this class.
            System.exit(1);
        }

    }

    

    /**
     * Combine a character with a combining diacritic, into
     * NFC sequence, or if not possible, at least into 
     * common uncomposed combination. Meant for basic latin or
     * minority language letters.
     *    combine('u', 0x308) gives ü
     * A character of 0xFFFF marks the start of a string; the diacritic
     * is then combined with a space.
     */
    private static String combine(int character, int diacritic)
    {
        if (character == 0xFFFF)
        {
            logger.warn("Initial combining diacritic: "+
                 escapeUni(diacritic));
            character = ' ';
        }

        int idx = -1;
        switch (diacritic)
        {
        case 0x300: idx=grave300[0].indexOf(character);
        break;
        case 0x301: idx=acute301[0].indexOf(character);
        break;
        case 0x302: idx=circum302[0].indexOf(character);
        break;
        case 0x303: idx=tilde303[0].indexOf(character);
        break;
        case 0x304: idx=bar304[0].indexOf(character);
        break;
        case 0x308: idx=umlaut308[0].indexOf(character);
        break;
        case 0x30C: idx=caron30c[0].indexOf(character);
        break;
        case 0x30F: idx=doublegrave30f[0].indexOf(character);
        break;
        case 0x328: idx=ogonek328[0].indexOf(character);
        break;
        case 0x331: idx=underbar331[0].indexOf(character);
        break;
        }
        idx += 1; // leave space as idx 0 for "other chars"
        if (idx == 0) // base character has no pair in list
        {
            if (character == ' ' && diacritic == 0x324) return "\u201E"; // double low-9 quotation mark
            if (character == ' ' && diacritic == 0x30A) return "\u00B0";
            if (character == ' ' && diacritic == 0x30B) return "\u201C";
            if (character == ' ' && diacritic == 0x320) return "_";
            if (character == ' ' && diacritic == 0x329) return "\u201A"; // single low-9 quotation mark
            if (character == ' ' && diacritic == 0x334) return "~"; // tilde overlay
            if (character == 'a' && diacritic == 0x325) return "\u1E01"; // a with ring below
            if (character == 'e' && diacritic == 0x330) return "\u1E1B";
            if (character == 'h' && diacritic == 0x323) return "\u1E25";
            if (character == 'o' && diacritic == 0x306) return "\u014F";
            if (character == 'u' && diacritic == 0x324) return "\u1E73"; 
            if (character == 'u' && diacritic == 0x330) return "\u1E75"; 
            if (character == 'u' && diacritic == 0x30A) return "\u016F";
            if (character == 'a' && diacritic == 0x334) return "\u00E3\u0334";
            if (character == 'N' && diacritic == 0x334) return "\u00D1\u0334";
            if (character == 0x303 && diacritic == 0x334) return "\u0334\u0303";
            if (character == 0x334 && diacritic == 0x303) return "\u0334";
            // No precomposed form known: keep the base and diacritic as two chars.
            return ""+(char)character+(char)diacritic;
        }
        switch (diacritic)
        {
        case 0x300: return grave300[idx];
        case 0x301: return acute301[idx];
        case 0x302: return circum302[idx];
        case 0x303: return tilde303[idx];
        case 0x304: return bar304[idx];
        case 0x308: return umlaut308[idx];
        case 0x30C: return caron30c[idx];
        case 0x30F: return doublegrave30f[idx];
        case 0x328: return ogonek328[idx];
        case 0x331: return underbar331[idx];
        }
        return ""+(char)character+(char)diacritic;
    }

    

    /**
    * For texts which were accidentally UTF-8 encoded twice.
    * Hard to fix without additionally decoding another time.
    * Heuristically: if the line has a 1-to-1 Latin1 translation
    * this may be UTF-8, e.g. C3 BC -> "Ã¼"  -> "\u00FC".
    */
    public static String fixDoubleEncode(String in)
    {
      // allAscii is a bit set: 1 means some char is in 0x80..0xFF, and 2 means some char is 0x100
      // or above. Only exactly 1 can be a byte sequence to re-decode.
      byte[] bytes = new byte[in.length()];
      int allAscii = 0;
      for (int i=0; i<in.length(); i++)
      {
    	  if (in.charAt(i)<0x100)
    	  {
    		  bytes[i] = (byte)in.charAt(i);
    		  if (((bytes[i] & 0x80) != 0)) allAscii |= 1;
    	  }
    	  else allAscii |= 2;
      }
      // A line with bytes that are not valid UTF-8 is left unchanged, since it is more likely
      // genuine Latin-1 text.
      if (allAscii==1 && UTF8Validator.validateUTF8(bytes, bytes.length, false)<0)
         allAscii = 2; // it is not valid UTF-8
      else if (allAscii == 1) // all in Latin1 range, could be UTF-8 encoded already once
      {
    	  try
    	  {
    		  String out=new String(bytes, "UTF-8");
    		  logger.warn("DOUBLE UNICODE query decoded to: "+out);
    		  return out;
    	  }
    	  catch(UnsupportedEncodingException use)
    	  {
    		  logger.error("No UTF-8 support in this JVM! Unchanged: "+in);
    	  }
      }
      else if (allAscii > 1)
      {
    	  logger.debug("UNICODE query: "+in);
      }
      // Pure ASCII lines (allAscii 0) come back unchanged without logging.
      return in;
    }

      
    /**
     * @param n Unicode character ordinal.
     * @return Escaped string for IPA/Unicode.
     */
    public static String escapeUni(int n)
    {
        if (n == 0xFFFF) return     "start ";
            else return "\\u"+(n<16 ? "0" : "")+(n<256 ? "0" : "")+
                 (n<4096 ? "0":"")+Integer.toHexString(n);
    }
  
    /**
     * Check for normal form NFC. The following chars and combinations
     * cannot be normalized, and should better be avoided in Unicode texts.
     * Ranges of similar characters are grouped before the check.
     * A non-null result describes the first occurrence of an unnormalizable char.
     */
    public static String checkNFC(String in)
    {
      for (int i=0; i<in.length(); i++)
      {
        // c is collapsed to one representative per range so a single case covers it; c0 keeps the
        // actual char for the message.
        int c=in.charAt(i), c0=c; 
        String bad=null;
        // Devanagari letters with nukta
        if (c>=0x958 && c<=0x95F) c=0x958;
        // Bengali letters with nukta
        if (c>=0x9DC && c<=0x9DF) c=0x9DC;
        // Greek letters with oxia
        if (
           (c>0x1F70 && c<0x1F7F && (c&1)==1) ||
              c==0x1FBB || c==0x1FC9|| c==0x1FCB|| 
              c==0x1FD3 || c==0x1FDB|| c==0x1FE3 || c==0x1FEB)
                c=0x1F71;
        // Skip compatibility ideographs and alphabetic presentation forms:
        if ((c >= 0xF900 && c <= 0xFAFF) || (c >= 0xFB00 && c <= 0xFB4F)) continue;
        // Only the first listed char is reported; null means none was found, not that the text is
        // proven NFC.
        switch(c)
        {
          case 0x340: bad="grave tone";    break;
          case 0x341: bad="acute tone";    break;
          case 0x343: bad="koronis";       break;
          case 0x344: bad="dialytika";     break;
          case 0x374: bad="greek '";       break;
          case 0x37E: bad="greek ;";       break;
          case 0x387: bad="greek .";       break;
          case 0x1F71: bad="greek with oxia";break;
          case 0x1FBE: bad="prosgegrammeni";break;
          case 0x1FEE: bad="dialytika oxia";break;
          case 0x1FEF: bad="varia";        break;
          case 0x2000: bad="en quad";      break;
          case 0x2001: bad="emp quad";     break;
          case 0x9DC: bad="bengali with .";break;
          case 0x958: bad="devanagari with .";break;
          case 0xb5c: case 0xb5d: bad="oriya with .";break;
          case 0xa33: case 0xa36: case 0xa59: case 0xa5b: case 0xa5e: bad="gurmukhi with .";break; 
          case 0xf43: case 0xf4d: case 0xf52: case 0xf57: bad="tibetan composed";break;
          case 0xf73: case 0xf75: case 0xf76: case 0xf78: case 0xf81: bad="tibetan sign";break;
          case 0xf93: case 0xf9d: case 0xfa2: case 0xfa7: case 0xfac: case 0xfb9: bad="tibetan subjoined";break;
          case 0x2329: bad="left angle";   break;
          case 0x232A: bad="right angle";  break;
          case 0x212B: bad="Angstrom";    break;
          case 0x2126: bad="Ohm";         break;
          case 0x212A: bad="Kelvin";      break;
          case 0x2ADC: bad="forking";     break;
          default: break;
        }
        if (bad != null)
          return "Not NFC, first non-NFC char: "+escapeUni(c0)+" "+bad;
      }
      return null;
    }

    /**
     * Normalize a non-NFC sequence towards NFC by combining each base
     * character with the following combining diacritics (U+0300..U+036F).
     * Also counts the diacritics per preceding character.
     */
    public static String normalizeToNFC (String line) 
    {
        // 0xFFFF marks "nothing pending yet"; it is never appended and makes a leading diacritic
        // combine with a space.
        int previous = 0xFFFF;
        StringBuilder nfc = new StringBuilder();
        for (int i=0; i<line.length(); i++) 
        {
          int ch = line.charAt(i);
          if (ch >= 768 && ch <= 879) // combining diacritic
          {
            // Chars from 4352 up are bucketed by high byte, e.g. 0x1F00..0x1FFF all go to column
            // 4352+0x1F. The start marker 0xFFFF lands in column 4607.
            if (previous < 4352) count[ch-768][previous]++;
            else count[ch-768][4352+(previous>>8)]++;
            count[ch-768][0]++;
            // for accent no. 1, previous is letter+accents or just letter,
            // combine then with ch, distinguish that case:
            String fat = combine(previous, ch); 
            // combine may return two or more chars; all but the last are final, and the last
            // becomes the new pending char so a further diacritic can stack on it.
            int fatLength = fat.length();
            if (fatLength > 1)
            {
              nfc.append(fat.substring(0, fatLength-1));
            }
            previous = fat.charAt(fatLength-1);
          }
          else 
          {
            // The pending char is emitted only once a non-diacritic follows, since a diacritic
            // could still replace it.
            if (previous != 0xFFFF) 
              nfc.append((char) previous);
            previous=ch;
          }
        }
        // Flush the held-back char; an empty line returns "" instead of emitting the sentinel.
        if (line.length()>0) // last character may be pending
            nfc.append((char) previous);
        return nfc.toString();
    }

    
    /**
     * Reads lines from standard input, normalizes them and prints statistics.
     * @param args unused
     * @throws IOException 
     */
    public static void main(String[] args) throws IOException
    {
      int nNormalized=0, nNormal=0, nNonNormalizable=0;

      // The counts are static, so they are cleared in case main runs more than once in the same
      // JVM.
      for (int i=0; i<112; i++)
        for (int j=0; j<0x1200; j++)
          count[i][j] = 0;

      // The loop reads the next line at the bottom; readLine returns null at end of input.
      BufferedReader linestream = new BufferedReader(new InputStreamReader(System.in));
      String line=linestream.readLine();
      while (line!=null)
      {
          String nfc = normalizeToNFC(fixDoubleEncode(line));
          String whyBad=checkNFC(nfc);
          if (whyBad != null)
          {
            System.out.println("Cannot reach NFC! "+whyBad+" Line: "+line);
            nNonNormalizable++;
          }
          else
          {
            // This compares with the raw input, so a line changed only by fixDoubleEncode also
            // counts as normalized.
            if (!nfc.equals(line))
              nNormalized++;
            else nNormal++;
          }

          line=linestream.readLine();
      }
      System.out.println(nNormal+" lines already were in NFC normal form, normalized "+nNormalized+" and failed for "+nNonNormalizable);
      
      System.out.println("Combining diacritic counts for "+(nNormal+nNormalized+nNonNormalizable)+" lines:");
      for (int i=0; i<112; i++)
      {
    	if (count[i][0]!=0)
    	{
          System.out.println("  ...  "+escapeUni(i+768)+": "+count[i][0]);
          // Start at 1 because column 0 is the per-diacritic total.
          for (int j=1; j<4352; j++)
            if (count[i][j]!=0)
              System.out.println(escapeUni(j)+" "+escapeUni(i+768)+": "+count[i][j]);
          for (int j=0; j<256; j++)
            if (count[i][j+4352]!=0)
              System.out.println(escapeUni(j*256).substring(0,4)+"xx "+escapeUni(i+768)+": "+count[i][j+4352]);
    	}
      }
  }
}
