/*
 * Shows the analysis of one instrument as a single ListView split into sections: general info,
 * fundamentals, annual and quarterly statement links, value price, technicals and external links.
 * onCreateView picks the StockItem and calls Refresh, which fetches InstrumentDetails through
 * StockAnalyzerHelper and then tells the inner adapter to rebuild its rows. Until that data
 * arrives, the company name row is the only row listed. The adapter turns a flat row position into
 * a section and cell type by subtracting section sizes in a fixed order, and itemClicked repeats
 * that arithmetic to pick an action, so a change to any section's size or order must be made in
 * getItemViewType, the Prepare methods and itemClicked together. The fields that rebuild the
 * screen are saved as a State object held by the application in onSaveInstanceState, and the
 * constructor copies them back.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.Models.BusinessSummaryInfo;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.FinRatio;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.GrowthRatesParam;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentDetails;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentID;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.ValuePrice;

import java.lang.reflect.Type;
import java.util.Date;

public class StockAnalyzerFragment extends Fragment implements RefreshInterface {

    /**
     * Snapshot of the four fields needed to rebuild the screen without a new request. As an inner
     * class, its constructor reads the enclosing fragment's fields at the moment it is built, so
     * it must be created from the instance being saved, as onSaveInstanceState does.
     */
    private class State {
        public StockItem stock;
        public InstrumentDetails stockData;
        public boolean AllowAddToList;
        public boolean IsStockIndex;

        public State()  {
            stock =  stockItem;
            stockData = instrumentDetails;
            AllowAddToList = allowAddToList;
            IsStockIndex = isStockIndex;
        }

        /**
         * Copies the snapshot into the given fragment, which can be a newer instance than the one
         * that made it; the constructor of StockAnalyzerFragment calls this before onCreateView
         * runs, so onCreateView sees the restored values.
         */
        public void Restore(StockAnalyzerFragment fragment) {
            fragment.stockItem = stock;
            fragment.instrumentDetails = stockData;
            fragment.allowAddToList = AllowAddToList;
            fragment.isStockIndex = IsStockIndex;
        }
    }

    /**
     * Reads instrumentDetails, stockItem, allowAddToList and isStockIndex from the enclosing
     * fragment on every call instead of caching them, so notifyDataSetChanged after any of them
     * changes is enough to recount and redraw rows. Each Get...RowsCount method gives one
     * section's size; getCount sums them, and getItemViewType, getView and the Prepare methods
     * walk a position through the sections in the order general, fundamentals, annual statements,
     * quarterly statements, value price, technicals, external links.
     */
    private class StockAnalyzerAdapter extends BaseAdapter {
        private static final int SECTION_GENERAL_INFO = 0;
        private static final int SECTION_GENERAL_ROWS_COUNT = 11;

        /**
         * Size of the top section: 11 rows with a next earnings date, one fewer when that date is
         * empty, one more when the add-to-list row is shown, and one fewer for an index, which
         * loses the business summary row. Example: a stock with no earnings date and add-to-list
         * allowed has 11 - 1 + 1 = 11 rows. With no data yet the section is the single company
         * name row.
         */
        public int GetGeneralSectionRowsCount() {
            if(instrumentDetails == null) {
                return 1;
            }

            int res = SECTION_GENERAL_ROWS_COUNT;
            //To remove 'Next Earning' section if data is absent
            if(instrumentDetails.NextEarningsDate.length() == 0) {
                res--;
            }

            if(allowAddToList) {
                res++;
            }

            if(isStockIndex) {
                res--;
            }

            return res;
        }

        private static final int SECTION_FUNDAMENTALS = 1;
        private static final int SECTION_FUNDAMENTALS_ROWS_COUNT = 2;
        /**
         * Header, the two growth-grade rows, then one row per FinRatio; five ratios give 2 + 5 + 1
         * = 8 rows.
         */
        public int GetFundamentalsSectionRowsCount() {
            if(instrumentDetails == null) {
                return 0;
            }

            int res = SECTION_FUNDAMENTALS_ROWS_COUNT;
            res += instrumentDetails.Fundamentals.FinRatios.size();

            res ++; //For header cell

            return res;
        }

        private static final int SECTION_VALUE_PRICE = 2;
        private static final int SECTION_VALUE_PRICE_ROWS_COUNT = 7;
        /**
         * Eight rows either way: header plus seven. With a non-empty ValuePrice.Note, row 1 is the
         * warning and rows 2 to 7 hold the six values; with an empty Note, rows 1 to 6 hold the
         * values and row 7 is the IRT info row.
         */
        public int GetValuePriceSectionRowsCount() {
            if(instrumentDetails == null) {
                return 0;
            }

            int res = SECTION_VALUE_PRICE_ROWS_COUNT;

            res ++; //For Info cell - ValuePrice (IRT)

            return res;
        }

        private static final int SECTION_STATEMENTS_ROWS_COUNT = 3;
        /**
         * Header plus three rows: balance sheet, cash flow and income statement, in that order.
         * getCount counts this twice, because an annual block and a quarterly block of the same
         * shape follow the fundamentals.
         */
        public int GetStatementsRowsCount() {
            if(instrumentDetails == null) {
                return 0;
            }

            int res = 1 + SECTION_STATEMENTS_ROWS_COUNT;
            return res;
        }

        private static final int SECTION_TECHNICALS = 3;
        private static final int SECTION_TECHNICALS_ROWS_COUNT = 8;
        /**
         * Header plus eight technicals rows. An index with add-to-list allowed gets an add-to-list
         * row at relative position 9, because an index has no external links section, which is
         * where that row sits for other instruments.
         */
        public int GetTechnicalsSectionRowsCount() {
            if(instrumentDetails == null) {
                return 0;
            }

            int res = SECTION_TECHNICALS_ROWS_COUNT;

            res ++; //For header cell

            if(isStockIndex && allowAddToList) {
                res ++;
            }

            return res;
        }

        private static final int SECTION_EXTERNAL_LINKS = 4;
        /**
         * With add-to-list allowed: header, one row per link, then the add-to-list row; just
         * header and add-to-list when ExtLinks is null. Without it: header plus links, or no rows
         * when ExtLinks is null. An empty non-null list still gives a lone header.
         */
        public int GetExternalLinksSectionRowsCount() {
            if(instrumentDetails == null) {
                return 0;
            }

            if(allowAddToList) {
                if (instrumentDetails.ExtLinks == null) {
                    return 2;
                }
                return instrumentDetails.ExtLinks.size() + 2;
            }

            if(instrumentDetails.ExtLinks == null) {
                return 0;
            }

            return instrumentDetails.ExtLinks.size() + 1;
        }

        @Override
        public int getCount() {
            // Example: a stock with an earnings date, no add-to-list, four ratios and two links
            // has 11 + 7 + 8 + 9 + 3 + 4 * 2 = 46 rows. An index with an earnings date and
            // add-to-list allowed has 11 general plus 10 technicals = 21 rows, because the other
            // sections are not listed.
            if(instrumentDetails == null) {
                return GetGeneralSectionRowsCount();
            }

            if(isStockIndex) {
                return GetGeneralSectionRowsCount() + GetTechnicalsSectionRowsCount();
            }

            return  GetGeneralSectionRowsCount() +
                    GetFundamentalsSectionRowsCount() +
                    GetValuePriceSectionRowsCount() +
                    GetTechnicalsSectionRowsCount() +
                    GetExternalLinksSectionRowsCount() +
                    GetStatementsRowsCount() * 2;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no model object, so the position itself is returned.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The id is the layout resource of the row's cell type, so all rows of one type share
            // an id.
            int cellType = getItemViewType(position);
            return GetLayoutID(cellType);
        }

        /**
         * Cell types; GetLayoutID maps each one to a layout, and getViewTypeCount must stay above
         * the largest value.
         */
        private static final int CELL_HEADER = 0;
        private static final int CELL_COMPANY_NAME = 1;
        private static final int CELL_LATEST_PRICE = 2;
        private static final int CELL_PRICE_CHANGE = 3;
        private static final int CELL_52_WEEK_RANGE = 4;
        private static final int CELL_TECHNICAL_INFO_TEXT = 5;
        private static final int CELL_TECHNICAL_INFO_IMAGE = 6;
        private static final int CELL_YEAR_PRICES = 7;
        private static final int CELL_SIMPLE = 8;
        private static final int CELL_SIMPLE_INFO = 9;
        private static final int CELL_SPACER = 10;
        private static final int CELL_FUNDAMENTAL_SELECTABLE = 11;
        private static final int CELL_FUNDAMENTAL = 12;
        private static final int CELL_VALUE_PRICE_WARNING = 13;
        private static final int CELL_PRICE_CHART = 14;
        private static final int CELL_ADD_TO_LIST = 15;

        @Override
        public int getItemViewType(int position) {
            // Kept for the log messages, because position is shifted below.
            int originalPosition = position;
            // General rows are mapped onto fixed slots: 0 add-to-list, 1 company name, 2 year
            // prices, 3 to 10 simple key/value rows, 11 business summary. The row count decides
            // how many of these slots actually appear.
            if(position < GetGeneralSectionRowsCount()) {
                // Without an add-to-list row, or before data arrives, the list starts at slot 1,
                // so position 0 becomes the company name cell.
                if(instrumentDetails == null || !allowAddToList) {
                    position++;
                }

                //Correct position based on General section removed rows
                if(instrumentDetails != null) {
                    if(instrumentDetails.NextEarningsDate.length() == 0) {
                        // With no next earnings date, one simple row is missing, so positions that
                        // reach slot 9 move ahead one slot. Example: no add-to-list and no
                        // earnings date make position 9 slot 10 and then slot 11, the business
                        // summary.
                        if(position >= 9) {
                            position++; //Skip next earning row
                        }
                    }
                }

                switch (position) {
                    case 0:
                        return CELL_ADD_TO_LIST;
                    case 1:
                        return CELL_COMPANY_NAME;
                    case 2:
                        return CELL_YEAR_PRICES;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        return CELL_SIMPLE;
                    case 11:
                        return CELL_SIMPLE_INFO;
                    default:
                        // An unexpected slot is logged with both the shifted and the original
                        // position and drawn as a spacer.
                        PublicConst.LogPrint("StockAnalyzerFragment.getItemViewType not found cell General Section for position " + position + " : " + originalPosition, null);
                        return CELL_SPACER;
                }
            }

            // Position counted from the first row after the general section.
            int relativePosition = position - GetGeneralSectionRowsCount();
            // An index lists technicals straight after general. The sizes of the skipped sections
            // are added here and subtracted again by the chain below, so the position lands in the
            // technicals block. Example: an index with an earnings date and no add-to-list puts
            // position 10 at technicals row 0, the header.
            if(isStockIndex) {
                relativePosition += GetFundamentalsSectionRowsCount() + GetValuePriceSectionRowsCount() + GetStatementsRowsCount() + GetStatementsRowsCount();
            }
            // Fundamentals: header, then two growth-grade rows that open the growth rate screens,
            // then ratios.
            if(relativePosition < GetFundamentalsSectionRowsCount()) {
                if (relativePosition == 0) {
                    return CELL_HEADER;
                }
                if (relativePosition == 1 || relativePosition == 2) {
                    return CELL_FUNDAMENTAL_SELECTABLE;
                }
                return CELL_FUNDAMENTAL;
            }

            relativePosition = relativePosition - GetFundamentalsSectionRowsCount();
            // Annual statements block. The next check handles the quarterly block, which has the
            // same layout.
            if (relativePosition < GetStatementsRowsCount()) {
                if (relativePosition == 0) {
                    return CELL_HEADER;
                }
                return CELL_SIMPLE_INFO;
            }

            relativePosition = relativePosition - GetStatementsRowsCount();
            if (relativePosition < GetStatementsRowsCount()) {
                if (relativePosition == 0) {
                    return CELL_HEADER;
                }
                return CELL_SIMPLE_INFO;
            }

            relativePosition = relativePosition - GetStatementsRowsCount();
            if(relativePosition < GetValuePriceSectionRowsCount()) {
                if (relativePosition == 0) {
                    return CELL_HEADER;
                }
                // A non-empty Note puts the warning at row 1 and pushes the six values to rows 2
                // to 7, leaving no IRT info row. With an empty Note the values take rows 1 to 6
                // and row 7 is the info row.
                if(instrumentDetails.ValuePrice.Note.length() > 0) {
                    if (relativePosition == 1) {
                        return CELL_VALUE_PRICE_WARNING;
                    }
                    return CELL_FUNDAMENTAL;
                } else {
                    if(relativePosition == 7) {
                        return CELL_SIMPLE_INFO;
                    }
                    return CELL_FUNDAMENTAL;
                }
            }

            relativePosition = relativePosition - GetValuePriceSectionRowsCount();
            if(relativePosition < GetTechnicalsSectionRowsCount()) {
                // Technicals rows in order: header, latest price, price change, 52-week range,
                // volume, average volume, market stage image, alert text, price chart, and for an
                // index with add-to-list allowed, the add-to-list row.
                switch (relativePosition) {
                    case 0:
                        return CELL_HEADER;
                    case 1:
                        return CELL_LATEST_PRICE;
                    case 2:
                        return CELL_PRICE_CHANGE;
                    case 3:
                        return CELL_52_WEEK_RANGE;
                    case 4:
                    case 5:
                        return CELL_SIMPLE;
                    case 6:
                        return CELL_TECHNICAL_INFO_IMAGE;
                    case 7:
                        return CELL_TECHNICAL_INFO_TEXT;
                    case 8:
                        return CELL_PRICE_CHART;
                    case 9:
                        return CELL_ADD_TO_LIST;
                    default:
                        PublicConst.LogPrint("StockAnalyzerFragment.getItemViewType not found cell Technicals Section for position " + relativePosition + " : " + originalPosition, null);
                        return CELL_SPACER;
                }
            }

            relativePosition = relativePosition - GetTechnicalsSectionRowsCount();
            // External links: row 0 is the header and rows 1 to n are links. With add-to-list
            // allowed, the row after the last link, or row 1 when ExtLinks is null, is the
            // add-to-list row. Example: two links give header, link, link and add-to-list at
            // relative positions 0 to 3.
            if(relativePosition > 0 && allowAddToList) {
                if (instrumentDetails.ExtLinks == null || instrumentDetails.ExtLinks.size() < relativePosition) {
                    return CELL_ADD_TO_LIST;
                }
            }
            if (relativePosition == 0) {
                return CELL_HEADER;
            }
            return CELL_SIMPLE_INFO;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every value returned by getItemViewType to be below this count, so
            // adding a cell type above 15 means raising it.
            return 16; //By max index in previous defined cells
        }

        /**
         * Any type without a case, CELL_SPACER included, gets the spacer layout.
         */
        private int GetLayoutID(int type) {
            switch(type) {
                case CELL_HEADER:
                    return R.layout.sa_header_cell;

                case CELL_COMPANY_NAME:
                    return R.layout.sa_company_name_cell;

                case CELL_LATEST_PRICE:
                    return R.layout.sa_latest_price_cell;

                case CELL_PRICE_CHANGE:
                    return R.layout.sa_price_change_cell;

                case CELL_52_WEEK_RANGE:
                    return R.layout.sa_52_week_range_cell;

                case CELL_TECHNICAL_INFO_TEXT:
                    return R.layout.sa_technical_info_text_cell;

                case CELL_TECHNICAL_INFO_IMAGE:
                    return R.layout.sa_technical_info_image_cell;

                case CELL_YEAR_PRICES:
                    return R.layout.sa_year_prices_cell;

                case CELL_SIMPLE:
                    return R.layout.sa_simple_cell;

                case CELL_SIMPLE_INFO:
                    return R.layout.sa_simple_info_cell;

                case CELL_FUNDAMENTAL_SELECTABLE:
                    return  R.layout.sa_fundamental_selectable_cell;

                case CELL_FUNDAMENTAL:
                    return  R.layout.sa_fundamental_cell;

                case CELL_VALUE_PRICE_WARNING:
                    return  R.layout.sa_value_price_warning_cell;

                case CELL_PRICE_CHART:
                    return R.layout.sa_price_chart_cell;

                case CELL_ADD_TO_LIST:
                    return R.layout.sa_add_to_list;
            }

            return R.layout.sa_spacer_cell;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cellType = getItemViewType(position);
            int layoutID = GetLayoutID(cellType);
            // Each inflated row gets its layout resource as its view id, so a recycled view is
            // reused only when it came from the same layout; otherwise it is dropped and a fresh
            // row is inflated.
            if(convertView != null && convertView.getId() != layoutID) {
                convertView = null;
            }

            if (convertView == null) {
                // The row is inflated with no parent and then tagged with setId, which is what the
                // reuse check above compares.
                convertView = getActivity().getLayoutInflater().inflate(layoutID, null);
                convertView.setId(layoutID);
            }

            // Add-to-list, value price warning and spacer cells have no case here, so they show
            // only what their layouts contain.
            switch(cellType) {
                case CELL_HEADER:
                    PrepareHeaders(convertView, position);
                    break;

                case CELL_COMPANY_NAME:
                    TextView companyNameValue = (TextView)convertView.findViewById(R.id.companyName);
                    companyNameValue.setText(stockItem.Name);
                    break;

                case CELL_LATEST_PRICE:
                    TextView latePriceValue = (TextView)convertView.findViewById(R.id.value);
                    // %#.2f always prints two decimals in the default locale; for example, 12.5
                    // becomes 12.50.
                    latePriceValue.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_Price));
                    break;

                case CELL_PRICE_CHANGE:
                    PreparePriceChangeCell(convertView, position);
                    break;

                case CELL_52_WEEK_RANGE:
                    TextView headerText = (TextView)convertView.findViewById(R.id.header);
                    headerText.setText(getResources().getString(R.string.sa_52WeekRangeHeader));

                    TextView lowText = (TextView)convertView.findViewById(R.id.low_price);
                    lowText.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_52WkLo));

                    TextView highText = (TextView)convertView.findViewById(R.id.high_price);
                    highText.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_52WkHi));

                    ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.value_block);
                    // The percentage is truncated to an int for the bar; for example, 57.9 gives
                    // 57.
                    progressBar.setProgress((int)instrumentDetails.Technicals.MktPrice_52WkPricePercent);
                    break;

                case CELL_TECHNICAL_INFO_TEXT:
                    headerText = (TextView)convertView.findViewById(R.id.header);
                    headerText.setText(getResources().getString(R.string.sa_TIAlertHeader));

                    TextView infoText = (TextView)convertView.findViewById(R.id.value);
                    infoText.setText(instrumentDetails.Technicals.AlertCumulative);
                    break;

                case CELL_TECHNICAL_INFO_IMAGE:
                    headerText = (TextView)convertView.findViewById(R.id.header);
                    headerText.setText(getResources().getString(R.string.sa_MarketStageHeader));

                    ImageView marketStageImage = (ImageView)convertView.findViewById(R.id.value);
                    // Matches bear or bull ignoring case; any other value leaves whatever image
                    // the layout or a recycled row already holds.
                    if(instrumentDetails.Technicals.BullBearMarket.toLowerCase().equals("bear")) {
                        marketStageImage.setImageResource(R.drawable.bear);
                    } else if(instrumentDetails.Technicals.BullBearMarket.toLowerCase().equals("bull")){
                        marketStageImage.setImageResource(R.drawable.bull);
                    }
                    break;

                case CELL_YEAR_PRICES:
                    PrepareYearPriceCell(convertView, position);
                    break;

                case CELL_SIMPLE:
                    PrepareSimpleCell(convertView, position);
                    break;

                case CELL_SIMPLE_INFO:
                    PrepareSimpleInfoCell(convertView, position);
                    break;

                case CELL_FUNDAMENTAL_SELECTABLE:
                    PrepareFundamentalSelectableCell(convertView, position);
                    break;

                case CELL_FUNDAMENTAL:
                    PrepareFundamentalCell(convertView, position);
                    break;

                case CELL_PRICE_CHART:
                    headerText = (TextView)convertView.findViewById(R.id.header);
                    headerText.setText(getResources().getString(R.string.sa_PriceChartHeader));
                    break;
            }

            return convertView;
        }

        /**
         * Fills the combined price block in general slot 2 from instrumentDetails.Technicals:
         * price, change with arrow and green or red blocks, trade date, 52-week range, alert text
         * and market stage. The position argument is not used.
         */
        private void PrepareYearPriceCell(View convertView, int position) {

            TextView latePriceValue = (TextView) convertView.findViewById((R.id.latestPrice));
            latePriceValue.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_Price));

            TextView priceChangeText = (TextView) convertView.findViewById(R.id.price_change);
            priceChangeText.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_Change));

            TextView changePercentText = (TextView) convertView.findViewById(R.id.price_change_percent);
            // The percent is printed in its default string form plus a percent sign, so 1.5 shows
            // as 1.5%, unlike the signed two-decimal text Refresh stores in stockItem.
            changePercentText.setText(String.format("%s%%", instrumentDetails.Technicals.MktPrice_ChangePercent));

            TextView arrowText = (TextView) convertView.findViewById(R.id.arrow_text);

            View priceChangeLayout = convertView.findViewById(R.id.price_change_block);
            View decisionBlock = convertView.findViewById(R.id.decision_block);
            // A change of exactly zero counts as a rise and gets the up arrow and green blocks.
            if (instrumentDetails.Technicals.MktPrice_Change >= 0.0f) {
                arrowText.setText(getResources().getString(R.string.arrow_up));
                priceChangeLayout.setBackgroundResource(R.drawable.rounded_corner_green);
                decisionBlock.setBackgroundResource(R.drawable.rounded_small_corner_green);
            } else {
                arrowText.setText(getResources().getString(R.string.arrow_down));
                priceChangeLayout.setBackgroundResource(R.drawable.rounded_corner_red);
                decisionBlock.setBackgroundResource(R.drawable.rounded_small_corner_red);
            }

            TextView lastTradeDateText = (TextView) convertView.findViewById(R.id.last_trade_date);
            Date lastTradeDate = PublicConst.ConvertJsonStringToDate(instrumentDetails.Technicals.MktPrice_Date);
            // Dates earlier than PublicConst.NULL_DATE count as missing and hide the date line.
            // Otherwise it reads "as of" followed by the abbreviated month, day, two-digit year
            // and a 12-hour time with an am/pm marker, all taken from the same Date.
            if(lastTradeDate.before(PublicConst.NULL_DATE)) {
                lastTradeDateText.setVisibility(View.INVISIBLE);
            } else {
                lastTradeDateText.setText(String.format("as of %tb %td '%ty %tl:%tM %tp", lastTradeDate, lastTradeDate, lastTradeDate, lastTradeDate, lastTradeDate, lastTradeDate));
            }

            TextView lowText = (TextView) convertView.findViewById(R.id.low_price);
            lowText.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_52WkLo));

            TextView highText = (TextView) convertView.findViewById(R.id.high_price);
            highText.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_52WkHi));

            TextView alertCumulativeText = (TextView) convertView.findViewById(R.id.ti_alert_label);
            alertCumulativeText.setText(instrumentDetails.Technicals.AlertCumulative);

            ImageView bullBearImage = (ImageView) convertView.findViewById(R.id.bull_bear_image);
            // An empty market stage hides the image together with the price change and decision
            // blocks. Any non-empty value other than bull, in any case, shows the bear image.
            if(instrumentDetails.Technicals.BullBearMarket.length() == 0) {
                bullBearImage.setVisibility(View.INVISIBLE);
                priceChangeLayout.setVisibility(View.INVISIBLE);
                decisionBlock.setVisibility(View.INVISIBLE);
            } else {
                if (instrumentDetails.Technicals.BullBearMarket.toLowerCase().equals("bull")) {
                    bullBearImage.setImageResource(R.drawable.bull);
                } else {
                    bullBearImage.setImageResource(R.drawable.bear);
                }
            }

            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.value_block);
            progressBar.setProgress((int) instrumentDetails.Technicals.MktPrice_52WkPricePercent);
        }

        /**
         * Technicals-section version of the change display. It uses the same arrow and colour rule
         * as PrepareYearPriceCell but has no decision block, and it always shows the date with no
         * NULL_DATE check.
         */
        private void PreparePriceChangeCell(View convertView, int position) {
            TextView headerText = (TextView)convertView.findViewById(R.id.header);
            headerText.setText(R.string.sa_PriceChangeHeader);

            TextView priceChangeText = (TextView)convertView.findViewById(R.id.price_change);
            priceChangeText.setText(String.format("%#.2f", instrumentDetails.Technicals.MktPrice_Change));

            TextView changePercentText = (TextView)convertView.findViewById(R.id.price_change_percent);
            changePercentText.setText(String.format("%s%%", instrumentDetails.Technicals.MktPrice_ChangePercent));

            TextView arrowText = (TextView)convertView.findViewById(R.id.arrow_text);

            View priceChangeLayout = convertView.findViewById(R.id.price_change_block);
            if(instrumentDetails.Technicals.MktPrice_Change >= 0.0f) {
                arrowText.setText(getResources().getString(R.string.arrow_up));
                priceChangeLayout.setBackgroundResource(R.drawable.rounded_corner_green);
            } else {
                arrowText.setText(getResources().getString(R.string.arrow_down));
                priceChangeLayout.setBackgroundResource(R.drawable.rounded_corner_red);
            }

            TextView lastTradeDateText = (TextView)convertView.findViewById(R.id.last_trade_date);
            Date lastTradeDate = PublicConst.ConvertJsonStringToDate(instrumentDetails.Technicals.MktPrice_Date);
            lastTradeDateText.setText(String.format("as of %tb %td '%ty %tl:%tM %tp", lastTradeDate, lastTradeDate, lastTradeDate, lastTradeDate, lastTradeDate, lastTradeDate));
        }


        /**
         * Sets the title of a one-line row by finding the section its position falls in. Inside
         * general, only the business summary row uses this cell. After general, fundamentals are
         * skipped outright because they hold no such rows, and the position is then tested against
         * annual statements, quarterly statements, value price (whose only such row is the IRT
         * info row) and finally the external links.
         */
        private void PrepareSimpleInfoCell(View convertView, int position) {
            TextView header = (TextView)convertView.findViewById(R.id.header);
            if(position < GetGeneralSectionRowsCount()) {
                header.setText(getResources().getString(R.string.sa_BusinessSummaryHeader));
                return;
            }

            int relativePosition = position - GetGeneralSectionRowsCount();
            relativePosition = relativePosition - GetFundamentalsSectionRowsCount();
            if(relativePosition < GetStatementsRowsCount()) {
                // Row 1 is the balance sheet and row 2 the cash flow; row 3 falls to the default
                // and is the income statement. Row 0 is a header cell and never reaches this
                // method.
                switch (relativePosition) {
                    case 1:
                        header.setText(getResources().getString(R.string.balance_sheet));
                        break;
                    case 2:
                        header.setText(getResources().getString(R.string.cash_flow_statement));
                        break;
                    default:
                        header.setText(getResources().getString(R.string.income_statement));
                        break;
                }
                return;
            }

            relativePosition = relativePosition - GetStatementsRowsCount();
            if(relativePosition < GetStatementsRowsCount()) {
                switch (relativePosition) {
                    case 1:
                        header.setText(getResources().getString(R.string.balance_sheet));
                        break;
                    case 2:
                        header.setText(getResources().getString(R.string.cash_flow_statement));
                        break;
                    default:
                        header.setText(getResources().getString(R.string.income_statement));
                        break;
                }
                return;
            }

            relativePosition = relativePosition - GetStatementsRowsCount();
            if(relativePosition < GetValuePriceSectionRowsCount()) {
                header.setText(getResources().getString(R.string.sa_ValuePriceIRTHeader));
                return;
            }

            // Skips value price, technicals and the links header, leaving the index into ExtLinks;
            // relative 1 after the technicals block becomes link 0. The add-to-list row never gets
            // here because its type is CELL_ADD_TO_LIST.
            relativePosition = relativePosition - GetValuePriceSectionRowsCount();
            relativePosition = relativePosition - GetTechnicalsSectionRowsCount();
            relativePosition--; //Because 0 start with header cell
            if(relativePosition < instrumentDetails.ExtLinks.size()) {
                header.setText(instrumentDetails.ExtLinks.get(relativePosition).Title);
            }
        }

        /**
         * Chooses a header title from the section the position lands in. A position inside general
         * returns without setting text. For an index, every header outside general is the
         * technicals header, because no other section is listed.
         */
        private void PrepareHeaders(View convertView, int position) {
            TextView header = (TextView)convertView.findViewById(R.id.header);
            if(header == null) {
                return;
            }

            if(position < GetGeneralSectionRowsCount()) {
                return;
            }

            if(isStockIndex) {
                header.setText(getResources().getString(R.string.TechnicalsSectionHeader));
                return;
            }

            int relativePosition = position - GetGeneralSectionRowsCount();
            if(relativePosition < GetFundamentalsSectionRowsCount()) {
                header.setText(getResources().getString(R.string.FundamentalsSectionHeader));
                return;
            }

            relativePosition = relativePosition - GetFundamentalsSectionRowsCount();
            if (relativePosition < GetStatementsRowsCount()) {
                header.setText(getResources().getString(R.string.annual_statements));
                return;
            }

            relativePosition = relativePosition - GetStatementsRowsCount();
            if (relativePosition < GetStatementsRowsCount()) {
                header.setText(getResources().getString(R.string.quarterly_statements));
                return;
            }

            relativePosition = relativePosition - GetStatementsRowsCount();
            if(relativePosition < GetValuePriceSectionRowsCount()) {
                header.setText(getResources().getString(R.string.ValuePriceSectionHeader));
                return;
            }

            relativePosition = relativePosition - GetValuePriceSectionRowsCount();
            if(relativePosition < GetTechnicalsSectionRowsCount()) {
                header.setText(getResources().getString(R.string.TechnicalsSectionHeader));
                return;
            }

            header.setText(getResources().getString(R.string.ExternalLinksSectionHeader));
        }

        /**
         * Fills the key/value rows of general and the two volume rows of technicals. In general,
         * the position is first brought to the numbering used without an add-to-list row, where
         * rows 2 to 9 are exchange, sector, industry, market cap, institutional ownership,
         * employees, next earnings and currency. With no earnings date, row 8 shows the currency
         * instead, because getItemViewType then yields one fewer simple row.
         */
        private void PrepareSimpleCell(View convertView, int position) {
            TextView header = (TextView)convertView.findViewById(R.id.header);
            TextView value = (TextView)convertView.findViewById(R.id.value);

            if(header == null || value == null) {
                return;
            }

            if(position < GetGeneralSectionRowsCount()) {
                if(allowAddToList && position > 1) {
                    position--; //To skip first row
                }

                if(position == 2) {
                    header.setText(getResources().getString(R.string.sa_ExchangeHeader));
                    value.setText(instrumentDetails.Exchange);
                } else
                if(position == 3) {
                    header.setText(getResources().getString(R.string.sa_SectorHeader));
                    value.setText(instrumentDetails.Sector);
                } else
                if(position == 4) {
                    header.setText(getResources().getString(R.string.sa_IndustryHeader));
                    value.setText(instrumentDetails.Industry);
                } else
                if(position == 5) {
                    header.setText(getResources().getString(R.string.sa_MarketCapHeader));
                    // Market cap shows the type with the value in brackets, so type Large and
                    // value 10B give "Large (10B)". A value of unknown, in any case, shows empty
                    // text, and an empty value shows the type alone.
                    if(instrumentDetails.MktCapValueAsString.length() > 0) {
                        if (instrumentDetails.MktCapValueAsString.toLowerCase().compareTo("unknown") != 0) {
                            value.setText(String.format("%s (%s)", instrumentDetails.MktCapType, instrumentDetails.MktCapValueAsString));
                        } else {
                            value.setText("");
                        }
                    } else {
                        value.setText(instrumentDetails.MktCapType);
                    }
                } else
                if(position == 6) {
                    header.setText(getResources().getString(R.string.sa_InstOwnershipHeader));
                    value.setText(instrumentDetails.InstitutionalOwnership);
                } else
                if(position == 7) {
                    header.setText(getResources().getString(R.string.sa_FullTimeEmployeeHeader));
                    value.setText(instrumentDetails.FullTimeEmployees);
                } else
                if(position == 8) {
                    if(instrumentDetails.NextEarningsDate.length() == 0) {
                        header.setText(getResources().getString(R.string.sa_DataInHeader));
                        value.setText(instrumentDetails.CurrencyCode);
                    } else {
                        header.setText(getResources().getString(R.string.sa_NextEarningHeader));
                        value.setText(instrumentDetails.NextEarningsDate);
                    }
                } else
                if(position == 9) {
                    header.setText(getResources().getString(R.string.sa_DataInHeader));
                    value.setText(instrumentDetails.CurrencyCode);
                }

                return;
            } else {
                // The index shift and the statement skips mirror getItemViewType, so
                // relativePosition ends up as the row inside technicals, where 4 is volume and 5
                // is average volume.
                int relativePosition = position - GetGeneralSectionRowsCount();
                if (isStockIndex) {
                    relativePosition += GetFundamentalsSectionRowsCount() + GetValuePriceSectionRowsCount();
                }

                relativePosition -= GetFundamentalsSectionRowsCount();

                if (!isStockIndex) {
                    relativePosition -= GetStatementsRowsCount();
                    relativePosition -= GetStatementsRowsCount();
                }
                relativePosition -= GetValuePriceSectionRowsCount();
                if (relativePosition < GetTechnicalsSectionRowsCount()) {
                    if (relativePosition == 4) {
                        header.setText(getResources().getString(R.string.sa_VolumeHeader));
                        value.setText(instrumentDetails.Technicals.MktPrice_VolumeAsString);
                    } else
                    if (relativePosition == 5) {
                        header.setText(getResources().getString(R.string.sa_AvgVolumeHeader));
                        value.setText(instrumentDetails.Technicals.MktPrice_VolumeAvgAsString);
                    }
                }
            }
        }

        /**
         * Fills the value rows of fundamentals and value price. Ratios start after the header and
         * the two growth rows, so row 3 shows FinRatios[0]. Value price rows map to value price,
         * MOS price, MOS percent, Graham number, Graham MOS and IRT, shifted down one when a Note
         * is present, because the warning then takes row 1.
         */
        private void PrepareFundamentalCell(View convertView, int position) {
            TextView header = (TextView)convertView.findViewById(R.id.header);
            TextView value = (TextView)convertView.findViewById(R.id.value);

            int relativePosition = position - GetGeneralSectionRowsCount();
            if(relativePosition < GetFundamentalsSectionRowsCount()) {
                relativePosition = relativePosition - 3; // 2 selectable cell + Header
                if(relativePosition < instrumentDetails.Fundamentals.FinRatios.size()) {
                    FinRatio ratio = instrumentDetails.Fundamentals.FinRatios.get(relativePosition);
                    header.setText(ratio.Name);
                    value.setText(ratio.ValueAsString);

                    SetRectangleColor(value, ratio.Result);
                }

                return;
            }

            relativePosition = relativePosition - GetFundamentalsSectionRowsCount();

            relativePosition -= GetStatementsRowsCount();
            relativePosition -= GetStatementsRowsCount();

            if(relativePosition < GetValuePriceSectionRowsCount()) {
                ValuePrice vp = instrumentDetails.ValuePrice;
                // A non-empty Note makes every value use the result key hidden instead of its own
                // result. Example: with a Note, row 2 becomes case 1 and shows the value price.
                boolean AffectedByNegativeEPS = (vp.Note.length() > 0);
                switch(AffectedByNegativeEPS ? (relativePosition - 1) : relativePosition) {
                    case 1://Value price
                        header.setText(getResources().getString(R.string.sa_ValuePriceHeader));
                        value.setText(String.format("%#.2f", vp.ValuePrice_M));
                        if(!AffectedByNegativeEPS) {
                            SetRectangleColor(value, vp.ValuePrice_M_Result);
                        } else {
                            SetRectangleColor(value, "hidden");
                        }
                        break;

                    case 2: //MOS price
                        header.setText(getResources().getString(R.string.sa_MOSPriceHeader));
                        value.setText(String.format("%#.2f", vp.MOSPrice_M));
                        if(!AffectedByNegativeEPS) {
                            SetRectangleColor(value, vp.MOSPrice_M_Result);
                        } else {
                            SetRectangleColor(value, "hidden");
                        }
                        break;

                    case 3: //ValuePrice_M_MOS
                        header.setText(getResources().getString(R.string.sa_MOSPercentHeader));
                        // The MOS percent row reuses the value price result key, and the Graham
                        // MOS row below reuses the Graham number result key.
                        value.setText(String.format("%#.2f%%", vp.ValuePrice_M_MOS));
                        if(!AffectedByNegativeEPS) {
                            SetRectangleColor(value, vp.ValuePrice_M_Result);
                        } else {
                            SetRectangleColor(value, "hidden");
                        }
                        break;

                    case 4: //Graham Number
                        header.setText(getResources().getString(R.string.sa_GrahamNumberHeader));
                        value.setText(String.format("%#.2f", vp.GrahamNumber));
                        if(!AffectedByNegativeEPS) {
                            SetRectangleColor(value, vp.GrahamNumber_Result);
                        } else {
                            SetRectangleColor(value, "hidden");
                        }
                        break;

                    case 5: //GrahamNumber_MOS
                        header.setText(getResources().getString(R.string.sa_GrahamMOSPercentHeader));
                        value.setText(String.format("%#.2f", vp.GrahamNumber_MOS));
                        if(!AffectedByNegativeEPS) {
                            SetRectangleColor(value, vp.GrahamNumber_Result);
                        } else {
                            SetRectangleColor(value, "hidden");
                        }
                        break;

                    case 6: //ValuePrice_M_IRT
                        header.setText(getResources().getString(R.string.sa_IRTHeader));
                        value.setText(String.format("%#.2f", vp.IRT_M));
                        if(!AffectedByNegativeEPS) {
                            SetRectangleColor(value, vp.IRT_M_Result);
                        } else {
                            SetRectangleColor(value, "hidden");
                        }
                        break;

                    default:
                        PublicConst.LogPrint("PrepareFundamentalCell. ValuePriceSection unknown row " + relativePosition+ " : " + position);
                        break;
                }

            }
        }

        /**
         * Colours a value box from one result key: PublicConst supplies both the background
         * resource and the text colour for that key.
         */
        private void SetRectangleColor(TextView value, String resultKey) {
            int colorID = PublicConst.getBackgroundColorByResult(resultKey);
            value.setBackgroundResource(colorID);
            int textColor = PublicConst.getForegroundColorByResult(getActivity(), resultKey);
            value.setTextColor(textColor);
        }

        /**
         * Rows 1 and 2 of fundamentals show the historical and year-over-year growth grades as
         * grade text plus the value to two decimals, so B and 7.5 give "B (7.50)". Tapping these
         * rows opens the growth rate screens through itemClicked.
         */
        private void PrepareFundamentalSelectableCell(View convertView, int position) {
            TextView header = (TextView)convertView.findViewById(R.id.header);
            TextView value = (TextView)convertView.findViewById(R.id.value);

            int relativePosition = position - GetGeneralSectionRowsCount();
            if(relativePosition < GetFundamentalsSectionRowsCount()) {
                if(relativePosition == 1) {
                    header.setText(getResources().getString(R.string.sa_HistGrowthGradeHeader));
                    value.setText(String.format("%s (%.2f)", instrumentDetails.Fundamentals.GrowthGrade_Hist.GradeAsString, instrumentDetails.Fundamentals.GrowthGrade_Hist.Value));
                    SetRectangleColor(value, instrumentDetails.Fundamentals.GrowthGrade_Hist.Result);
                } else
                if(relativePosition == 2) {
                    header.setText(getResources().getString(R.string.sa_YOYGrowthGradeHeader));
                    value.setText(String.format("%s (%.2f)", instrumentDetails.Fundamentals.GrowthGrade_YOY.GradeAsString, instrumentDetails.Fundamentals.GrowthGrade_YOY.Value));
                    SetRectangleColor(value, instrumentDetails.Fundamentals.GrowthGrade_YOY.Result);
                }

                return;
            }
        }
    }

    /**
     * Instrument on screen. onCreateView picks it unless it was restored, and each successful
     * Refresh overwrites its price fields.
     */
    private StockItem stockItem;
    /**
     * Null until the first successful Refresh or a restore; the adapter and the click listener
     * treat null as still loading.
     */
    private InstrumentDetails instrumentDetails;
    private StockAnalyzerAdapter adapter;
    /**
     * Latest dialog from ShowMessage, cancelled in onSaveInstanceState.
     */
    private AlertDialog dialog;
    private ProgressBar progressBar;
    /**
     * True when the arguments carry the EXTRA_START_DATA2 key; it adds the add-to-list rows and is
     * cleared after an add on an extra-large tablet.
     */
    private boolean allowAddToList;
    /**
     * Set by Refresh for any InstrType other than stock; it limits the list to the general and
     * technicals sections.
     */
    private boolean isStockIndex;
    /**
     * Keeps Refresh from starting a second request while one is open; the callback clears it.
     */
    private boolean isRefreshStarted;
    private ListView listView;

    /**
     * Restores a snapshot stored under this class's simple name, so any instance created while a
     * snapshot is stored starts with the earlier stock, data and flags. For the same reason, every
     * navigation in this class clears the target's entry under its class name before constructing
     * it, so a constructor that restores from that key, as this one does, starts fresh.
     */
    public StockAnalyzerFragment() {
        super();

        State state = (State)MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if(state != null) {
            state.Restore(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_stock_analyzer, container, false);

        setHasOptionsMenu(true);

        // A new adapter is made for each view, and the flag is reset so an earlier view of this
        // instance cannot block Refresh.
        isRefreshStarted = false;
        adapter = new StockAnalyzerAdapter();
        // progressBar must be found before the Refresh call below, which shows it.
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);

        Gson gson = new Gson();
        Type type;

        Bundle dataBundle = getArguments();
        type = new TypeToken<StockItem>() {}.getType();
        // Only an instance without a restored stock picks one: from the JSON in EXTRA_START_DATA,
        // else the first stock of the current watch list, else WatchListHelper's default item.
        if(stockItem == null) {
            if (dataBundle != null && dataBundle.containsKey("EXTRA_START_DATA")) {
                stockItem = gson.fromJson(dataBundle.getString("EXTRA_START_DATA"), type);
            } else {
                if (WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex()).StockItems.size() > 0) {
                    stockItem = WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex()).StockItems.get(0);
                } else {
                    stockItem = WatchListHelper.GetDefaultStockItem();
                }
            }
            // Statement data is dropped from the chosen item. When the item came from the watch
            // list, this clears it on the watch list's own object, since the same reference is
            // used.
            stockItem.AnnualStatement = null;
            stockItem.QuarterlyStatement = null;
        }
        getActivity().setTitle(stockItem.Identifier + " " + stockItem.CountryCode);

        // A restored instance keeps its data and sends no request.
        if(instrumentDetails == null) {
            Refresh();
        }

        // Without arguments, the restored value of allowAddToList is kept.
        if(dataBundle != null) {
            allowAddToList = dataBundle.containsKey("EXTRA_START_DATA2");
        }

        listView = (ListView)rootView.findViewById(R.id.stock_analyzer_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // While loading, the company name row is the only row, and taps are ignored.
                if (instrumentDetails == null) {
                    return;
                }
                itemClicked(i);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Closes the soft keyboard using the window token of this fragment's view.
        super.onActivityCreated(savedInstanceState);
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stock_analyzer_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh menu item reruns the analysis; Refresh ignores it while a request is open.
        if (item.getItemId() == R.id.menu_refresh) {
            Refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns a tapped position into an action using the same section arithmetic as the adapter.
     * General rows add to the watch list or open the business summary; fundamentals open growth
     * screens or a ratio description; statement rows open the statement chart; value price rows
     * show descriptions or open the value price screen; technicals show explanations or the chart;
     * links open a browser or add to the watch list. Every screen opened replaces
     * main_content_container and goes on the back stack.
     */
    private void itemClicked(int position) {
        Gson gson = new Gson();

        if(position < adapter.GetGeneralSectionRowsCount()) {
            // With an add-to-list row, slot 0 adds the stock and the rest shift down one, giving
            // the same numbering PrepareSimpleCell uses.
            if (allowAddToList) {
                if (position == 0) {
                    AddToWatchList();
                    return;
                }
                position--; //To skip first row
            }

            //Business summary row depends on whether the next earning row is present
            if (instrumentDetails.NextEarningsDate.length() == 0 && position == 9
                    || instrumentDetails.NextEarningsDate.length() > 0 && position == 10) {
                // Example: with add-to-list and an earnings date, tapped position 11 becomes 10
                // and opens the summary. Its saved-state entry is cleared first, as with every
                // screen opened here.
                MyApplication.getMyApplication().setFragmentSavedState(BusinessSummaryFragment.class.getSimpleName(), null);
                Fragment fragment = new BusinessSummaryFragment();
                Bundle bundle = new Bundle();
                BusinessSummaryInfo bsi = new BusinessSummaryInfo();
                bsi.Text = instrumentDetails.BusinessSummary;
                // The prefix is the identifier and country code joined by a colon, for example
                // ABC:US.
                bsi.HeaderPrefix = String.format("%s:%s", instrumentDetails.Identifier, instrumentDetails.CountryCode);
                bundle.putString("EXTRA_START_DATA", gson.toJson(bsi));
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
                ft.addToBackStack(null);
                ft.commit();
                return;
            }
        } else {
            int relativePosition = position;
            // The same index shift as getItemViewType, added before the general section is
            // subtracted, which gives the same relative position.
            if(isStockIndex) {
                relativePosition+=adapter.GetFundamentalsSectionRowsCount() + adapter.GetValuePriceSectionRowsCount() + adapter.GetStatementsRowsCount() + adapter.GetStatementsRowsCount();
            }

            relativePosition = relativePosition - adapter.GetGeneralSectionRowsCount();
            if(relativePosition < adapter.GetFundamentalsSectionRowsCount()) {
                if(relativePosition == 0) { //Header selected
                    return;
                }

                // Both growth rows send the instrument id and the identifier:country prefix; they
                // differ only in isHistorical, which is passed as the string true or false.
                GrowthRatesParam GrowthRatesData = new GrowthRatesParam();
                GrowthRatesData.instrID = new InstrumentID(stockItem);
                GrowthRatesData.HeaderPrefix = String.format("%s:%s", instrumentDetails.Identifier, instrumentDetails.CountryCode);

                if(relativePosition == 1) {
                    GrowthRatesData.isHistorical = "true";
                    MyApplication.getMyApplication().setFragmentSavedState(GrowthRatesFragment.class.getSimpleName(), null);
                    Fragment fragment = new GrowthRatesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_START_DATA", gson.toJson(GrowthRatesData));
                    fragment.setArguments(bundle);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_content_container, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else
                if(relativePosition == 2) {
                    GrowthRatesData.isHistorical = "false";
                    MyApplication.getMyApplication().setFragmentSavedState(GrowthRatesFragment.class.getSimpleName(), null);
                    Fragment fragment = new GrowthRatesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_START_DATA", gson.toJson(GrowthRatesData));
                    fragment.setArguments(bundle);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_content_container, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    // Ratios start at row 3; tapping one shows that ratio's description in a
                    // dialog.
                    relativePosition = relativePosition - 3;
                    if (relativePosition < instrumentDetails.Fundamentals.FinRatios.size()) {
                        FinRatio ratio = instrumentDetails.Fundamentals.FinRatios.get(relativePosition);
                        ShowMessage(ratio.Description);
                    }
                }
                return;
            }

            relativePosition = relativePosition - adapter.GetFundamentalsSectionRowsCount();
            //Annual statements
            if(relativePosition < adapter.GetStatementsRowsCount()) {
                // Statement rows open PriceChartExtFragment with the same stockItem.
                // EXTRA_START_ANNUAL tells annual from quarterly, EXTRA_START_DATA2 is set to
                // false and EXTRA_START_STATEMENT names the statement. Cases 1 and 2 match the
                // balance sheet and cash flow rows; the income statement row at 3 takes the
                // default.
                MyApplication.getMyApplication().setFragmentSavedState(PriceChartExtFragment.class.getSimpleName(), null);
                PriceChartExtFragment fragment = new PriceChartExtFragment();
                fragment.setStockItem(stockItem);
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_START_ANNUAL", "true");
                bundle.putString("EXTRA_START_DATA2", "false");
                switch (relativePosition) {
                    case 1:
                        bundle.putString("EXTRA_START_STATEMENT", "balanceSheet");
                        break;
                    case 2:
                        bundle.putString("EXTRA_START_STATEMENT", "cashFlowSt");
                        break;
                    default:
                        bundle.putString("EXTRA_START_STATEMENT", "incomeSt");
                        break;
                }
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.main_content_container, fragment);
                ft.addToBackStack(null);
                ft.commit();
                return;
            }

            relativePosition = relativePosition - adapter.GetStatementsRowsCount();
            //Quarterly statements
            if(relativePosition < adapter.GetStatementsRowsCount()) {
                // Quarterly block: identical to the annual one except EXTRA_START_ANNUAL is false.
                MyApplication.getMyApplication().setFragmentSavedState(PriceChartExtFragment.class.getSimpleName(), null);
                PriceChartExtFragment fragment = new PriceChartExtFragment();
                fragment.setStockItem(stockItem);
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_START_ANNUAL", "false");
                bundle.putString("EXTRA_START_DATA2", "false");
                switch (relativePosition) {
                    case 1:
                        bundle.putString("EXTRA_START_STATEMENT", "balanceSheet");
                        break;
                    case 2:
                        bundle.putString("EXTRA_START_STATEMENT", "cashFlowSt");
                        break;
                    default:
                        bundle.putString("EXTRA_START_STATEMENT", "incomeSt");
                        break;
                }
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.main_content_container, fragment);
                ft.addToBackStack(null);
                ft.commit();
                return;
            }

            relativePosition = relativePosition - adapter.GetStatementsRowsCount();
            int ValuePriceRelativePosition = relativePosition;
            if(ValuePriceRelativePosition < adapter.GetValuePriceSectionRowsCount()) {
                if(ValuePriceRelativePosition == 0) { //Header selected
                    return;
                }

                // Tappable rows are 2 to 7 with a Note (row 1, the warning, does nothing) and 1 to
                // 7 without one. With a Note the index drops by one, so the six values map to
                // cases 1 to 6, and case 7, the IRT info row, is reachable only without a Note.
                // Example: with a Note, row 4 becomes case 3 and shows the MOS percent
                // description.
                if(instrumentDetails.ValuePrice.Note.length() > 0 && ValuePriceRelativePosition > 1 || instrumentDetails.ValuePrice.Note.length() == 0 && (ValuePriceRelativePosition < 8 && ValuePriceRelativePosition > 0)) {
                    ValuePriceRelativePosition = ValuePriceRelativePosition + ((instrumentDetails.ValuePrice.Note.length() > 0) ? -1 : 0);
                    switch (ValuePriceRelativePosition) {
                        case 1: //ValuePrice
                            ShowMessage(getResources().getString(R.string.sa_ValuePriceDescription));
                            break;

                        case 2: //MOSPrice
                            ShowMessage(getResources().getString(R.string.sa_MOSPriceDescription));
                            break;

                        case 3: //MOSPercent
                            ShowMessage(getResources().getString(R.string.sa_MOSPercentDescription));
                            break;

                        case 4: //Graham Number
                            ShowMessage(getResources().getString(R.string.sa_GrahamNumberDescription));
                            break;

                        case 5: //Graham Number MOS
                            ShowMessage(getResources().getString(R.string.sa_GrahamMOSPercentDescription));
                            break;

                        case 6: //IRT
                            ShowMessage(getResources().getString(R.string.sa_IRTDescription));
                            break;

                        // The info row opens ValuePriceFragment with the whole InstrumentDetails
                        // as JSON.
                        case 7: {
                            MyApplication.getMyApplication().setFragmentSavedState(ValuePriceFragment.class.getSimpleName(), null);
                            Fragment fragment = new ValuePriceFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("EXTRA_START_DATA", gson.toJson(instrumentDetails));
                            fragment.setArguments(bundle);

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.main_content_container, fragment);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        break;
                    }
                }
                return;
            }

            relativePosition = relativePosition - adapter.GetValuePriceSectionRowsCount();
            if(relativePosition < adapter.GetTechnicalsSectionRowsCount()) {
                // Only rows 6 to 9 react. Price, change, range and volume rows do nothing, and row
                // 9 exists only for an index with add-to-list allowed.
                switch(relativePosition) {
                    case 0: //Header selected - no action
                        break;

                    case 6:
                        ShowMessage(instrumentDetails.Technicals.BullBearMarketExplanation);
                        break;

                    case 7:
                        ShowMessage(getResources().getString(R.string.sa_TIAlertDescription));
                        break;

                    // PublicConst.AllowInteractiveChart chooses between the two chart screens.
                    // Both get the InstrumentDetails JSON, and only the interactive one also gets
                    // stockItem.
                    case 8: {
                        Fragment fragment;
                        if(PublicConst.AllowInteractiveChart) {
                            MyApplication.getMyApplication().setFragmentSavedState(PriceChartExtFragment.class.getSimpleName(), null);
                            fragment = new PriceChartExtFragment();
                            ((PriceChartExtFragment)fragment).setStockItem(stockItem);
                        } else {
                            MyApplication.getMyApplication().setFragmentSavedState(PriceChartFragment.class.getSimpleName(), null);
                            fragment = new PriceChartFragment();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("EXTRA_START_DATA", gson.toJson(instrumentDetails));
                        fragment.setArguments(bundle);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.main_content_container, fragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                    break;

                    case 9:   //Add to list
                        AddToWatchList();
                        break;

                    default:
                        break;
                }
                return;
            }

            // After the header, indexes below the link count open links, and the index equal to
            // the count is the add-to-list row, which exists only with add-to-list allowed.
            // Example: with two links, tapped relative 3 becomes 2 and adds the stock.
            int newRelativePosition = relativePosition - adapter.GetTechnicalsSectionRowsCount();
            if(newRelativePosition > 0) {
                newRelativePosition--; //Skip header

                int linksCount = instrumentDetails.ExtLinks == null ? 0 : instrumentDetails.ExtLinks.size();
                if (newRelativePosition < linksCount) {
                    String url = instrumentDetails.ExtLinks.get(newRelativePosition).Url;
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } else if (newRelativePosition == linksCount) {
                    AddToWatchList();
                }
            }

            return;
        }
    }

    /**
     * When PublicConst.SiteKeyAccess is non-empty, the stock is passed as JSON to
     * WatchListsFragment. Otherwise the stock goes to the top of the current local watch list,
     * which is then resized and written by SettingsHelper. On an extra-large tablet this screen
     * stays and only loses its add-to-list rows; elsewhere the whole back stack is popped.
     */
    private void AddToWatchList() {
        if(PublicConst.SiteKeyAccess.length() > 0) {
            MyApplication.getMyApplication().setFragmentSavedState(WatchListsFragment.class.getSimpleName(), null);
            Fragment fragment = new WatchListsFragment();

            Gson gson = new Gson();
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_START_DATA", gson.toJson(stockItem));
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.main_content_container, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            final Activity activity = getActivity();

            WatchList watchList = WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex());
            // The limit is checked before the duplicate search, so a full list refuses even a
            // stock it already holds.
            if(watchList.StockItems.size() >= PublicConst.MaxItemsPerWatchList) {
                MyApplication.createAndShowDialog(activity.getString(R.string.watch_list_exceeded_limit), null, activity);
                return;
            }

            // A stock with the same name and country code is removed, so adding it again moves it
            // to the top rather than listing it twice. The loop breaks right after the removal
            // instead of continuing over a list it has just changed.
            for(StockItem stock : watchList.StockItems) {
                if(stock.Name.equals(stockItem.Name) && stock.CountryCode.equals(stockItem.CountryCode)) {
                    watchList.StockItems.remove(stock); //If already exists then remove and add new
                    watchList.NumberOfInstr = watchList.StockItems.size();
                    break;
                }
            }
            watchList.StockItems.add(0, stockItem); //Add to top

            // On a tablet, MainActivity is told about the change before the count and PriceRenewed
            // fields below are updated.
            if(PublicConst.isXLargeTablet()) {
                ((MainActivity)getActivity()).WatchListChanged();
            }

            // PriceRenewed is reset for the changed list, and the instrument count is set from the
            // list after the insert.
            watchList.PriceRenewed = false;
            watchList.NumberOfInstr = watchList.StockItems.size();

            WatchListHelper.ResizeWatchList();
            SettingsHelper.WriteWatchLists();

            if(PublicConst.isXLargeTablet()) {
                allowAddToList=false;
                adapter.notifyDataSetChanged();

                MyApplication.createAndShowDialog(activity.getString(R.string.watch_list_updated_successfully), null, activity);
            } else {
                // POP_BACK_STACK_INCLUSIVE with a null name pops every entry on the back stack.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The snapshot goes into the application's saved-state map, not the Bundle, which is left
        // to the superclass. An open message dialog is cancelled and is not shown again.
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());

        if(dialog != null) {
            dialog.cancel();
            dialog = null;
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void Refresh() {
        // Requests the analysis for stockItem and applies it in the callback. The flag allows only
        // one open request. The shared no-internet flag is reset so that the first network failure
        // of this request shows its message once.
        if(isRefreshStarted) {
            return;
        }

        isRefreshStarted = true;
        progressBar.setVisibility(View.VISIBLE);
        PublicConst.setNoInternetConnectionMessageShown(false);

        InstrumentID instrID = new InstrumentID(stockItem);
        StockAnalyzerHelper.getInstrAnalysis(getActivity(), instrID, new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception error) {
                // Without an attached activity, the result is dropped here.
                MainActivity activity = (MainActivity)getActivity();

                if(activity == null) {
                    return; //May be destroyed from memory
                }

                progressBar.setVisibility(View.GONE);

                if(error != null) {
                    // A missing network is reported only once until the next Refresh resets the
                    // shared flag. Any other error either opens FeedbackFragment with the text
                    // PublicConst prepares from the exception, or is shown as a message.
                    if(error instanceof NoNetworkConnectionException) {
                        if(!PublicConst.isNoInternetConnectionMessageShown()) {
                            PublicConst.setNoInternetConnectionMessageShown(true);
                            PublicConst.ShowErrorMessage(activity, error);
                        }
                    } else
                    {
                        if(PublicConst.AllowSendAutoFeedback) {
                            MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);
                            Fragment fragment = new FeedbackFragment();

                            Bundle bundle = new Bundle();
                            String bundleString = PublicConst.PrepareException("StockAnalyzerFragment.Refresh()", error);
                            bundle.putString("EXTRA_START_DATA", bundleString);

                            fragment.setArguments(bundle);

                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.main_content_container, fragment, fragment.getClass().getSimpleName());
                            ft.addToBackStack(null);
                            // The callback can arrive after the activity has saved its state, when
                            // commit would throw IllegalStateException, so commitAllowingStateLoss
                            // is used.
                            ft.commitAllowingStateLoss();
                        } else {
                            PublicConst.ShowErrorMessage(activity, error);
                        }
                    }
                } else {
                    if (result != null) {
                        // The result also updates the StockItem object shared with the caller.
                        // Change, price and trade date are copied, and the percent is stored as
                        // signed two-decimal text, so 1.5 gives +1.50% and -0.333 gives -0.33%.
                        instrumentDetails = (InstrumentDetails) result;

                        //Update stock item with latest prices
                        stockItem.Change = instrumentDetails.Technicals.MktPrice_Change;
                        stockItem.ChangeInPercent = String.format("%+.2f%%", instrumentDetails.Technicals.MktPrice_ChangePercent);
                        stockItem.LastTradePriceOnly = instrumentDetails.Technicals.MktPrice_Price;
                        stockItem.LastPriceChanged = PublicConst.ConvertJsonStringToDate(instrumentDetails.Technicals.MktPrice_Date);

                        // Any InstrType other than stock, ignoring case, marks an index, which
                        // cuts the list to general and technicals once the notify below runs.
                        isStockIndex = instrumentDetails.InstrType.toLowerCase().compareTo("stock") != 0;

                        adapter.notifyDataSetChanged();
                    }
                }

                // Cleared on every path that gets past the activity check, whether it ended in an
                // error or not.
                isRefreshStarted = false;
            }
        });
    }

    /**
     * Shows text in a cancellable dialog with one OK button. The dialog is kept in the dialog
     * field so onSaveInstanceState can cancel it, and the button clears the field after
     * cancelling.
     */
    private void ShowMessage(String explanation) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(explanation)
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        StockAnalyzerFragment.this.dialog = null;
                    }
                });

        dialog = alertDialogBuilder.create();
        dialog.show();
    }
}
