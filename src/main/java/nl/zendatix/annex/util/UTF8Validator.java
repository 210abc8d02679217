package nl.zendatix.annex.util;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helper class for UTF-8 string/file validations on Java.
 */
public class UTF8Validator {

    private static final boolean OUTPUT = false;
    /**
     * Bit sequence after start byte (e.g. "11110xxx") indicates how many more bytes are needed.
     * BITSEQS[i] is sequence of bits to ensure i following bytes.
     */
    private static final int[] BITSEQS = {
	    	Integer.parseInt("00000000",2), // 0
	    	Integer.parseInt("11000000",2), // 1x
	    	Integer.parseInt("11100000",2), // 2x
	    	Integer.parseInt("11110000",2), // 3x
	    	Integer.parseInt("11111000",2), // 4x
	    	Integer.parseInt("11111100",2)}; // 5x
	
	/**
	 * Bit mask to be used on BITSEQS to verify bit sequences.
	*/
	private static final int[] BITMASKS = {
	    	Integer.parseInt("10000000",2), // 0x
	    	Integer.parseInt("11100000",2), // 1x
	    	Integer.parseInt("11110000",2), // 2x
	    	Integer.parseInt("11111000",2), // 3x
	    	Integer.parseInt("11111100",2), // 4x
	    	Integer.parseInt("11111110",2)}; // 5x
	
	/**
	 * Byte that starts with "10" is a continuation byte in middle of multibyte character.
	 */
	private static final int CONTSEQ = Integer.parseInt("10000000",2);
	
	/**
	 * Bitmask to find continuation byte
	 */
	private static final int CONTMASK = Integer.parseInt("11000000",2);
    
    /**
     * Returns a bit-set describing the characters contained in this string, as
     * a plain integer. This can be used to fuzzily compare different parts of
     * text; it is called the "unigram" fingerprint.
     * It only reflects the character distribution and is case-insensitive.
     *
     * @param   input   Input string
     * @return          Bit set encoding
     */
    public static int fingerprintChars(String input) {
        // Bits 0 to 30 are used; bit 31 is never set.
        int retval = 0;

        int len = input.length();
        for (int i = 0; i < len; i++) {
            char ch = Character.toUpperCase(input.charAt(i));

            // Bit 0: Was whitespace
            if (Character.isWhitespace(ch)) {
                retval |= 0x1;
            }
            // Bit 1-26: Was [A-Za-z]
            int modulo = ch & 0x1f;
            // ch & 0x1f maps 'A' (0x41) to 1 and 'Z' (0x5A) to 26, but other characters land in
            // 0..31 too: '0' (0x30) sets bit 16 and space (0x20) sets bit 0. Only values 27..31
            // set bit 27 (0x80000000 >>> 4 = 0x08000000).
            if (modulo > 26)
                retval |= 0x80000000 >>> 4;  // Bit 27: Was other character
            else
                retval |= (1 << modulo);

            // Bit 28: Was digit
            if (Character.isDigit(ch)) {
                retval |= 0x10000000;
            }
            // Bit 29: Was above ASCII
            if (ch > 127) {
                retval |= 0x20000000;
            }
            // Bit 30: Was above ISO-Latin
            if (ch > 255) {
                retval |= 0x40000000;
            }
        }
        return retval;
    }

    /**
     * Returns a bit-set describing the two-character (!) specific sequences
     * of characters contained in this string. This is the "bigram" fingerprint.
     * This bigram fingerprint is more sensitive language, and is also still case-insensitive.
     *
     * @param   input   Input string
     * @return          Bit set encoding for bigram fingerprint
     */
    public static int[] fingerprintBigrams(String input) {
        int previous = 0;
        // Bit-set keeping track of bigrams seen, 27^2 total combos
        int[] retval = new int[27*27/32+1];
        // 27*27/32+1 = 23 ints, or 736 bits, which covers the largest index 26*27+26 = 728.
        for (int i = 0; i < retval.length; i++)
            retval[i] = 0;

        int len = input.length();
        for (int i = 0; i < len; i++) {
            char ch = Character.toUpperCase(input.charAt(i));

            // Bit 1-26: Was [A-Za-z]
            int modulo = ch & 0x1f;

            // Set non-letters to '\0'
            if (modulo > 26)
                modulo = 0;

            // Look at previous character if i>0
            if (i > 0) {
                // The index is previous*27 + current, e.g. "AB" gives 1*27+2 = 29, bit 29 of word
                // 0. The first character only seeds previous.
                retval[(previous+modulo)>> 5] |= 1 << ((previous+modulo) & 0x1f);
            }

            previous = modulo*27;
        }
        
        return retval;
    }
    
