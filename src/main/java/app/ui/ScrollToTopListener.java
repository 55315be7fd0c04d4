package app.ui;

/** A screen whose list goes back to its top when the toolbar is tapped. */
public interface ScrollToTopListener {
    void onScrollToTop();
}
