package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches the search views suggest. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("com.kabaddi.news.today.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