    /**
     * Returns a bit-set describing the three-character sequences contained
     * in this string, the "trigram" fingerprint. Each character is reduced
     * to one of 12 classes, giving 12^3 possible trigrams; case-insensitive.
     *
     * @param   input   Input string
     * @return          Bit set encoding for trigram fingerprint
     */
    public static int[] fingerprintTrigrams(String input) {
        int prevprev = 0;
        int previous = 0;
    	        
        // Bit-set keeping track of trigrams seen, 12^3 total combos
        int[] retval = new int[12*12*12/32];
        // 12*12*12/32 = 54 ints, exactly 1728 bits; the largest index is 11*144+11*12+11 = 1727.
        for (int i = 0; i < retval.length; i++)
            retval[i] = 0;
            
        int len = input.length();
        for (int i = 0; i < len; i++) {
            char ch = Character.toUpperCase(input.charAt(i));
            
            // char is unsigned, so the remainder is 0..11 for any character.
            int modulo = ch % 12;
                
            // Look at previous characters if i>1
            if (i > 1) {
            	// The index is first*144 + second*12 + third; strings shorter than 3 characters
            	// leave every bit clear.
            	retval[(prevprev+previous+modulo)>> 5] |= 1 << ((prevprev+previous+modulo) & 0x1f);
            }

            // prevprev must be taken before previous is overwritten. previous already holds a
            // multiple of 12, so this gives the class times 144.
            prevprev = previous*12;
            previous = modulo*12;
        }
        
        return retval;        	
    }
    
    /**
     * Returns a bit-set describing the four-character sequences contained
     * in this string, the "4-gram" fingerprint. Each 4-gram is hashed
     * (FNV-style) into a fixed-size bit-set; case-insensitive.
     *
     * @param   input   Input string
     * @return          Bitset encoding as 32bit ints for 4-gram fingerprint
     */
    public static int[] fingerprint4grams(String input) {
        final int BASES   = 251;  // prime
        final int TABSIZE = 62;   // 62*32 bits hold all hash values below 1979
        // Bit-set keeping track of hashed 4-grams seen
        int[] retval = new int[TABSIZE];
        
        for (int i = 0; i < retval.length; i++)
            retval[i] = 0;
        
        int len = input.length();
        
        int[] chars = new int[len];
        for (int i = 0; i < len; i++) {
	        char ch = Character.toUpperCase(input.charAt(i));
	        // Each character is reduced below 251 before hashing.
	        chars[i] = ch%BASES;
        }
            
        // Strings shorter than 4 characters leave the set empty.
        for (int i = 0; i < len-3; i++) {
	        // These are the 32-bit FNV-1a offset basis and prime, with xor before multiply;
	        // products wrap modulo 2^32.
	        int fnv = 0x811c9dc5;
			fnv ^= chars[i];
			fnv *= 16777619;
		    fnv ^= chars[i+1];
			fnv *= 16777619;
		    fnv ^= chars[i+2];
		    fnv *= 16777619;
		    fnv ^= chars[i+3];
	    	fnv *= 16777619;
	    	
	    	fnv = ( fnv > 0 ) ? fnv : ( - fnv );
	    	
	    	// The abs of the remainder also covers Integer.MIN_VALUE, which negation leaves negative.
	    	fnv = Math.abs(fnv % 1979);
	    	// fnv >> 5 picks the int (at most 1978>>5 = 61), and the low 5 bits pick the bit
	    	// within it.
	    	retval[fnv >> 5] |= 1 << (fnv & 0x1f);
        }

        return retval;        	
    }
    
    /**
     * Represent a series of bits as a hex-string.
     *
     * @param   bits    Array of bits to encode as string-hex
     * @return          Bit set encoding as string
     */ 
    public static String hexifyBits(int[] bits) {
        StringBuilder retval = new StringBuilder(3+bits.length*32);
        
        // Go from last to first so the highest bits are printed first
        for (int i = bits.length-1; i >= 0; i--) {
            // toHexString drops leading zeros, so padding to 8 digits keeps each int at a fixed
            // width and positions in the string line up with bit positions.
            String part = Integer.toHexString(bits[i]);
            for (int pad = 0; pad < (8-part.length()); pad++)
                retval.append('0');
            retval.append(part);
        }

        return retval.toString();        	
    }

    /**
     * Represent a series of bits as a string of 1 and 0.
     *
     * @param   bits    Array of bits to encode as string
     * @return          Bit set encoding as string
     */ 
    public static String stringifyBits(int[] bits) {
        StringBuilder retval = new StringBuilder(3+bits.length*32);
        
        // Go from last to first so the highest bits are printed first
        for (int i = bits.length-1; i >= 0; i--) {
            // Bit 31 is written first, then the mask shifts down through bit 0, giving 32
            // characters per int with the last int printed first.
            retval.append(((bits[i] & 0x80000000) != 0) ? '1' : '0');
            for (int bit = (0x80000000 >>> 1); bit != 0; bit >>>= 1)
                retval.append(((bits[i] & bit) != 0) ? '1' : '0');
        }
        
        return retval.toString();        	
    }
    
