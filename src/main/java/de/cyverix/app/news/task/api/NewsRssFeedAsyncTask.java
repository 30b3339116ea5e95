/*
 * Downloads the RSS feed of each category in a news module on a background thread, parses each
 * response with XPath into news items, and hands each feed's items to NewsActivity on the UI
 * thread as soon as that feed is done. The constructor injects the ApiClient through the
 * application component, so the activity's application must be a MikaApplication. Each batch
 * carries a flag that is true only for the first batch published. Feeds that fail to download or
 * return a non-200 status are logged and skipped, while a feed that fails to parse still publishes
 * an empty list.
 */
package de.cyverix.app.news.task.api;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.util.Pair;

import com.amazonaws.util.StringUtils;

import de.cyverix.app.MikaApplication;
import de.cyverix.app.common.ApiClient;
import de.cyverix.app.common.dom.NewsCategory;
import de.cyverix.app.common.dom.NewsModule;
import de.cyverix.app.news.NewsActivity;
import de.cyverix.app.news.dom.NewsItem;

import okhttp3.ResponseBody;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import retrofit2.Call;
import retrofit2.Response;

public class NewsRssFeedAsyncTask extends AsyncTask<Void, Pair<Boolean, List<Pair<NewsItem, NewsCategory>>>, Void> {
    private final String TAG = "MIKA-PRL-1782-NewsRssFeedAsyncTask";

    private final NewsActivity newsActivity;
    private final NewsModule newsModule;

    @Inject
    ApiClient apiClient;

    public NewsRssFeedAsyncTask(final NewsActivity newsActivity, final NewsModule newsModule) {
        this.newsActivity = newsActivity;
        this.newsModule = newsModule;

        ((MikaApplication) newsActivity.getApplication()).getComponent().inject(this);
    }

    /**
     * Builds the pairs for one feed: a header NewsItem from the channel title comes first, then
     * one item per item element, all paired with the same category. Only the first rss/channel is
     * read. Any exception is logged with the XML and yields an empty list, so callers never get
     * null.
     */
    private List<Pair<NewsItem, NewsCategory>> extractNewsItems(final String xml, final NewsCategory newsCategory) {
        try {

            List<Pair<NewsItem, NewsCategory>> newsItemCategoryPairs = new ArrayList<>();
            XPath xPath = XPathFactory.newInstance().newXPath();

            final NodeList channelList = (NodeList) xPath.evaluate("rss/channel",
                    new InputSource(new StringReader(xml)), XPathConstants.NODESET);

            if (channelList.getLength() > 0) {
                final Element channelNode = (Element) channelList.item(0);

                final String categoryName = xPath.evaluate("title", channelNode);
                final NewsItem newsItemCategory = new NewsItem(true, categoryName);
                newsItemCategoryPairs.add(new Pair<>(newsItemCategory, newsCategory));

                final NodeList itemNodes = (NodeList) xPath.evaluate("item", channelNode, XPathConstants.NODESET);
                for (int i = 0; i < itemNodes.getLength(); i++) {
                    final Element itemNode = (Element) itemNodes.item(i);

                    final NewsItem newsItem = new NewsItem();
                    newsItem.setCategoryName(categoryName);

                    newsItem.setTitle(xPath.evaluate("title", itemNode));
                    // Prefers content:encoded, matched by its qualified name because the XPath has
                    // no namespace context. A blank result, which includes a missing element,
                    // falls back to the plain description.
                    String description = xPath.evaluate("*[name()='content:encoded']", itemNode);

                    if (StringUtils.isBlank(description)) {
                        description = xPath.evaluate("description", itemNode);
                    }

                    newsItem.setDescription(description);
                    newsItem.setShortDescription(toShortDescription(description));
                    newsItem.setFullDescription(toFullDescription(description));
                    newsItem.setLink(xPath.evaluate("link", itemNode));
                    newsItem.setImageUrl(xPath.evaluate("image", itemNode));
                    newsItem.setPubdate(xPath.evaluate("pubdate", itemNode));
                    newsItem.setGuId(xPath.evaluate("guid", itemNode));

                    // Element names are case-sensitive, so pubdate is tried first and pubDate, the
                    // standard RSS spelling, is used only if the first is blank.
                    if (StringUtils.isBlank(newsItem.getPubdate())) {
                        newsItem.setPubdate(xPath.evaluate("pubDate", itemNode));
                    }

                    newsItemCategoryPairs.add(new Pair<>(newsItem, newsCategory));
                }
            }
            return newsItemCategoryPairs;
        } catch (Exception ex) {
            Log.e(TAG, String.format("Could not extract NewsItems from xml: %s; ExceptionMsg: %s", xml, ex), ex);
        }

        return Collections.emptyList();
    }

    /**
     * Removes every CR and LF, then trims. For example, CR LF, a space, "<p>Hi</p>" and LF becomes
     * "<p>Hi</p>". Null stays null.
     */
    private String toFullDescription(final String description) {
        if (description != null) {
            return description.replace("\n", "").replace("\r", "").trim();
        }
        return null;
    }

    /**
     * Flattens the text as toFullDescription does, turns the HTML into plain text, and keeps at
     * most the first 256 characters before trimming. A 300-character text is cut to 256; a
     * 10-character text is kept whole.
     */
    private String toShortDescription(String description) {
        description = toFullDescription(description);
        if (description != null) {
            description = Html.fromHtml(description).toString();
            int len = description.length();
            return description.substring(0, Math.min(256, len)).trim();
        }
        return null;
    }

    @Override
    public Void doInBackground(Void... v) {
        final String captionTile = newsModule.getCaptionTile();
        Log.d(TAG, String.format("Load NewsModule with CaptionTile: %s", captionTile));

        final List<NewsCategory> newsCategories = newsModule.getNewsCategories();
        Log.d(TAG, "LIST: " + newsCategories.toString());

        // Becomes false after the first published batch. If the first category fails, the true
        // flag goes to the next feed that succeeds.
        boolean isFirst = true;
        for (final NewsCategory newsCategory : newsCategories) {
            Log.d(TAG, String.format("Load RSS: %s", newsCategory));

            // Null entries in the category list are skipped after being logged above.
            if (newsCategory != null) {
                Call<ResponseBody> call = apiClient.getResponse(newsCategory.getUrl());

                try {
                    Response<ResponseBody> response = call.execute();

                    // Only an HTTP 200 with a body is parsed. Other 2xx codes, such as 204, are
                    // treated like failures and only logged.
                    if ((response != null) && (response.body() != null) && (response.code() == HttpURLConnection.HTTP_OK)) {
                        final List<Pair<NewsItem, NewsCategory>> newsItems =
                                extractNewsItems(response.body().string(), newsCategory);
                        // Queues the batch for onProgressUpdate on the UI thread; this thread
                        // moves on to the next category without waiting.
                        publishProgress(new Pair<>(isFirst, newsItems));
                        isFirst = false;
                    } else {
                        Log.w(TAG, String.format("Could not process Response '%s' from RSS Feed URL: %s",
                                response != null ? "Response Code: " + response.code() : "null", newsCategory));
                    }
                } catch (final Exception ex) {
                    Log.e(TAG, String.format("Could not process RSS Feed URL: %s; ExceptionMsg: %s", newsCategory, ex), ex);
                }
            }
        }

        return null;
    }

    @Override
    public void onProgressUpdate(Pair<Boolean, List<Pair<NewsItem, NewsCategory>>>... progress) {
        final Pair<Boolean, List<Pair<NewsItem, NewsCategory>>> listPair = progress[0];
        newsActivity.addNewsItems(listPair.first, listPair.second);
    }
}
