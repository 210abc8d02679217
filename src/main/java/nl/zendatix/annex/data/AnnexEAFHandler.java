/*
 * Parses an EAF document with SAX and fills the tier and media-descriptor lists of the given
 * transcription. startElement records time slots, tiers, annotations and media entries, keeping
 * links between them in ID-keyed maps. Those links are resolved only in endDocument: each tier's
 * annotations get times through the root aligned annotation of their reference chain, and unknown
 * slots are interpolated. Reference annotations are then spread over their parent's span,
 * recursively. Because annotations are added to the current tier and check slots as they arrive,
 * TIER and TIME_SLOT elements must precede the annotations that use them.
 */
package nl.zendatix.annex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML SAX handler used to parse EAF files and create AnnexTranscription objects.
 * 
 * @see nl.zendatix.annex.data.AnnexTranscription
 *
 */
public class AnnexEAFHandler extends DefaultHandler {
  /**
   * Owned by the transcription passed in; tiers are appended in document order.
   */
  private ArrayList<AnnexTier> tiers;
  /**
   * The tier being parsed; both annotation kinds are added to it, so it must be set by an earlier
   * TIER element.
   */
  private AnnexTier tier;
  private AnnexAnnotation annotation;
  /**
   * Slot ID to time in milliseconds; null marks a slot with no usable time until endDocument
   * interpolates it.
   */
  private HashMap<String, Long> timeSlots;
  private HashMap<String, String> beginTimeHash;
  private HashMap<String, String> endTimeHash;
  /**
   * Annotation ID to the ID it refers to; aligned annotations map to null, which ends the chain
   * walked by getAlignedAnnotationID.
   */
  private HashMap<String, String> refHash;
  /**
   * Referred-to ID to its referers in document order; alignReferersFor relies on that order to
   * find runs.
   */
  private HashMap<String, ArrayList<String>> refererHash;
  /**
   * Referer ID to its PREVIOUS_ANNOTATION; a referer missing here starts a new run.
   */
  private HashMap<String, String> prevHash;
  private HashMap<String, AnnexAnnotation> idToAnn;
  private String id;
  private StringBuilder textBuffer;
  private boolean isAnnotationValue;
  private String beginTimeRef;
  private String endTimeRef;
  /**
   * Largest parsed slot time, -1 until one is seen; trailing interpolation gaps end here.
   */
  private long maxTime;
  private ArrayList<AnnexMediaDescriptor> mediaDescriptors;
  /**
   * Tier name to its PARENT_REF, which may be null; parents are matched by name in endDocument.
   */
  private HashMap<String, String> parentTierHash;

  public AnnexEAFHandler(AnnexTranscription transcription) {
    this.tiers = transcription.getTiers();
    this.mediaDescriptors = transcription.getMediaDescriptors();
    timeSlots = new HashMap<String, Long>(12000, 0.5f);
    beginTimeHash = new HashMap<String, String>(6000, 0.5f);
    endTimeHash = new HashMap<String, String>(6000, 0.5f);
    refHash = new HashMap<String, String>(16000, 0.5f);
    refererHash = new HashMap<String, ArrayList<String>>(400, 0.75f);
    prevHash = new HashMap<String, String>(10000, 0.5f);
    idToAnn = new HashMap<String, AnnexAnnotation>(12000, 0.5f);
    maxTime = -1;
    parentTierHash = new HashMap<String, String>(30, 0.5f);
  }

