package nl.zendatix.annex.data;

/**
 * Comma separated values: the first line names the columns, each column becomes a tier and each
 * later row gives one annotation per column, 300 ms of virtual time per row.
 */
public class CSVParser {

    public static void parseCSV(String[] lines, AnnexTranscription transcription) {
        if (lines.length == 0) {
            return;
        }
        String[] names = lines[0].split(",", -1);
        AnnexTier[] tiers = new AnnexTier[names.length];
        for (int i = 0; i < names.length; i++) {
            tiers[i] = new AnnexTier(names[i].trim(), "text");
            tiers[i].hasVirtualTime = true;
            transcription.getTiers().add(tiers[i]);
        }
        long fakeTime = 0;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }
            String[] values = lines[i].split(",", -1);
            for (int j = 0; j < values.length && j < tiers.length; j++) {
                String value = values[j].trim();
                if (value.length() != 0) {
                    tiers[j].addAnnotation(new AnnexAnnotation(value, fakeTime, fakeTime + 300, false, "" + i + "/" + j));
                }
            }
            fakeTime += 300;
        }
    }
}
