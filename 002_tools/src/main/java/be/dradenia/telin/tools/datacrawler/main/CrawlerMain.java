/*
 * Runs one crawler pass chosen by a numeric type argument and records when it started. main reads
 * the crawler configuration for that type first, notes the start time, dispatches to the RSS, org
 * unit, manual, ETL or geocoder pass, and afterwards stores the start together with the
 * configuration's frequency. The RSS pass hands items to the shared relevance engine and waits for
 * it; the org unit pass crawls units in sequence and funnels database saves through one
 * single-thread executor; the manual pass chains configuration jobs on the JavaFX thread and
 * blocks on a latch until the chain ends.
 */
package be.dradenia.telin.tools.datacrawler.main;

import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.database.CrawlerConfiguration;
import be.dradenia.telin.tools.database.CrawlerConfigurationManager;
import be.dradenia.telin.tools.database.GeoCoderMain;
import be.dradenia.telin.tools.datacrawler.automated.OptimizedAutomatedCrawler;
import be.dradenia.telin.tools.datacrawler.automated.SaveOrgUnitJob;
import be.dradenia.telin.tools.etl.ETLMain;
import be.dradenia.telin.tools.extraction.RssExtractor;
import be.dradenia.telin.tools.extraction.configuration.ConfigurationPageGeneratorJob;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.models.assets.rss.RssFeed;
import be.dradenia.telin.tools.models.assets.rss.RssItem;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.relevance.AbstractRelevanceChecker;
import be.dradenia.telin.tools.relevance.FrequencyRelevanceChecker;
import be.dradenia.telin.tools.relevance.LeafAndParentRelevanceChecker;
import be.dradenia.telin.tools.relevance.RelevanceChecker;
import be.dradenia.telin.tools.relevance.RelevanceCheckerType;
import be.dradenia.telin.tools.relevance.RelevanceEngine;
import be.dradenia.telin.tools.relevance.TrailRelevanceChecker;
import be.dradenia.telin.tools.relevance.crawler.MaxRelevanceAggregator;
import be.dradenia.telin.tools.relevance.crawler.RelevanceAggregator;
import be.dradenia.telin.tools.relevance.crawler.SumRelevanceAggregator;
import be.dradenia.telin.tools.relevance.rss.RssItemRelevanceChecker;
import be.dradenia.telin.tools.relevance.rss.RssItemRelevanceJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * Runs one pass of the crawler whose crawler_config type is given as the only argument (1 RSS,
 * 2 org units, 3 manual, 4 ETL, 5 geocoder) and then stores the start of that pass as its
 * last_run.
 */
public class CrawlerMain {

    /**
     * Depth limit of the org unit crawler: the start page is depth 1.
     */
    private static final int DEPTH_LIMIT = 3;

    /**
     * args[0] must be present and numeric, or main throws before any pass runs. A type that
     * matches no case runs no pass but still reaches the update at the end.
     */
    public static void main(String[] args) throws Exception {
        final int type = Integer.parseInt(args[0]);
        final CrawlerConfiguration configuration = CrawlerConfigurationManager.fetchCrawlerConfigurationForType(type);
        // Taken before the pass, so the stored time is the pass's start; a long pass does not
        // shift it.
        final Calendar start = Calendar.getInstance();
        switch (type) {
            case CrawlerConfiguration.RSS:
                rss();
                break;
            case CrawlerConfiguration.ORGUNIT:
                orgUnits();
                break;
            case CrawlerConfiguration.MANUAL:
                manual();
                break;
            case CrawlerConfiguration.ETL:
                // ETL and geocoder passes are run through their own entry points with no
                // arguments.
                ETLMain.main(new String[0]);
                break;
            case CrawlerConfiguration.GEOCODER:
                GeoCoderMain.main(new String[0]);
                break;
        }
        // Reached only when the chosen pass returns normally; an exception from any pass leaves
        // main and skips this update.
        ConfigDBProxy.sharedInstance().updateCrawlerConfiguration(type, start, configuration.getFreq());
    }

