package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain data holder for a configuration's ids, tags, languages and home links, where languages
 * starts empty, not null.
 */
public class ApplicationConfiguration {
    public long uid;
    public long version_id;
    public String tags;
    public List<String> languages = new ArrayList<>();
    public String home_link;
    public String home_link_tablet;
}
