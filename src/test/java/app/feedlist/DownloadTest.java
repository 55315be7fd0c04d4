/*
 * Takes one podcast episode through the download lifecycle from the media list's long-press sheet:
 * start, pause, resume, complete, mark played, then delete from the downloads list. At each step
 * it waits on DownloadTracker's state for the media link and checks which sheet options are
 * offered, since the options follow that state.
 */
package app.feedlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.appyet.Wait;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.kabaddi.news.today.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String EPISODE = "Episode 1: The art of the raid";
    private static final String MEDIA = "http://127.0.0.1:18765/episode.mp3";

    @Test
    public void aDownloadFromTheSheetIsPausedResumedAndListed() throws Exception {
        FeedServer.start();
        // The activity is fully built and all feeds are synced before any list opens, so module 2
        // already holds the episode.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = activity.appContext;
        ListDriver.syncAll(app);
        // The tracker comes from the download manager singleton and is looked up by the media
        // link.
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        FeedArticleListFragment podcasts = ListDriver.open(activity, 2);
        List<String> sheet = ListDriver.longPress(podcasts, EPISODE);
        assertTrue(sheet.contains(app.getString(R.string.download)));
        // Before any download exists only Download is offered; pause, resume and delete need an
        // existing download.
        assertFalse(sheet.contains(app.getString(R.string.pause)) || sheet.contains(app.getString(R.string.resume)) || sheet.contains(app.getString(R.string.delete_download)));
        ListDriver.tap(app.getString(R.string.download));
        // getDownload is checked for null first because the entry appears only once the request
        // has been taken up.
        Wait.until("queued", () -> tracker.getDownload(MEDIA) != null && tracker.getDownload(MEDIA).state == Download.STATE_QUEUED);

        // Queued: no pause, no second download.
        sheet = ListDriver.longPress(podcasts, EPISODE);
        assertTrue(sheet.contains(app.getString(R.string.resume)) && sheet.contains(app.getString(R.string.delete_download)));
        assertFalse(sheet.contains(app.getString(R.string.pause)) || sheet.contains(app.getString(R.string.download)));
        ShadowDialog.getLatestDialog().dismiss();

        // Pausing goes through mediaManager directly, since the sheet offers no pause while the
        // download is queued.
        FeedItem episode = podcasts.adapter.getItem(ListDriver.position(podcasts, EPISODE));
        app.mediaManager.pauseDownload(episode);
        Wait.until("stopped", () -> tracker.getDownload(MEDIA).state == Download.STATE_STOPPED);
        // Resume from the sheet puts the stopped download back into the queue.
        ListDriver.longPress(podcasts, EPISODE);
        ListDriver.tap(app.getString(R.string.resume));
        Wait.until("resumed", () -> tracker.getDownload(MEDIA).state == Download.STATE_QUEUED);

        // Robolectric's network is never validated, which the default requirements wait for: until
        // now the download is queued as on a phone with no network; now the network is there.
        ExoDownLoadManger.getSingle().getDownloadManager().setRequirements(new Requirements(0));
        // Once the download finishes, the row's info text should read Downloaded.
        Wait.until("completed", () -> tracker.getDownload(MEDIA).state == Download.STATE_COMPLETED);
        int row = ListDriver.position(podcasts, EPISODE);
        // The row's view holder may not be bound yet, so the wait repeats until the row exists and
        // its text has changed.
        Wait.until("row shows it", () -> podcasts.recyclerView.findViewHolderForAdapterPosition(row) != null
                && ((TextView) podcasts.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.feeditem_info)).getText().toString().contains("Downloaded"));
        sheet = ListDriver.longPress(podcasts, EPISODE);
        // A completed download offers neither pause nor resume.
        assertFalse(sheet.contains(app.getString(R.string.pause)) || sheet.contains(app.getString(R.string.resume)));
        // Played, with no known duration: position 1 and read.
        ListDriver.tap(app.getString(R.string.toggle_played));
        Wait.until("played", () -> {
            // Reloads the episode from the database so the check sees the stored values, not the
            // adapter's copy.
            FeedItem stored = app.dataManager.reloadFeedItems(Arrays.asList(episode)).get(0);
            return stored.getIsRead() && Integer.valueOf(1).equals(stored.getEnclosureCurrentPosition());
        });

        // Module 6 is the downloads list, which now shows only this episode.
        FeedArticleListFragment downloads = ListDriver.open(activity, 6);
        assertEquals(Arrays.asList(EPISODE), ListDriver.titles(downloads));
        ListDriver.longPress(downloads, EPISODE);
        ListDriver.tap(app.getString(R.string.delete_download));
        Wait.until("removed", () -> tracker.getDownload(MEDIA) == null);
        // After the delete the download is gone both from the lookup by link and from the
        // Uri-keyed map.
        assertNull(tracker.getDownloads().get(android.net.Uri.parse(MEDIA)));
    }
}
