import java.util.ArrayList;
import java.util.Arrays;

import nl.zendatix.annex.search.FrequencyInfo;
import nl.zendatix.annex.search.PostgresQuery;
import nl.zendatix.annex.search.SearchClient;
import nl.zendatix.annex.search.SearchHit;
import nl.zendatix.annex.search.TierCollection;
import nl.zendatix.annex.util.AnnexUtil;

/**
 * The caller's part of a corpus search: java -cp "target/classes:target/lib/*"
 * examples/CorpusSearchExample.java HOST USER PASSWORD PATTERN TOPNODE...
 */
public class CorpusSearchExample {

    public static void main(String[] args) throws Exception {
        String url = "jdbc:postgresql://" + args[0] + "/annex";
        AnnexUtil.setCorpusDB("jdbc:postgresql://" + args[0] + "/corpusstructure", args[1], args[2]);
        SearchClient client = new SearchClient(url, args[1], args[2]);
        // The top nodes are all arguments from the fifth onward; with exactly four arguments the
        // list is empty.
        ArrayList<String> topNodes = new ArrayList<String>(Arrays.asList(args).subList(4, args.length));
        TierCollection domain = new TierCollection(client, "everybody", topNodes);
        client.close();
        // Prints getInfoForType for each type index from 0 through 6.
        for (int type = 0; type < 7; type++) {
            System.out.println(type + ": " + domain.getInfoForType(type));
        }

        PostgresQuery query = new PostgresQuery(url, args[1], args[2]);
        // The mode strings carry the leading space of Constants.targetModes and
        // Constants.matchModes: the first target mode and the substring match mode.
        query.setSimpleQuery(args[3], " Annotation", true, " substring match", null);
        query.doQuery(domain, null, null);
        // doQuery returns while the search still runs, so this loop polls every 50 ms until it is
        // done.
        while (query.isRunning()) {
            Thread.sleep(50);
        }
        System.out.println(query.getSearchStatistics().nHits + " hits");
        // Hits 0 to 20 of the result, with a context size of 2.
        for (SearchHit hit : query.getHits(0, 20, 2)) {
            System.out.println(hit.leftContext + " [" + hit.annotation + "] " + hit.rightContext + " " + hit.tierName
                    + " " + AnnexUtil.getNamePathFor(hit.transcriptionNodeId) + " " + hit.beginTime + "-" + hit.endTime);
        }
        // true orders the frequency list by number of hits.
        for (FrequencyInfo info : query.getFrequencyInfo(0, 20, true)) {
            System.out.println(info.numberOfHits + "\t" + info.annotation);
        }
        AnnexUtil.closeCorpusStructureDBImpl();
    }
}
