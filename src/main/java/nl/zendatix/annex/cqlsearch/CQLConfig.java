/*
 * Holds the search service settings read from an XML file by the Simple XML framework: host, port
 * and database name, database details, and lists of corpora, result schemas and further config
 * entries. Outside this class, instances come from CreateCQLConfig, as the constructor is private,
 * and write serializes the same structure back out.
 */
package nl.zendatix.annex.cqlsearch;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root 
public class CQLConfig 
{
	@Element
	private String host;
	@Element
	private String port;
	@Element
	private String database;
	@Element
	private CQLConfigDatabaseInformation dbinfo;
	@ElementList
	private ArrayList<CQLConfigCorpus> corpora;
	@ElementList
	private ArrayList<CQLConfigSchemaInfo> resultschemas;
	@ElementList
	private ArrayList<CQLConfigConfigInfo> configinfo;
	
	/**
	 * One Persister serves both CreateCQLConfig and write.
	 */
	private static Serializer serializer = new Persister();
	private static Logger logger = Logger.getLogger("ANNEX.CQLServlet");
	
	private CQLConfig()
	{
		
	}
	
	
	public static CQLConfig CreateCQLConfig(String path)
	{
		// A null or empty path reads config/CQLConfig.xml relative to the working directory;
		// otherwise a slash is appended, so "/opt/annex" reads "/opt/annex/config/CQLConfig.xml".
		if(path == null)
			path = "";
		if(!path.equals(""))
			path+="/";
		logger.info("Reading and processing: " + path+"config/CQLConfig.xml");
		
		// First of all, the path to the XML config file needs to be created.
		String file = path+"config/CQLConfig.xml";
		File source = new File(file);
		
		// Get the XML config file.
		CQLConfig c = new CQLConfig();
		// On any read failure the error is logged and the empty instance is returned with every
		// field null, so getters may return null.
		try
		{
			c = serializer.read(CQLConfig.class, source);
		}
		catch(Exception e)
		{
			logger.error("Cannot read the XML configuration file: " + e,e);
		}
		
		logger.info("Processed the XML Configuration file and instantiated it into a CQLConfig.");
		
		return c;
	}
	
	public void write(OutputStream out)
	{
		try {
			serializer.write(this, out);
		} catch (Exception e) {
			// Failures only go to standard output; the caller gets no signal.
			e.printStackTrace(System.out);
		}
	}
	
	public String getHost() {
		return host;
	}


	public String getPort() {
		return port;
	}


	public String getDatabase() {
		return database;
	}


	public CQLConfigDatabaseInformation getDatabaseInfo() {
		return dbinfo;
	}


	public ArrayList<CQLConfigCorpus> getSearchableCorpora() {
		return corpora;
	}


	public ArrayList<CQLConfigSchemaInfo> getSupportedSchemas() {
		return resultschemas;
	}


	public ArrayList<CQLConfigConfigInfo> getConfiginfo() {
		return configinfo;
	}
	
}
