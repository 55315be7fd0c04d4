package app.model;

import java.util.List;

/** A FeedGroup module's JSON data: the modules whose articles it shows. */
public class DisplayGroup {
    public List<Long> selectedModuleIds;
}
