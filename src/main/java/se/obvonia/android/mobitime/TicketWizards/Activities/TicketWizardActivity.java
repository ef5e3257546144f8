/*
 * Downloads the region's ticket type tree, parses it in process() and gets the root in onSuccess,
 * where the first page is drawn. Pages form a stack in pages: tapping a child pushes it, back pops
 * it, and showPage always redraws the top node. Content is built recursively, so stacked cards
 * hold each child's own list or price rows. A buy tap stores the node in this screen's intent and
 * goes to the urban ticket purchase path.
 */
package se.obvonia.android.mobitime.TicketWizards.Activities;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Adapters.CustomUpDownStackAnimatorAdapter;
import se.obvonia.android.mobitime.TicketWizards.Adapters.SinglePriceSelectionAdapter;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.main.Helpers.MainMenu;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.customui.cardstackview.CustomCardStackView;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Start screen of a region that sells tickets: the ticket wizard. It loads the region's tree of
 * ticket types and shows one node at a time: its children as stacked cards or a plain list, as its
 * view type says, and a leaf's prices, of which the chosen one is bought. The main menu is in the
 * drawer.
 */
public class TicketWizardActivity extends ActivityX implements FetchResourceTask.IOnPreProcess, FetchResourceTask.IOnDownloaded {

    /** The region's resource holding its tree of ticket types, a TicketType message. */
    public static final String RESOURCE = "tickettypes.pb";
    /** The extra of the payment screen that carries the ticket type being bought. */
    public static final String KEY_TICKET_TYPE = "key_wizard_ticket_type";

