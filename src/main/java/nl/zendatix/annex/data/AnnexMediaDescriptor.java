/*
 * Serializable media file record; the parser fills fileName and mimeType.
 */
package nl.zendatix.annex.data;

import java.io.Serializable;

public class AnnexMediaDescriptor implements Serializable {

	public String		fileName;
	public String		extractedFrom;
	public long			offset;
	public String		mimeType;

}