  public void startElement(String namespaceURI, String sName, String qName,
                           Attributes attrs) throws SAXException {
    String id;
    String valueString;
    String annotationRef;
    String previousRef;
    ArrayList<String> referers;

    // Reset on every start tag, so only text between an ANNOTATION_VALUE start and the next tag is
    // collected.
    isAnnotationValue = false;

    if (qName.equals("TIME_SLOT")) {
      id = attrs.getValue("TIME_SLOT_ID");
      valueString = attrs.getValue("TIME_VALUE");

      // A missing, empty or non-numeric value all store null, e.g. "abc" is caught and left for
      // interpolation.
      if (valueString != null && valueString.length() > 0) {
        try {
          long value = Long.parseLong(valueString);

          if (value > maxTime) maxTime = value;
          timeSlots.put(id, value);
        } catch (NumberFormatException nfe) {
          timeSlots.put(id, null);
        }
      } else {
        timeSlots.put(id, null);
      }
    } else if (qName.equals("ANNOTATION")) {
    } else if (qName.equals("ANNOTATION_VALUE")) {
      isAnnotationValue = true;
      textBuffer = new StringBuilder();
    } else if (qName.equals("ALIGNABLE_ANNOTATION")) {
      this.id = attrs.getValue("ANNOTATION_ID");
      // Times are assigned later in endDocument from the slot references kept below.
      annotation = new AnnexAnnotation(null, -42, -42, true, this.id);
      tier.annotations.add(annotation);
      beginTimeRef = attrs.getValue("TIME_SLOT_REF1");
      // A slot with no time, or one not yet declared, returns null here.
      if (timeSlots.get(beginTimeRef) == null) {
        annotation.interpolatedTime = true;
      }
      endTimeRef = attrs.getValue("TIME_SLOT_REF2");
      if (timeSlots.get(endTimeRef) == null) {
        annotation.interpolatedTime = true;
      }
      beginTimeHash.put(this.id, beginTimeRef);
      endTimeHash.put(this.id, endTimeRef);
      refHash.put(this.id, null);
      idToAnn.put(this.id, annotation);
    } else if (qName.equals("REF_ANNOTATION")) {
      this.id = attrs.getValue("ANNOTATION_ID");
      annotation = new AnnexAnnotation(null, -42, -42, false, this.id);
      tier.annotations.add(annotation);
      annotationRef = attrs.getValue("ANNOTATION_REF");
      refHash.put(this.id, annotationRef);

      // The referer list is created on the first reference to an ID and then shared.
      if (!refererHash.containsKey(annotationRef)) {
        referers = new ArrayList<String>();
        refererHash.put(annotationRef, referers);
      }
      referers = refererHash.get(annotationRef);

      referers.add(this.id);
      previousRef = attrs.getValue("PREVIOUS_ANNOTATION");
      // Without PREVIOUS_ANNOTATION the referer begins a new run under its parent.
      if (previousRef != null) {
        prevHash.put(this.id, previousRef);
      }
      idToAnn.put(this.id, annotation);
    } else if (qName.equals("TIER")) {
      tier = new AnnexTier(attrs.getValue("TIER_ID"), attrs.getValue("LINGUISTIC_TYPE_REF"));

      tier.defaultLocale = attrs.getValue("DEFAULT_LOCALE");
      tier.annotator = attrs.getValue("ANNOTATOR");
      tier.participant = attrs.getValue("PARTICIPANT");
      if (tier.participant == null) tier.participant = "unknown";

      tiers.add(tier);
      // Stored by name because the parent tier may not have been parsed yet.
      parentTierHash.put(tier.name, attrs.getValue("PARENT_REF"));
    } else if (qName.equals("HEADER")) {
      String mediaFileName = attrs.getValue("MEDIA_FILE");
      String wavFileName;
      int lastRs, lastLs, pos;
      AnnexMediaDescriptor mediaDescriptor;

      // Names that are absent or a single character add no descriptor.
      if (mediaFileName == null || mediaFileName.length() < 2) return;
      
      lastRs = mediaFileName.lastIndexOf('/');
      lastLs = mediaFileName.lastIndexOf('\\');
      // Uses whichever separator comes last; with none, pos is -1 and the whole name is kept, e.g.
      // "C:\\x/clip.mpg" becomes "clip.mpg".
      pos = (lastRs > lastLs) ? lastRs : lastLs;
      
      mediaFileName = mediaFileName.substring(pos+1);
      
      mediaDescriptor = new AnnexMediaDescriptor();
      mediaDescriptor.fileName = mediaFileName;
      mediaDescriptor.mimeType = DataUtil.getMediaTypeFromName(mediaFileName);
      mediaDescriptors.add(mediaDescriptor);

      // Non-audio media also gets a wav descriptor with the same base name, e.g. "clip.mpg" gives
      // "clip.wav"; a name with no dot gives just "wav".
      if (mediaDescriptor.mimeType.indexOf("audio") < 0) {
        pos = mediaFileName.lastIndexOf('.');
        wavFileName = mediaFileName.subSequence(0, pos+1) + "wav";

        mediaDescriptor = new AnnexMediaDescriptor();
        mediaDescriptor.fileName = wavFileName;
        mediaDescriptor.extractedFrom = mediaFileName;
        mediaDescriptor.mimeType = "audio/x-wav";
        mediaDescriptors.add(mediaDescriptor);
      }
    } else if (qName.equals("MEDIA_DESCRIPTOR")) {
      String mediaFileName = attrs.getValue("MEDIA_URL");
      String extractedFileName = attrs.getValue("EXTRACTED_FROM");
      String offset = attrs.getValue("TIME_ORIGIN");
      AnnexMediaDescriptor mediaDescriptor;
      int lastRs, lastLs, pos;

      // Without MEDIA_URL no descriptor is added.
      if (mediaFileName == null) return;

      mediaDescriptor = new AnnexMediaDescriptor();
      
      lastRs = mediaFileName.lastIndexOf('/');
      lastLs = mediaFileName.lastIndexOf('\\');
      pos = (lastRs > lastLs) ? lastRs : lastLs;

      mediaFileName = mediaFileName.substring(pos+1);
      
      mediaDescriptor.fileName = mediaFileName;
      mediaDescriptor.mimeType = DataUtil.getMediaTypeFromName(mediaFileName);
      
      if (extractedFileName != null) {
        lastRs = extractedFileName.lastIndexOf('/');
        lastLs = extractedFileName.lastIndexOf('\\');
        pos = (lastRs > lastLs) ? lastRs : lastLs;
        
        extractedFileName = extractedFileName.substring(pos+1);
        
        mediaDescriptor.extractedFrom = extractedFileName;
      }
      // TIME_ORIGIN is parsed as a long; a non-numeric value throws NumberFormatException out of
      // the handler.
      if (offset != null) {
        mediaDescriptor.offset = Long.parseLong(offset);
      }
      mediaDescriptors.add(mediaDescriptor);
    }
  }

