/*
 * Answers of the service stand-in (see ServiceStandIn): stands in for the web service's replies and
 * the quote service's replies, worked out from each request and stubs/service/data.json. The
 * figures of an analysis (value price, grades, statements, news) are the data file's; the
 * service's own analysis is not rebuilt. Watch lists are kept per account in memory and change
 * with each edit; feedback is recorded. Field names are those of the app's model classes, dates
 * are in the WCF JSON form "/Date(ms+0000)/".
 */
package stub.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stub.service.ServiceStandIn.Reply;

/**
 * Each request is routed by its path. answer handles the Common.svc, S2OUser.svc and
 * StockAnalyzer.svc operations, and answerQuotes handles the YQL quote lookup. Both are
 * synchronized, so only one request at a time reads or edits the shared watch lists, feedback and
 * AsOfDate counter. Before routing, each one rereads the data file if the reset system property no
 * longer matches the value seen at the last load. That drops the in-memory watch-list edits and
 * empties the recorded feedback list. Instruments are matched by country code and identifier,
 * ignoring case, through find. Prices and chart closes are multiplied by the instrument's
 * ExchangeRate and rounded to cents. Quote and price dates come from lastClose, the latest 4:00pm
 * New York weekday close before now.
 */
final class ServiceData {
    /** No HTML escaping: the app strips backslashes from some replies, "\u003d" would not survive. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter QUOTE_TIME = DateTimeFormatter.ofPattern("h:mma", Locale.US);
    private static final DateTimeFormatter GROUP_DATE = DateTimeFormatter.ofPattern("EEEE, MMM d", Locale.US);
    private static final DateTimeFormatter NEWS_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    private static final String XML_STRING_START =
            "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">";
    private static final Pattern QUOTED_SYMBOL = Pattern.compile("\"([^\"]*)\"");

    private final String dataPath;
    private JsonObject data;
    private List<JsonObject> instruments;
    private List<Account> accounts;
    private List<JsonObject> feedback;
    private int nextWatchListId;
    private long lastAsOfDate;
    private String resetGeneration;

    private static final class Account {
        JsonObject json;
        List<WatchList> watchLists = new ArrayList<>();
    }

    private static final class WatchList {
        int id;
        String name;
        long asOfDate;
        List<JsonObject> items = new ArrayList<>();
    }

    ServiceData(String dataPath) throws IOException {
        this.dataPath = dataPath;
        load();
    }

    /** (Re)reads the data file: instruments, accounts and their watch lists as the file has them. */
    private void load() throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataPath)), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        instruments = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray("Instruments")) {
            instruments.add(item.getAsJsonObject());
        }
        lastAsOfDate = Instant.now().toEpochMilli();
        nextWatchListId = 1;
        accounts = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray("Accounts")) {
            Account account = new Account();
            account.json = item.getAsJsonObject();
            for (JsonElement wl : account.json.getAsJsonArray("WatchLists")) {
                WatchList watchList = new WatchList();
                watchList.id = wl.getAsJsonObject().get("ID").getAsInt();
                watchList.name = str(wl.getAsJsonObject(), "Name");
                watchList.asOfDate = lastAsOfDate;
                for (JsonElement ref : wl.getAsJsonObject().getAsJsonArray("Items")) {
                    JsonObject instrument = find(ref.getAsJsonObject());
                    if (instrument != null) {
                        watchList.items.add(instrument);
                    }
                }
                account.watchLists.add(watchList);
                nextWatchListId = Math.max(nextWatchListId, watchList.id + 1);
            }
            accounts.add(account);
        }
        feedback = new ArrayList<>();
        resetGeneration = System.getProperty(ServiceStandIn.RESET_PROPERTY, "0");
    }

    // ---------------------------------------------------------------- the web service (port 50777)

    synchronized Reply answer(String method, List<String> path, Map<String, String> query, String body,
            String host) throws IOException {
        if (!resetGeneration.equals(System.getProperty(ServiceStandIn.RESET_PROPERTY, "0"))) {
            load();
        }
        if (path.size() < 3 || !"Http".equals(path.get(1)) && !"Img".equals(path.get(1))) {
            return Reply.error(404, "No such service address");
        }
        String service = path.get(0);
        String operation = path.get(2);
        List<String> keys = path.subList(3, path.size());
        if ("StockAnalyzer.svc".equals(service) && "Img".equals(path.get(1))) {
            return "GET".equals(method) ? priceChartImage(path.subList(2, path.size())) : Reply.error(405, "GET only");
        }
        if ("StockAnalyzer.svc".equals(service) && "InstrPriceChartGet".equals(operation)) {
            if (!"GET".equals(method)) {
                return Reply.error(405, "GET only");
            }
            if (!isAppKey(query.get("appID"))) {
                return Reply.error(401, "Unknown application key");
            }
            return priceChartData(query);
        }
        if (!"POST".equals(method)) {
            return Reply.error(405, "POST only");
        }
        if (keys.isEmpty() || !isAppKey(keys.get(0))) {
            return Reply.error(401, "Unknown application key");
        }
        JsonObject request = body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        switch (service) {
            case "Common.svc":
                return common(operation, request);
            case "S2OUser.svc":
                return user(operation, keys, request);
            case "StockAnalyzer.svc":
                return analyzer(operation, request, host);
            default:
                return Reply.error(404, "No such service");
        }
    }

    private boolean isAppKey(String key) {
        for (JsonElement item : data.getAsJsonArray("AppKeys")) {
            if (item.getAsString().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private Reply common(String operation, JsonObject request) {
        switch (operation) {
            case "AppSettings":
                return Reply.json(GSON.toJson(data.get("AppSettings")));
            case "VideoTutorials":
                return Reply.json(GSON.toJson(data.get("Tutorials")));
            case "MktNews": {
                JsonArray news = new JsonArray();
                LocalDate today = LocalDate.now();
                for (JsonElement item : data.getAsJsonArray("News")) {
                    JsonObject source = item.getAsJsonObject();
                    JsonObject entry = new JsonObject();
                    entry.addProperty("Title", str(source, "Title"));
                    entry.addProperty("PubDateAsString",
                            today.minusDays(source.get("DaysAgo").getAsInt()).format(NEWS_DATE));
                    entry.addProperty("SourceName", str(source, "SourceName"));
                    entry.addProperty("Summary", str(source, "Summary"));
                    entry.addProperty("Url", str(source, "Url"));
                    news.add(entry);
                }
                return Reply.json(GSON.toJson(news));
            }
            case "Feedback": {
                // Accepted when it has a text; the app checks the e-mail and the text before sending.
                if (str(request, "body").trim().isEmpty()) {
                    return Reply.json("false");
                }
                feedback.add(request);
                System.setProperty(ServiceStandIn.FEEDBACK_PROPERTY, GSON.toJson(feedback));
                return Reply.json("true");
            }
            default:
                return Reply.error(404, "No such operation");
        }
    }

    // ---------------------------------------------------------------- S2OUser.svc

    private Reply user(String operation, List<String> keys, JsonObject request) {
        if ("Authenticate".equals(operation)) {
            for (Account account : accounts) {
                if (str(account.json, "UserName").equals(str(request, "userName"))
                        && str(account.json, "Password").equals(str(request, "userPassword"))) {
                    return Reply.json(GSON.toJson(str(account.json, "SiteKey")));
                }
            }
            return Reply.json("\"\"");
        }
        Account account = keys.size() < 2 ? null : accountBySiteKey(keys.get(1));
        if (account == null) {
            return Reply.error(401, "Unknown site key");
        }
        switch (operation) {
            case "AppSettings": {
                JsonArray settings = new JsonArray();
                for (JsonElement item : account.json.getAsJsonArray("Settings")) {
                    settings.add(item);
                }
                boolean paid = "true".equals(System.getProperty(
                        ServiceStandIn.PAID_PROPERTY_PREFIX + str(account.json, "UserName")));
                settings.add(setting("IsWLAvailable", paid ? "true" : "false"));
                return Reply.json(GSON.toJson(settings));
            }
            case "WLGet": {
                JsonArray lists = new JsonArray();
                for (WatchList watchList : account.watchLists) {
                    JsonObject item = new JsonObject();
                    item.addProperty("Name", watchList.name);
                    item.addProperty("ID", watchList.id);
                    item.addProperty("AsOfDate", wcfDate(watchList.asOfDate));
                    item.addProperty("NumberOfInstr", watchList.items.size());
                    lists.add(item);
                }
                JsonObject reply = new JsonObject();
                reply.add("ItemList", lists);
                return Reply.json(GSON.toJson(reply));
            }
            case "WLContentGet": {
                WatchList watchList = watchList(account, request);
                if (watchList == null) {
                    return Reply.error(404, "Watch list not found");
                }
                JsonArray items = new JsonArray();
                for (JsonObject instrument : watchList.items) {
                    items.add(instrumentJson(instrument));
                }
                JsonObject reply = new JsonObject();
                reply.add("ItemList", items);
                return Reply.json(GSON.toJson(reply));
            }
            case "WLAdd": {
                String name = str(request, "wlName").trim();
                if (name.isEmpty()) {
                    return editError("The watch list has no name.");
                }
                int limit = intSetting(account, "MaxWLLimit");
                if (account.watchLists.size() >= limit) {
                    return editError("The account has its " + limit + " watch lists already.");
                }
                WatchList watchList = new WatchList();
                watchList.id = nextWatchListId++;
                watchList.name = name;
                account.watchLists.add(watchList);
                return edited(watchList);
            }
            case "WLUpdate": {
                WatchList watchList = watchList(account, request);
                if (watchList == null) {
                    return editError("Watch list " + str(request, "wlID") + " not found.");
                }
                String name = str(request, "wlName").trim();
                if (name.isEmpty()) {
                    return editError("The watch list has no name.");
                }
                watchList.name = name;
                return edited(watchList);
            }
            case "WLDelete": {
                WatchList watchList = watchList(account, request);
                if (watchList == null) {
                    return editError("Watch list " + str(request, "wlID") + " not found.");
                }
                account.watchLists.remove(watchList);
                return edited(watchList);
            }
            case "WLContentAddUpdate": {
                WatchList watchList = watchList(account, request);
                if (watchList == null) {
                    return editError("Watch list " + str(request, "wlID") + " not found.");
                }
                JsonObject instrument = request.has("wlItem") && request.get("wlItem").isJsonObject()
                        ? find(request.getAsJsonObject("wlItem")) : null;
                if (instrument == null) {
                    return editError("Instrument not found.");
                }
                if (!watchList.items.contains(instrument)) {
                    int limit = intSetting(account, "MaxItemsPerWLLimit");
                    if (watchList.items.size() >= limit) {
                        return editError("The watch list has its " + limit + " instruments already.");
                    }
                    watchList.items.add(instrument);
                }
                return edited(watchList);
            }
            case "WLContentDelete": {
                WatchList watchList = watchList(account, request);
                if (watchList == null) {
                    return editError("Watch list " + str(request, "wlID") + " not found.");
                }
                JsonObject instrument = request.has("wlItem") && request.get("wlItem").isJsonObject()
                        ? find(request.getAsJsonObject("wlItem")) : null;
                if (instrument == null || !watchList.items.remove(instrument)) {
                    return editError("The instrument is not in the watch list.");
                }
                return edited(watchList);
            }
            case "EarningsCalendar": {
                List<JsonObject> held = new ArrayList<>();
                for (WatchList watchList : account.watchLists) {
                    held.addAll(watchList.items);
                }
                return earningsCalendar(held);
            }
            default:
                return Reply.error(404, "No such operation");
        }
    }

    private Account accountBySiteKey(String siteKey) {
        for (Account account : accounts) {
            if (str(account.json, "SiteKey").equals(siteKey)) {
                return account;
            }
        }
        return null;
    }

    private static int intSetting(Account account, String key) {
        for (JsonElement item : account.json.getAsJsonArray("Settings")) {
            if (key.equals(str(item.getAsJsonObject(), "Key"))) {
                return Integer.parseInt(str(item.getAsJsonObject(), "Value"));
            }
        }
        return Integer.MAX_VALUE;
    }

    private static WatchList watchList(Account account, JsonObject request) {
        if (!request.has("wlID")) {
            return null;
        }
        int id = request.get("wlID").getAsInt();
        for (WatchList watchList : account.watchLists) {
            if (watchList.id == id) {
                return watchList;
            }
        }
        return null;
    }

    /** A WatchListEditResponse after a change: the list gets a new AsOfDate. */
    private Reply edited(WatchList watchList) {
        watchList.asOfDate = newAsOfDate();
        JsonObject reply = new JsonObject();
        reply.addProperty("AsOfDate", wcfDate(watchList.asOfDate));
        reply.addProperty("IsError", false);
        reply.addProperty("Message", "");
        reply.addProperty("ID", Integer.toString(watchList.id));
        return Reply.json(GSON.toJson(reply));
    }

    private static Reply editError(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("AsOfDate", "");
        reply.addProperty("IsError", true);
        reply.addProperty("Message", message);
        reply.addProperty("ID", "");
        return Reply.json(GSON.toJson(reply));
    }

    /** Later than every AsOfDate given before, so each change is newer than the last. */
    private long newAsOfDate() {
        lastAsOfDate = Math.max(Instant.now().toEpochMilli(), lastAsOfDate + 1000);
        return lastAsOfDate;
    }

    // ---------------------------------------------------------------- StockAnalyzer.svc

    private Reply analyzer(String operation, JsonObject request, String host) {
        switch (operation) {
            case "InstrPrice": {
                JsonArray prices = new JsonArray();
                if (request.has("instrIDList")) {
                    for (JsonElement id : request.getAsJsonArray("instrIDList")) {
                        JsonObject instrument = find(id.getAsJsonObject());
                        if (instrument != null) {
                            prices.add(priceJson(instrument));
                        }
                    }
                }
                return Reply.json(GSON.toJson(prices));
            }
            case "InstrLookupAny": {
                String text = str(request, "searchString").trim().toLowerCase(Locale.ROOT);
                String country = str(request, "countryCode");
                int limit = request.has("rowLimit") ? request.get("rowLimit").getAsInt() : 50;
                JsonArray found = new JsonArray();
                if (!text.isEmpty()) {
                    List<JsonObject> matches = new ArrayList<>();
                    for (JsonObject instrument : instruments) {
                        if (!country.isEmpty() && !country.equalsIgnoreCase(str(instrument, "CountryCode"))) {
                            continue;
                        }
                        if (str(instrument, "Identifier").toLowerCase(Locale.ROOT).contains(text)
                                || str(instrument, "Name").toLowerCase(Locale.ROOT).contains(text)
                                || str(instrument, "YahooSymbol").toLowerCase(Locale.ROOT).contains(text)) {
                            matches.add(instrument);
                        }
                    }
                    // An identifier equal to the text first, then the order of the data file.
                    matches.sort(Comparator.comparingInt(
                            instrument -> str(instrument, "Identifier").equalsIgnoreCase(text) ? 0 : 1));
                    for (JsonObject instrument : matches) {
                        if (limit > 0 && found.size() >= limit) {
                            break;
                        }
                        found.add(instrumentJson(instrument));
                    }
                }
                return Reply.json(GSON.toJson(found));
            }
            case "InstrAnalysis": {
                JsonObject instrument = findIn(request, "instrID");
                if (instrument == null) {
                    return Reply.error(404, "Instrument not found");
                }
                return Reply.json(GSON.toJson(detailsJson(instrument)));
            }
            case "InstrPriceChartImgURL": {
                JsonObject instrument = findIn(request, "instrID");
                if (instrument == null) {
                    return Reply.json("\"\"");
                }
                int width = request.has("priceChartImgWidth") ? request.get("priceChartImgWidth").getAsInt() : 0;
                String url = String.format("https://%s/StockAnalyzer.svc/Img/%s/%s/%s/%d.png",
                        host == null || host.isEmpty() ? "api.valuesvc.example:" + ServiceStandIn.SERVICE_PORT : host,
                        str(instrument, "CountryCode"), str(instrument, "InstrType"),
                        str(instrument, "Identifier"), width);
                // WCF writes "/" as "\/" in a JSON string; the app strips the backslashes.
                return Reply.json("\"" + url.replace("/", "\\/") + "\"");
            }
            case "InstrGrowthRates": {
                JsonObject instrument = findIn(request, "instrID");
                if (instrument == null) {
                    return Reply.error(404, "Instrument not found");
                }
                JsonArray cells = new JsonArray();
                boolean historical = "true".equalsIgnoreCase(str(request, "isHistorical"));
                JsonObject rates = instrument.getAsJsonObject("GrowthRates");
                JsonObject table = rates == null ? null : rates.getAsJsonObject(historical ? "Historical" : "YearOverYear");
                if (table != null) {
                    JsonArray columns = table.getAsJsonArray("Columns");
                    // Grouped by row, as the app reads them.
                    for (JsonElement row : table.getAsJsonArray("Rows")) {
                        JsonArray rowCells = row.getAsJsonObject().getAsJsonArray("Cells");
                        for (int i = 0; i < rowCells.size() && i < columns.size(); i++) {
                            JsonObject cell = new JsonObject();
                            cell.addProperty("rName", str(row.getAsJsonObject(), "Name"));
                            cell.addProperty("cName", columns.get(i).getAsString());
                            cell.addProperty("Result", str(rowCells.get(i).getAsJsonObject(), "Result"));
                            cell.addProperty("ValueAsString", str(rowCells.get(i).getAsJsonObject(), "ValueAsString"));
                            cells.add(cell);
                        }
                    }
                }
                return Reply.json(GSON.toJson(cells));
            }
            case "InstrFinStatements": {
                JsonObject instrument = findIn(request, "instrID");
                if (instrument == null) {
                    return Reply.error(404, "Instrument not found");
                }
                boolean annual = request.has("isAnnual") && request.get("isAnnual").getAsBoolean();
                return Reply.json(GSON.toJson(statementsJson(instrument, annual)));
            }
            case "EarningsCalendar": {
                List<JsonObject> asked = new ArrayList<>();
                if (request.has("instrIDList")) {
                    for (JsonElement id : request.getAsJsonArray("instrIDList")) {
                        JsonObject instrument = find(id.getAsJsonObject());
                        if (instrument != null) {
                            asked.add(instrument);
                        }
                    }
                }
                return earningsCalendar(asked);
            }
            default:
                return Reply.error(404, "No such operation");
        }
    }

    /** InstrPriceChartGet: the price series, wrapped in the XML string element the app strips. */
    private Reply priceChartData(Map<String, String> query) {
        JsonObject id = new JsonObject();
        id.addProperty("CountryCode", query.getOrDefault("countryCode", ""));
        id.addProperty("Identifier", query.getOrDefault("identifier", ""));
        id.addProperty("InstrType", query.getOrDefault("instrType", ""));
        JsonObject instrument = find(id);
        if (instrument == null) {
            return Reply.error(404, "Instrument not found");
        }
        JsonObject chart = new JsonObject();
        chart.addProperty("Identifier", str(instrument, "Identifier"));
        chart.addProperty("CountryCode", str(instrument, "CountryCode"));
        chart.addProperty("Name", str(instrument, "Name"));
        chart.addProperty("CurrencyCode", str(instrument.getAsJsonObject("Analysis"), "CurrencyCode"));
        JsonArray prices = new JsonArray();
        List<LocalDate> dates = chartDates(instrument);
        double[] closes = closes(instrument);
        for (int i = 0; i < closes.length; i++) {
            JsonObject point = new JsonObject();
            point.addProperty("Date", dates.get(i).toString());
            point.addProperty("Close", closes[i]);
            prices.add(point);
        }
        chart.add("Prices", prices);
        return Reply.xml(XML_STRING_START + GSON.toJson(chart) + "</string>");
    }

    /** The PNG that InstrPriceChartImgURL points at: the closes as one line, of the asked width. */
    private Reply priceChartImage(List<String> keys) throws IOException {
        if (keys.size() != 4 || !keys.get(3).endsWith(".png")) {
            return Reply.error(404, "No such image");
        }
        JsonObject id = new JsonObject();
        id.addProperty("CountryCode", keys.get(0));
        id.addProperty("InstrType", keys.get(1));
        id.addProperty("Identifier", keys.get(2));
        JsonObject instrument = find(id);
        int width;
        try {
            width = Integer.parseInt(keys.get(3).substring(0, keys.get(3).length() - 4));
        } catch (NumberFormatException ex) {
            return Reply.error(404, "No such image");
        }
        if (instrument == null) {
            return Reply.error(404, "No such image");
        }
        width = Math.max(16, Math.min(width, 2048));
        int height = Math.max(8, width / 2);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x1f, 0x5f, 0xbf));
        g.setStroke(new BasicStroke(Math.max(1f, width / 300f)));
        double[] closes = closes(instrument);
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double close : closes) {
            min = Math.min(min, close);
            max = Math.max(max, close);
        }
        double span = max > min ? max - min : 1;
        int margin = Math.max(2, height / 10);
        int[] xs = new int[closes.length];
        int[] ys = new int[closes.length];
        for (int i = 0; i < closes.length; i++) {
            xs[i] = margin + (int) Math.round((width - 2.0 * margin) * i / Math.max(1, closes.length - 1));
            ys[i] = height - margin - (int) Math.round((height - 2.0 * margin) * (closes[i] - min) / span);
        }
        g.drawPolyline(xs, ys, closes.length);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.png(png.toByteArray());
    }

    private Reply earningsCalendar(List<JsonObject> asked) {
        LocalDate today = LocalDate.now();
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject instrument : asked) {
            LocalDate date = earningsDate(instrument, today);
            boolean seen = false;
            for (JsonObject entry : entries) {
                seen |= str(entry, "Identifier").equals(str(instrument, "Identifier"))
                        && str(entry, "CountryCode").equals(str(instrument, "CountryCode"));
            }
            if (date == null || seen) {
                continue;
            }
            int days = (int) ChronoUnit.DAYS.between(today, date);
            JsonObject entry = new JsonObject();
            entry.addProperty("Identifier", str(instrument, "Identifier"));
            entry.addProperty("InstrType", str(instrument, "InstrType"));
            entry.addProperty("CountryCode", str(instrument, "CountryCode"));
            entry.addProperty("Name", str(instrument, "Name"));
            entry.addProperty("ERDate", date.format(US_DATE));
            entry.addProperty("Group", days == 0 ? "Today" : days == 1 ? "Tomorrow" : date.format(GROUP_DATE));
            entry.addProperty("DaysTillEvent", days);
            entries.add(entry);
        }
        entries.sort(Comparator.comparingInt(entry -> entry.get("DaysTillEvent").getAsInt()));
        JsonArray reply = new JsonArray();
        for (JsonObject entry : entries) {
            reply.add(entry);
        }
        return Reply.json(GSON.toJson(reply));
    }

    // ---------------------------------------------------------------- Yahoo quotes (port 443)

    synchronized Reply answerQuotes(String method, List<String> path, Map<String, String> query) throws IOException {
        if (!resetGeneration.equals(System.getProperty(ServiceStandIn.RESET_PROPERTY, "0"))) {
            load();
        }
        if (!"GET".equals(method) || !String.join("/", path).equals("v1/public/yql")) {
            return Reply.error(404, "No such address");
        }
        // q is "select ... from yahoo.finance.quotes where symbol in ("GOOG","MSFT")"
        String q = query.getOrDefault("q", "");
        // Of the YQL statement, only the double-quoted symbols after the first " in " are read.
        // The table name, the selected fields and any other clause are ignored, and every quote
        // gets the same fixed set of fields.
        int in = q.toLowerCase(Locale.ROOT).indexOf(" in ");
        JsonArray quotes = new JsonArray();
        if (in >= 0) {
            Matcher symbols = QUOTED_SYMBOL.matcher(q.substring(in));
            ZonedDateTime tradeTime = lastClose().atZone(NEW_YORK);
            while (symbols.find()) {
                for (JsonObject instrument : instruments) {
                    if (str(instrument, "YahooSymbol").equalsIgnoreCase(symbols.group(1))) {
                        JsonObject price = instrument.getAsJsonObject("Price");
                        JsonObject quote = new JsonObject();
                        quote.addProperty("symbol", str(instrument, "YahooSymbol"));
                        quote.addProperty("LastTradePriceOnly", price.get("Price").getAsFloat());
                        quote.addProperty("Change", price.get("Change").getAsFloat());
                        quote.addProperty("ChangeinPercent",
                                String.format(Locale.US, "%+.2f%%", price.get("ChangePercent").getAsDouble()));
                        quote.addProperty("LastTradeDate", tradeTime.format(US_DATE));
                        quote.addProperty("LastTradeTime", tradeTime.format(QUOTE_TIME).toLowerCase(Locale.ROOT));
                        quotes.add(quote);
                        break;
                    }
                }
            }
        }
        JsonObject results = new JsonObject();
        results.add("quote", quotes);
        JsonObject inner = new JsonObject();
        inner.addProperty("count", quotes.size());
        inner.addProperty("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        inner.addProperty("lang", "en-US");
        inner.add("results", quotes.size() == 0 ? null : results);
        JsonObject reply = new JsonObject();
        reply.add("query", inner);
        return Reply.json(GSON.toJson(reply));
    }

    // ---------------------------------------------------------------- JSON of the model classes

    /** Instrument: CountryCode, Identifier, InstrType, Exchange, Name, ExchangeRate, AltIdentifiers, YahooSymbol. */
    private static JsonObject instrumentJson(JsonObject instrument) {
        JsonObject json = new JsonObject();
        for (String key : new String[] {"CountryCode", "Identifier", "InstrType", "Exchange", "Name"}) {
            json.addProperty(key, str(instrument, key));
        }
        json.addProperty("ExchangeRate", instrument.get("ExchangeRate").getAsFloat());
        json.addProperty("AltIdentifiers", str(instrument, "AltIdentifiers"));
        json.addProperty("YahooSymbol", str(instrument, "YahooSymbol"));
        return json;
    }

    /** InstrumentPrice: the instrument with its price in the service's currency (Price x ExchangeRate). */
    private JsonObject priceJson(JsonObject instrument) {
        JsonObject json = instrumentJson(instrument);
        JsonObject price = instrument.getAsJsonObject("Price");
        double rate = instrument.get("ExchangeRate").getAsDouble();
        json.addProperty("MktPrice_Date", wcfDate(lastClose().toEpochMilli()));
        json.addProperty("MktPrice_DateSpecified", true);
        json.addProperty("MktPrice_Price", round2(price.get("Price").getAsDouble() * rate));
        json.addProperty("MktPrice_Change", round2(price.get("Change").getAsDouble() * rate));
        json.addProperty("MktPrice_ChangePercent", price.get("ChangePercent").getAsDouble());
        json.addProperty("MktPrice_Volume", price.get("Volume").getAsLong());
        json.addProperty("MktPrice_VolumeAvg", price.get("VolumeAvg").getAsLong());
        addSpecified(json, "MktPrice_Price", "MktPrice_Change", "MktPrice_ChangePercent", "MktPrice_Volume",
                "MktPrice_VolumeAvg");
        return json;
    }

    /** InstrumentDetails: the instrument, the data file's analysis and the technicals from its prices. */
    private JsonObject detailsJson(JsonObject instrument) {
        JsonObject json = instrumentJson(instrument);
        JsonObject analysis = instrument.getAsJsonObject("Analysis").deepCopy();
        for (Map.Entry<String, JsonElement> entry : analysis.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        if (json.has("MktCapValue")) {
            addSpecified(json, "MktCapValue");
        }
        LocalDate earnings = earningsDate(instrument, LocalDate.now());
        json.addProperty("NextEarningsDate", earnings == null ? "" : earnings.format(US_DATE));
        if (json.has("ValuePrice")) {
            addSpecified(json.getAsJsonObject("ValuePrice"));
        }
        if (json.has("Fundamentals")) {
            JsonObject fundamentals = json.getAsJsonObject("Fundamentals");
            for (JsonElement ratio : fundamentals.getAsJsonArray("FinRatios")) {
                addSpecified(ratio.getAsJsonObject());
            }
            addSpecified(fundamentals.getAsJsonObject("GrowthGrade_Hist"));
            addSpecified(fundamentals.getAsJsonObject("GrowthGrade_YOY"));
        }
        JsonObject technicals = json.has("Technicals") ? json.getAsJsonObject("Technicals") : new JsonObject();
        JsonObject price = priceJson(instrument);
        for (String key : new String[] {"MktPrice_Price", "MktPrice_Change", "MktPrice_ChangePercent",
                "MktPrice_Volume", "MktPrice_VolumeAvg", "MktPrice_Date"}) {
            technicals.add(key, price.get(key));
        }
        technicals.addProperty("MktPrice_VolumeAsString", volume(price.get("MktPrice_Volume").getAsLong()));
        technicals.addProperty("MktPrice_VolumeAvgAsString", volume(price.get("MktPrice_VolumeAvg").getAsLong()));
        // 52 weeks: the month-end closes of the last year and the current price.
        double[] closes = closes(instrument);
        double high = -Double.MAX_VALUE;
        double low = Double.MAX_VALUE;
        for (int i = Math.max(0, closes.length - 13); i < closes.length; i++) {
            high = Math.max(high, closes[i]);
            low = Math.min(low, closes[i]);
        }
        double current = price.get("MktPrice_Price").getAsDouble();
        technicals.addProperty("MktPrice_52WkHi", high);
        technicals.addProperty("MktPrice_52WkLo", low);
        technicals.addProperty("MktPrice_52WkPricePercent",
                high > low ? round2((current - low) * 100 / (high - low)) : 100);
        addSpecified(technicals);
        technicals.addProperty("MktPrice_DateSpecified", true);
        json.add("Technicals", technicals);
        return json;
    }

    /** The statements of one period, as assets/FinStatements.html reads them. */
    private static JsonObject statementsJson(JsonObject instrument, boolean annual) {
        JsonObject json = new JsonObject();
        json.addProperty("Identifier", str(instrument, "Identifier"));
        json.addProperty("CountryCode", str(instrument, "CountryCode"));
        json.addProperty("Name", str(instrument, "Name"));
        json.addProperty("IsAnnual", annual);
        JsonObject statements = instrument.getAsJsonObject("Statements");
        JsonObject period = statements == null ? null : statements.getAsJsonObject(annual ? "Annual" : "Quarterly");
        json.addProperty("CurrencyCode", statements == null ? "" : str(statements, "CurrencyCode"));
        json.addProperty("Units", statements == null ? "" : str(statements, "Units"));
        for (String key : new String[] {"Periods", "incomeSt", "balanceSheet", "cashFlowSt"}) {
            json.add(key, period != null && period.has(key) ? period.get(key) : new JsonArray());
        }
        return json;
    }

    private static JsonObject setting(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty("Key", key);
        json.addProperty("Value", value);
        return json;
    }

    /** Adds "<name>Specified": true for the numbers named, or for every number when none is named. */
    private static void addSpecified(JsonObject json, String... names) {
        List<String> keys = new ArrayList<>();
        if (names.length == 0) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                    keys.add(entry.getKey());
                }
            }
        } else {
            for (String name : names) {
                keys.add(name);
            }
        }
        for (String key : keys) {
            json.add(key + "Specified", new JsonPrimitive(true));
        }
    }

    // ---------------------------------------------------------------- the data

    /** The instrument with the id's country and identifier (and type, when given), or null. */
    private JsonObject find(JsonObject id) {
        for (JsonObject instrument : instruments) {
            if (str(instrument, "CountryCode").equalsIgnoreCase(str(id, "CountryCode"))
                    && str(instrument, "Identifier").equalsIgnoreCase(str(id, "Identifier"))
                    && (str(id, "InstrType").isEmpty()
                            || str(instrument, "InstrType").equalsIgnoreCase(str(id, "InstrType")))) {
                return instrument;
            }
        }
        return null;
    }

    private JsonObject findIn(JsonObject request, String key) {
        return request.has(key) && request.get(key).isJsonObject() ? find(request.getAsJsonObject(key)) : null;
    }

    /** The next earnings date: NextEarningsInDays from today, or NextEarningsDate (yyyy-MM-dd); null if none or past. */
    private static LocalDate earningsDate(JsonObject instrument, LocalDate today) {
        LocalDate date = null;
        if (instrument.has("NextEarningsInDays")) {
            date = today.plusDays(instrument.get("NextEarningsInDays").getAsLong());
        } else if (instrument.has("NextEarningsDate")) {
            date = LocalDate.parse(str(instrument, "NextEarningsDate"));
        }
        return date == null || date.isBefore(today) ? null : date;
    }

    /** The last close of the New York market before now: 4:00pm on a weekday. */
    private static Instant lastClose() {
        ZonedDateTime now = ZonedDateTime.now(NEW_YORK);
        ZonedDateTime close = now.toLocalDate().atTime(16, 0).atZone(NEW_YORK);
        if (now.isBefore(close)) {
            close = close.minusDays(1);
        }
        // Only Saturdays and Sundays are skipped here. A weekday when the New York exchanges are
        // closed for a holiday still counts as a trading close, unlike on the real market.
        while (close.getDayOfWeek() == DayOfWeek.SATURDAY || close.getDayOfWeek() == DayOfWeek.SUNDAY) {
            close = close.minusDays(1);
        }
        return close.toInstant();
    }

    /** The chart's closes in the service's currency; the last one is the current price. */
    private static double[] closes(JsonObject instrument) {
        JsonArray chart = instrument.getAsJsonArray("Chart");
        double rate = instrument.get("ExchangeRate").getAsDouble();
        double[] closes = new double[chart.size()];
        for (int i = 0; i < closes.length; i++) {
            closes[i] = round2(chart.get(i).getAsDouble() * rate);
        }
        return closes;
    }

    /** Month ends before the last close, then the day of the last close. */
    private static List<LocalDate> chartDates(JsonObject instrument) {
        int count = instrument.getAsJsonArray("Chart").size();
        LocalDate last = lastClose().atZone(NEW_YORK).toLocalDate();
        List<LocalDate> dates = new ArrayList<>();
        for (int i = count - 1; i > 0; i--) {
            dates.add(YearMonth.from(last).minusMonths(i).atEndOfMonth());
        }
        dates.add(last);
        return dates;
    }

    private static String wcfDate(long millis) {
        return "/Date(" + millis + "+0000)/";
    }

    private static String volume(long volume) {
        if (volume >= 1_000_000_000L) {
            return String.format(Locale.US, "%.2fB", volume / 1e9);
        }
        if (volume >= 1_000_000L) {
            return String.format(Locale.US, "%.2fM", volume / 1e6);
        }
        if (volume >= 1_000L) {
            return String.format(Locale.US, "%.1fK", volume / 1e3);
        }
        return Long.toString(volume);
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
