package nl.zendatix.annex.data;

import java.io.Serializable;

/**
 * The data model of a single annotation in the ANNEX desktop software.
 */
public class AnnexAnnotation implements Serializable {
  /**
   * Stays null until the text of the annotation's ANNOTATION_VALUE has been read.
   */
  public String value;
  /**
   * begin/end time in miliseconds
   */
  public long beginTime, endTime;
  /**
   * Is the annotation time aligned?
   */
  public final boolean isTimeAligned;
  /**
   * The ID of the annotation.
   */
  public final String id;
  /**
   * If this is true, then the time information has been derived from a time
   * aligned referenced to this one<br/>
   * This can be either because there was no time information in the EAF file
   * or because the source annotation was even interpolated
   */
  public boolean interpolatedTime;
  /**
   * Non time-aligned annotations are based on a reference to another at, this
   * reference is represented by this
   */
  public AnnexAnnotation refAnnotation;

  /**
   * Starts with no interpolated time and no reference. AnnexEAFHandler sets both, and the real
   * times, once the whole file is parsed.
   */
  public AnnexAnnotation(String value, long beginTime, long endTime,
                         boolean isTimeAligned,
                         String id) {
    this.value = value;
    this.beginTime = beginTime;
    this.endTime = endTime;
    this.isTimeAligned = isTimeAligned;
    this.id = id;
    interpolatedTime = false;
    refAnnotation = null;
  }
}
