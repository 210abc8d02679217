package nl.zendatix.annex.data;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The tiers, media descriptors and header info of one annotation file, filled by AnnexParser.
 */
public class AnnexTranscription implements Serializable {
    private String nodeId;
    private int type;
    private String info;
    private boolean valid;
    private ArrayList<AnnexTier> tiers = new ArrayList<AnnexTier>();
    private ArrayList<AnnexMediaDescriptor> mediaDescriptors = new ArrayList<AnnexMediaDescriptor>();

    /**
     * Parses the file as the given AnnexParser type.
     */
    public AnnexTranscription(String nodeId, int type, File file) {
        this.nodeId = nodeId;
        this.type = type;
        valid = AnnexParser.parse(file, type, this);
    }

    /**
     * Parses a Shoebox file with the tier structure of its .typ or .mkr file.
     */
    public AnnexTranscription(String nodeId, File shoeboxFile, File typFile) {
        this.nodeId = nodeId;
        this.type = AnnexParser.SHOEBOX_TYPE;
        synchronized (AnnexParser.class) {
            AnnexParser.setTypFile(typFile);
            try {
                valid = AnnexParser.parse(shoeboxFile, type, this);
            } finally {
                AnnexParser.setTypFile(null);
            }
        }
    }

    public ArrayList<AnnexTier> getTiers() {
        return tiers;
    }

    public ArrayList<AnnexMediaDescriptor> getMediaDescriptors() {
        return mediaDescriptors;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public boolean isValid() {
        return valid;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getType() {
        return type;
    }
}