    /** The nodes shown, the root first; back returns to the one before. */
    private final ArrayList<TicketType> pages = new ArrayList<>();
    /**
     * Holds the main menu; back closes it before it pops any page.
     */
    private DrawerLayout drawer;
    /**
     * Turns the toolbar's home button into the drawer's open and close control.
     */
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_wizard);
        // Colours follow the region before any view is drawn.
        onThemeChange(getRegion());
        setToolbarTitle(getRegion().name);
        MainMenu.show(this);
        drawer = findViewById(R.id.drawer);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.wizard_menu_open, R.string.wizard_menu_close);
        drawer.addDrawerListener(toggle);
        // Shows the home button the toggle draws as the drawer icon; syncState then matches that
        // icon to the drawer's current state.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();
        // The animation runs until onSuccess or onError stops it.
        startLoadingAnimation();
        new FetchResourceTask(getRegionID(), this, this).execute(RESOURCE);
    }

    /** The colour of header text in the region. */
    public static int getHeaderTextColor(Region region) {
        return RegionColorExtractor.getColor(region, RegionColorExtractor.COLOR_HEADER_TEXT);
    }

    @Override
    public Object process(byte[] bytes) throws Exception {
        // The whole tree is parsed here, so later page changes need no further download.
        return new TicketType(new ProtocolBufferInput(bytes));
    }

    @Override
    public void onSuccess(Object result) {
        // The download may finish after the screen has closed; then nothing is drawn.
        if (isActivityDestoyedOrFinishing()) return;
        stopLoadingAnimation();
        show((TicketType) result);
    }

    @Override
    public void onError(Exception e) {
        stopLoadingAnimation();
        showDialog(this, DialogMessages.getErrorMessage(e));
    }

    private void show(TicketType node) {
        // Every page shown, from the root or from a tapped child, goes through this push, so pages
        // is never empty once the tree has loaded.
        pages.add(node);
        showPage();
    }

    private void showPage() {
        // Precondition: pages holds at least one node; showPage is called only after a push or
        // after a pop that leaves one or more.
        TicketType node = pages.get(pages.size() - 1);
        ((TextView) findViewById(R.id.tvHeader)).setText(node.child_list_name != null ? node.child_list_name : node.name);
        ViewGroup container = findViewById(R.id.container);
        // The previous page's views go, so only the top node is ever on screen.
        container.removeAllViews();
        View content = content(node);
        // Only the plain row layout is wrapped in a ScrollView; the card stack is added as it is.
        if (content instanceof CustomCardStackView) {
            container.addView(content);
        } else {
            ScrollView scroll = new ScrollView(this);
            scroll.addView(content);
            container.addView(scroll);
        }
    }

    /** A node's children as its view type says, or a leaf's prices with the buy button. */
    private View content(final TicketType node) {
        // A node that asks for stacked cards but has no children falls through to the price rows
        // below.
        if (node.childs != null && node.viewType == TicketType.VIEWTYPE_STACKED) {
            return cards(node);
        }
        final LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        if (node.childs != null) {
            for (final TicketType child : node.childs) {
                TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, rows, false);
                row.setText(child.name);
                // A tap pushes the child as a new page; back returns to this one.
                row.setOnClickListener(v -> show(child));
                rows.addView(row);
            }
            return rows;
        }
        // A one-element array lets the adapter's listener set the choice and the buy listener read
        // it, since lambdas can only use effectively final locals.
        final JourneyPrice[] chosen = new JourneyPrice[1];
        // With no prices chosen[0] stays null; the buy button is still added, and buy() then uses
        // the type's own code and name.
        if (node.prices != null && node.prices.length > 0) {
            // The first price counts as chosen until the user picks another.
            chosen[0] = node.prices[0];
            final SinglePriceSelectionAdapter adapter = new SinglePriceSelectionAdapter(this, node.prices,
                    (price, index) -> chosen[0] = price, 0, R.layout.wizard_price_selection_layout, getRegionID(), 1);
            // The adapter's rows are made once and added straight into the LinearLayout, in price
            // order.
            for (int i = 0; i < adapter.getCount(); i++) {
                rows.addView(adapter.getView(i, null, rows));
            }
            // The rows are not in a list view: a changed selection binds them again here.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Rebinding assumes child i of rows is price row i, which holds because the
                    // buy button is added after all price rows.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getView(i, rows.getChildAt(i), rows);
                    }
                }
            });
        }
        // Added last, so it stays below the price rows and out of the index range the observer
        // rebinds.
        Button buy = new Button(this);
        buy.setText(R.string.buy);
        buy.setOnClickListener(v -> buy(node, chosen[0]));
        rows.addView(buy);
        return rows;
    }

    /** The children as stacked cards: a tap on a card expands it, the next collapses the stack. */
    private View cards(TicketType node) {
        CustomCardStackView stack = new CustomCardStackView(this);
        stack.setAnimatorAdapter(new CustomUpDownStackAnimatorAdapter(stack));
        // Each card holds the child's full content, so a card of a leaf carries its own prices and
        // buy button, and a card of a node carries a nested list or stack.
        for (TicketType child : node.childs) {
            LinearLayout card = (LinearLayout) getLayoutInflater().inflate(R.layout.wizard_card, stack, false);
            TextView title = card.findViewById(R.id.title);
            title.setText(child.name);
            title.setBackgroundColor(RegionColorExtractor.getColor(getRegion(), RegionColorExtractor.COLOR_HEADER));
            title.setTextColor(getHeaderTextColor(getRegion()));
            TextView desc = card.findViewById(R.id.text);
            desc.setText(child.desc);
            // A card without a description shows only its title.
            desc.setVisibility(child.desc != null ? View.VISIBLE : View.GONE);
            card.addView(content(child));
            // Each card is added with the wizard_card_title dimension in pixels.
            stack.addCard(new CustomCardStackView.ViewHolder(card), getResources().getDimensionPixelSize(R.dimen.wizard_card_title));
        }
        return stack;
    }

    /** Buys the chosen price of the ticket type through the urban tickets' purchase path, which takes the type from the screen's intent. */
    private void buy(TicketType type, JourneyPrice price) {
        // Stored before the purchase path starts, because that path reads the ticket type from
        // this screen's intent.
        getIntent().putExtra(KEY_TICKET_TYPE, type);
        // The price's code wins over the type's code; with no price the price argument is null and
        // the type's name is used, e.g. a price with typename "Adult" and no code sends the type
        // code with the name "Adult".
        BuyUrbanTicketActivity.onBuyTicket(this, getRegionID(), null, price != null && price.code != null ? price.code : type.code,
                price != null ? price.price : null, price != null ? price.typename : type.name, price != null ? price.typename : null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home tap first; any other item goes to ActivityX.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then steps back one page, and leaves only from the
        // root page.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (pages.size() > 1) {
            pages.remove(pages.size() - 1);
            showPage();
        } else {
            super.onBackPressed();
        }
    }
}