  /**
   * Moves the collected text into the annotation most recently opened.
   */
  public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
    if (qName.equals("ANNOTATION_VALUE")) {
      annotation.value = textBuffer.toString();
    }
  }

  /**
   * SAX may split one text node over several calls, so chunks are appended.
   */
  public void characters (char buf [], int offset, int len) throws SAXException {
    if (isAnnotationValue) textBuffer.append(buf, offset, len);
  }

  /**
   * Runs after parsing: per tier, fill slot gaps, set times, references and parent tier; then
   * divide aligned annotations' spans among their referers.
   */
  public void endDocument() throws SAXException {
    AnnexTier tier;
    AnnexAnnotation annotation;
    Long t;
    String id;
    String timeRef;
    String refId;
    String parentName;
    long timeStep;
    int steps;
    Long nextT;
    long previousValidTime;
    ArrayList<AnnexAnnotation> annotations;
    boolean allAligned;
    // Holds begin then end slot for each annotation of one tier in order; reused across tiers.
    ArrayList<String> tierTimeSlots = new ArrayList<String>();

    for (int i = 0; i < tiers.size(); i++) {
      tier = tiers.get(i);
      //set the annotations time information
      annotations = tier.annotations;
      tierTimeSlots.clear();
      allAligned = true;
      for (int j = 0; j < annotations.size(); j++) {
        annotation = annotations.get(j);
        // Reference annotations take the slots of the aligned annotation at the root of their
        // chain.
        id = getAlignedAnnotationID(annotation.id);
              
        timeRef = beginTimeHash.get(id);
        tierTimeSlots.add(timeRef);
        if (timeSlots.get(timeRef) == null) {
          allAligned = false;
          annotation.interpolatedTime = true;
        }

        timeRef = endTimeHash.get(id);
        tierTimeSlots.add(timeRef);
        if (timeSlots.get(timeRef) == null) {
          allAligned = false;
          annotation.interpolatedTime = true;
        }
      }
      if (!allAligned) {
        previousValidTime = 0;
        // Each unknown slot gets an even share of the gap up to the next known slot. With 1000,
        // two unknowns and then 1600, the first gets 1200 and the second 1400. Leading gaps start
        // at 0 and trailing gaps end at maxTime. Results are written back into timeSlots, so later
        // tiers that share a slot reuse them.
        for (int j = 0; j < tierTimeSlots.size(); j++) {
          t = timeSlots.get(tierTimeSlots.get(j));
          if (t == null) {
            steps = 1;
            nextT = null;
            
            for (int k = j+1; k < tierTimeSlots.size(); k++) {
              steps++;
              nextT = timeSlots.get(tierTimeSlots.get(k));
              if (nextT != null) break;
            }
            // Integer division truncates, e.g. a gap of 1000 over 3 steps gives 333 per step.
            timeStep = ((nextT == null) ? maxTime : nextT) - previousValidTime;
            timeStep /= steps;
            previousValidTime += timeStep;
            timeSlots.put(tierTimeSlots.get(j), previousValidTime);
          } else {
            previousValidTime = t;
          }
        }
      }
              
      for (int j = 0; j < annotations.size(); j++) {
        annotation = annotations.get(j);
        id = getAlignedAnnotationID(annotation.id);
                
        timeRef = beginTimeHash.get(id);
        // After the interpolation above, every slot this tier uses holds a value, so unboxing
        // succeeds.
        annotation.beginTime = timeSlots.get(timeRef);

        timeRef = endTimeHash.get(id);
        annotation.endTime = timeSlots.get(timeRef);

        // Aligned annotations map to null here, so their refAnnotation stays null.
        refId = refHash.get(annotation.id);
        annotation.refAnnotation = idToAnn.get(refId);
      }
      
      // A null parent name matches no tier, leaving parentTier unset.
      parentName = parentTierHash.get(tier.name);
      for (int j = 0; j < tiers.size(); j++) {
        AnnexTier parent = tiers.get(j);
        
        if (parent.name.equals(parentName)) {
          tier.parentTier = parent;
          break; 
        }
      } 
    }
    //align all non-timeAligned annotations
    Iterator<String> iter = refererHash.keySet().iterator();
    AnnexAnnotation ann;
    ArrayList<String> referers;
    
    while (iter.hasNext()) {
      id = iter.next();
      ann = idToAnn.get(id);
      referers = refererHash.get(id);
      
      // Only aligned annotations start a division; deeper referers are reached through recursion.
      if (ann.isTimeAligned &&
      		referers != null &&
      		referers.size() > 0) {
        alignReferersFor(id, refererHash);       
      }
    }
  }

  /**
   * Splits the parent's span evenly over each run of consecutive referers, e.g. parent 0 to 1000
   * with three chained referers gives 0-333, 333-666 and 666-1000.
   */
  private void alignReferersFor(String id, HashMap<String, ArrayList<String>> refererHash) {
    ArrayList<String> referers = refererHash.get(id);
    AnnexAnnotation ann = idToAnn.get(id);
    long duration = ann.endTime - ann.beginTime;
    int i, j, k;
    long step;
    AnnexAnnotation refAnn;
    ArrayList<String> refReferers;
    
    for (i = 0; i < referers.size(); i++) {
      // A referer with no previous annotation marks the start of a run.
      if (prevHash.get(referers.get(i)) == null) { // start of one or more referers
        // count the number of annotation referers
        for (j = i + 1; j < referers.size(); j++) {
          if (prevHash.get(referers.get(j)) == null) {
            break;
          }
        }
        // i to j (exclusive) contain references to the same time aligned annotation
        // divide the annotation duration by the number of referers
        step = duration / (j - i);
        for (k = i; k < j; k++) {
          refAnn = idToAnn.get(referers.get(k));
          refAnn.beginTime = ann.beginTime + (k - i) * step;
          refAnn.endTime = refAnn.beginTime + step;
        }
        // The last referer ends at the parent's end, absorbing the truncation remainder.
        refAnn = idToAnn.get(referers.get(j - 1));
        refAnn.endTime = ann.endTime;
        // if these annotations have referers these need to be processed too
        for (k = i; k < j; k++) {
          // Recursion comes after this run's times are set so children divide the new spans.
          refReferers = refererHash.get(referers.get(k));
          if (refReferers != null &&
          		refReferers.size() > 0) {
            alignReferersFor(referers.get(k), refererHash); 
          }
        }
        // Jumps to the run's last element; the loop increment moves to the next run start.
        i = j - 1;
      }
    }
  }

  /**
   * Follows references until an ID maps to null; an aligned or unknown ID is returned as is.
   */
  private String getAlignedAnnotationID(String annotationID) {
    String id = annotationID;
    
    while (refHash.get(id) != null) {
      id = refHash.get(id);
    }
    return id;
  }
}