    /** 
     * Validates UTF-8 encoding in array of bytes.
     * Array like "0x7f" would be valid but "0xff 0x30" would not as "0xff"
     * is no valid start byte.
     *
     * @param buf bytes to validate
     * @param size number of bytes in buf to validate
     * @param allowMiddle whether continuation bytes are allowed at the beginning of the array,
     *        and an unfinished character at its end
     * 
     * @return Number of continuation bytes in multibyte UTF-8 characters, or -1 on error.
     */
    public static int validateUTF8(byte [] buf, int size, boolean allowMiddle) {
    	// Once count is -1 it stays -1; later bytes still advance follow but are no longer
    	// counted.
    	int count = 0;
    	int follow = 0;
    	// A buffer that may start inside a character is a chunk of a longer stream, and may also
    	// end inside one.
    	boolean chunk = allowMiddle;
    	
    	for (int pos=0;pos<size;pos++) {
    		int b = unsignedByteToInt(buf[pos]);
    		// A byte of 128 or more with no continuation pending must be a lead byte. Patterns are
    		// tried from one to five continuation bytes, so 0xE2 fails 1 (0xE2&0xE0=0xE0, not
    		// 0xC0) and matches 2 (0xE2&0xF0=0xE0).
    		if(follow==0 && b>=128) {
    			for (int i=1;i<=5;i++) {
    				// find the first byte that makes sense
    				if ((b&(BITMASKS[i]))==BITSEQS[i]) {
    					//add number of required continuation bytes
    					follow = i;
    					allowMiddle = false;
    					break;			
    				}
    			}

    			// no start sequence fit; only a leading continuation byte is tolerated
    			if (follow==0 && (!allowMiddle || ((b&(CONTMASK))!=CONTSEQ))) {
	                	 // 0xFE and 0xFF fit no lead pattern. A stray 10xxxxxx byte is accepted
	                	 // only while allowMiddle holds, and it adds nothing to count.
	                	 follow=0;
	                	 count=-1; // -1 indicates error
    			}
    		} else if(follow>0) {
	    			// yes, there was a character to be continued on
	    			if ((b&(CONTMASK))==CONTSEQ) {
	                     follow--;
	                     if (count>-1)
                             count++;
	                } else {
	                	 follow=0;
	                	 count=-1; // -1 indicates error
	                }
    		} else {
    			// An ASCII byte, like a lead byte, ends the window in which leading continuation
    			// bytes are tolerated.
    			allowMiddle = false;
    		}
    	}
    	
    	// A sequence still unfinished when size is reached is an error, except in a chunk.
    	if (follow > 0 && !chunk) {
    		count = -1;
    	}
    	return count;
    }

    /**
     * Returns unsigned byte in int format.
     * @param b Byte to be converted
     * @return Unsigned byte, i.e. 0xff is 255 instead of -1.
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
    
    /**
     * Testing UTF8Validator by checking if file contains only proper UTF-8.
     * @param filename Filename of the file to be tested.
     * @return true if all characters in file were UTF-8, otherwise false.
     */
    public static boolean validateFile(String filename) {
    	int count; // number of valid UTF-8 continuation bytes
    	boolean valid = true;
    	
    	try {
    		// Each 1000-byte chunk is checked on its own with allowMiddle set, because a chunk may
    		// start or end inside a multibyte character. An ASCII byte after the last chunk makes
    		// a file that ends inside a character fail.
    		final int SIZE = 1000;
    		FileInputStream stream = new FileInputStream(filename);
    		byte [] buf = new byte[SIZE + 1];

    		// Reading stops once available() reports 0 or read returns nothing.
    		while(stream.available()>0) {
    			int read = stream.read(buf, 0, SIZE);
    			if (read <= 0) break;
    			if (stream.available() == 0) buf[read++] = '\n';
	            count = validateUTF8(buf,read,true); // find the mistakes
	            if (count<0) valid = false;
	        }
    		stream.close();
    		
    	} catch (IOException e) {
    		// On an I/O failure the file is reported as invalid.
    		System.out.println("UTF8Validator error for: "+filename);
    		valid = false;
    	}
			
    	return valid;    	
    }

    /**
     * Just to demonstrate the fingerprinting and stringifying procedure
     *
     * @param   args    optional string to fingerprint
     */
    public static void main(String[] args) {
        String test = (args.length > 0) ? args[0] : "example";            
        System.out.println("Fingerprinting '" + test + "':");

        System.out.print("Bigram bits: B'");
        System.out.println(stringifyBits(fingerprintBigrams(test)) + "'");
        
        System.out.print("Trigram bits: B'");
        System.out.println(stringifyBits(fingerprintTrigrams(test)) + "'");

	    System.out.print("4-gram bits: B'");
        System.out.println(stringifyBits(fingerprint4grams(test)) + "'");
        System.out.println();

        // The unigram fingerprint fits in a single int
        int[] uni = new int[1];
        // hexifyBits and stringifyBits take arrays, so the single unigram int is wrapped in one.
        uni[0] = UTF8Validator.fingerprintChars(test);
        System.out.print("Unigrams in '" + test + "': X'");
        System.out.println(hexifyBits(uni)+"' B'"+stringifyBits(uni)+"' " + uni[0]);
        System.out.println("Bigrams:  X'" + hexifyBits(fingerprintBigrams (test))+"'");
        System.out.println("Trigrams: X'" + hexifyBits(fingerprintTrigrams(test))+"'");
        System.out.println("4-grams:  X'" + hexifyBits(fingerprint4grams  (test))+"'");
    }
}
