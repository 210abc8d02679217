/*
 * Holds one database-information entry bound by Simple XML, with language and primary flag read
 * from attributes and the description from a child element.
 */
package nl.zendatix.annex.cqlsearch;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CQLConfigDatabaseInformation {

    @Attribute
    private String language;
    @Attribute
    private Boolean primary;

    @Element
    private String description;

    public String getLanguage() {
        return language;
    }

    /**
     * Turns the boxed flag into the text "true" or "false".
     */
    public String getPrimary() {
        if (primary) {
            return "true";
        } else {
            return "false";
        }
    }

    public String getDescription() {
        return description;
    }
}