    /**
     * Reads every feed, stores the items that pass its filters for review, and lets the relevance
     * engine link each stored item once to each org unit it mentions.
     */
    private static void rss() throws Exception {
        // One checker is shared by the jobs of every feed.
        final RssItemRelevanceChecker checker = new RssItemRelevanceChecker(AbstractRelevanceChecker.LEAN, true);
        final RelevanceEngine engine = RelevanceEngine.sharedInstance();
        for (RssFeed feed : ConfigDBProxy.sharedInstance().fetchRssFeeds()) {
            // Per-feed try: a feed that fails to extract or save is logged and the loop goes on
            // with the next feed.
            try {
                List<RssItem> items = new RssExtractor().extract(feed);
                // Items are saved before their relevance jobs are scheduled.
                ConfigDBProxy.sharedInstance().saveRssItems(items);
                for (RssItem item : items) {
                    engine.scheduleJob(new RssItemRelevanceJob(item, feed.getFilterComposition(), checker));
                }
            } catch (Exception ex) {
                Logger.getLogger(CrawlerMain.class.getName()).log(Level.SEVERE, "Feed " + feed.getUrl(), ex);
            }
        }
        // The engine is shut down only after every feed has scheduled its jobs, then joined, so
        // rss returns, and main updates last_run, after that point.
        engine.shutdown();
        engine.join();
    }

    /**
     * Crawls the website of every org unit, one after another; the relevances and the org unit
     * itself are saved on one database thread, in that order.
     */
    private static void orgUnits() throws Exception {
        // Frequency counts all content while the other two checkers use the lean setting.
        final List<RelevanceChecker> checkers = Arrays.asList(
                new FrequencyRelevanceChecker(AbstractRelevanceChecker.ALL),
                new LeafAndParentRelevanceChecker(AbstractRelevanceChecker.LEAN, true),
                new TrailRelevanceChecker(AbstractRelevanceChecker.LEAN, true));
        // Each checker type gets its own way to combine scores across pages: frequency scores are
        // summed, the other two keep their maximum.
        final Map<Integer, RelevanceAggregator> aggregators = new HashMap<>();
        aggregators.put(RelevanceCheckerType.FrequencyRelevanceChecker, new SumRelevanceAggregator());
        aggregators.put(RelevanceCheckerType.LeafAndParentRelevanceChecker, new MaxRelevanceAggregator());
        aggregators.put(RelevanceCheckerType.TrailRelevanceChecker, new MaxRelevanceAggregator());
        // A single thread runs submitted saves one at a time in submission order; the crawler and
        // the save callback share it, so a unit's relevances queued before it are written before
        // the unit.
        final ExecutorService dbProxy = Executors.newSingleThreadExecutor();
        for (OrgUnit orgUnit : OrgUnitManager.sharedInstance().getData()) {
            // run is called directly, so crawls happen one org unit after another on the calling
            // thread.
            new OptimizedAutomatedCrawler(DEPTH_LIMIT, orgUnit, checkers, aggregators, dbProxy,
                    unit -> dbProxy.submit(new SaveOrgUnitJob(unit))).run();
        }
        // shutdown accepts no new saves but lets queued ones finish; the wait is bounded to one
        // hour and its result is not checked.
        dbProxy.shutdown();
        dbProxy.awaitTermination(1, TimeUnit.HOURS);
    }

    /**
     * Runs every runnable configuration on the FX thread, one after another, and waits until the
     * last one has finished.
     */
    private static void manual() throws Exception {
        // Platform.startup launches the JavaFX toolkit, which must be running before runLater.
        Platform.startup(() -> { });
        // Counted down exactly once, when the chain ends or fails, releasing the await below.
        final CountDownLatch finished = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                final List<Configuration> runnable = new ArrayList<>();
                for (Configuration configuration : ConfigDBProxy.sharedInstance().fetchConfigurations()) {
                    if (configuration.isRunnable()) {
                        runnable.add(configuration);
                    }
                }
                final Iterator<Configuration> next = runnable.iterator();
                // Each callback starts the next configuration's job with this same delegate, so
                // jobs run one at a time, each starting when the previous reports it has finished;
                // the direct call below starts the chain, and with no runnable configuration it
                // counts down at once.
                new ConfigurationPageGeneratorJob.ConfigurationPageGeneratorJobDelegate() {
                    @Override
                    public void configurationExtractionFinished() {
                        if (next.hasNext()) {
                            new ConfigurationPageGeneratorJob(next.next(), this).extract();
                        } else {
                            finished.countDown();
                        }
                    }
                }.configurationExtractionFinished();
            } catch (Exception ex) {
                Logger.getLogger(CrawlerMain.class.getName()).log(Level.SEVERE, null, ex);
                finished.countDown();
            }
        });
        // Blocks the main thread until the chain has ended, then stops the toolkit.
        finished.await();
        Platform.exit();
    }
}
