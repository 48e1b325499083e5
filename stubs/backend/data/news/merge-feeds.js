// Merge script for merged and local news feeds: the newest first, each article once.
function mergeFeeds(feeds, feedId) {
  var seen = {};
  var articles = [];
  feeds.forEach(function (feed) {
    (feed.articles || []).forEach(function (a) {
      if (a.type === "banner" || seen[a.id]) return;
      seen[a.id] = true;
      articles.push(a);
    });
  });
  articles.sort(function (a, b) { return (b.date || "").localeCompare(a.date || ""); });
  return {section: {name: feedId || "merged"}, articles: articles};
}
