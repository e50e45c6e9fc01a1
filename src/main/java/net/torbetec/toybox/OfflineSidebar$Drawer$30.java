package net.torbetec.toybox;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the title artwork choices, then builds a searchable list with 24 entries per page. It adds
 * a save button per entry and a Previous/Next row.
 */
class OfflineSidebar$Drawer$30 implements Runnable {
    final OfflineSidebar$Drawer drawer;
    private final EditText search;
    private final LinearLayout results;
    
    OfflineSidebar$Drawer$30(final OfflineSidebar$Drawer drawer, final LinearLayout results, final EditText search) {
        this.drawer = drawer;
        this.results = results;
        this.search = search;
    }
    
    @Override
    public void run() {
        try {
            // Loaded once. Every search edit and page change re-filters this same array.
            final JSONArray choices = OfflineCustomization.artworkChoices(this.drawer.activity);
            this.drawer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    block3: {
                        if (!drawer.dialog.isShowing()) return;
                        if (drawer.activity.isDestroyed()) return;
                        // The container has left drawer.body because another page replaced it, so
                        // nothing is built.
                        if (results.getParent() != drawer.body) break block3;
                        // Held in arrays so the nested listeners can change the page and re-render.
                        final int[] page = new int[1];
                        final Runnable[] render = new Runnable[1];
                        render[0] = new Runnable(){

                            @Override
                            public void run() {
                                results.removeAllViews();
                                List<JSONObject> list = new ArrayList<JSONObject>();
                                // An empty query matches every label. Locale.ROOT keeps
                                // case-folding independent of the device locale.
                                String lowerCase = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                                for (int i = 0; i < choices.length(); ++i) {
                                    JSONObject optJSONObject = choices.optJSONObject(i);
                                    // Non-object entries are skipped. A missing label reads as "",
                                    // which matches only an empty query.
                                    if (optJSONObject == null || !optJSONObject.optString("label").toLowerCase(Locale.ROOT).contains(lowerCase)) continue;
                                    list.add(optJSONObject);
                                }
                                // Ceiling division with at least one page: 0 matches gives 1 page,
                                // 24 gives 1, 25 gives 2.
                                int max = Math.max(1, (list.size() + 23) / 24);
                                // Pulls the page back into range after the filter shrinks the
                                // list. For example, page index 2 with 10 matches becomes 0.
                                page[0] = Math.min(page[0], max - 1);
                                View labelView = OfflineSidebar.label(drawer.activity, new StringBuilder(String.valueOf(list.size())).append(" artworks \u00b7 Page ").append(page[0] + 1).append(" / ").append(max).toString(), 13, OfflineSidebar.MUTED, false);
                                results.addView(labelView);
                                // Page p shows indices p*24 up to min(size, p*24+24)-1. Page index
                                // 1 with 30 matches shows 24..29.
                                for (int i = page[0] * 24; i < Math.min(list.size(), page[0] * 24 + 24); ++i) {
                                    final JSONObject selected = list.get(i);
                                    // Highlighted when its id equals the currently selected
                                    // artwork, which is re-read on every render.
                                    Button button = OfflineSidebar.button(drawer.activity, selected.optString("label"), OfflineCustomization.artwork(drawer.activity).equals(selected.optString("id")));
                                    button.setAllCaps(false);
                                    results.addView(button, new LinearLayout.LayoutParams(-1, OfflineSidebar.dp(drawer.activity, 64.0f)));
                                    OfflineSidebar.gap(drawer.activity, results, 6);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Shares drawer.busy with the other menu actions, so
                                            // only one save runs at a time.
                                            if (drawer.busy) {
                                                return;
                                            }
                                            drawer.busy = true;
                                            OfflineSidebar.MENU_WORK.submit(new Runnable(){
                                                private String result;
                                                {
                                                    this.result = null;
                                                }

                                                @Override
                                                public void run() {
                                                    try {
                                                        // Saved under the "artwork" key.
                                                        OfflineCustomization.select(drawer.activity, "artwork", selected.optString("id"));
                                                    }
                                                    catch (Exception exception) {
                                                        this.result = exception.getMessage();
                                                    }
                                                    drawer.activity.runOnUiThread(new Runnable(){

                                                        @Override
                                                        public void run() {
                                                            // Cleared before the visibility checks, so a closed
                                                            // dialog never leaves busy set.
                                                            drawer.busy = false;
                                                            if (!drawer.dialog.isShowing()) return;
                                                            if (drawer.activity.isDestroyed()) return;
                                                            // The page is rebuilt after success or failure, and
                                                            // a failure message replaces the success text.
                                                            drawer.customization();
                                                            Activity activity = drawer.activity;
                                                            String string = result;
                                                            if (string == null) {
                                                                string = "Artwork saved. Reopen the game to apply it.";
                                                            }
                                                            Toast.makeText(activity, string, 1).show();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                                ViewGroup row = OfflineSidebar.row(drawer.activity);
                                Button previous = OfflineSidebar.button(drawer.activity, "Previous", false);
                                Button next = OfflineSidebar.button(drawer.activity, "Next", false);
                                // Disabled at the ends, so these clicks keep the page within
                                // 0..max-1.
                                previous.setEnabled(page[0] > 0);
                                next.setEnabled(page[0] + 1 < max);
                                row.addView(previous, new LinearLayout.LayoutParams(0, OfflineSidebar.dp(drawer.activity, 48.0f), 1.0f));
                                row.addView(next, new LinearLayout.LayoutParams(0, OfflineSidebar.dp(drawer.activity, 48.0f), 1.0f));
                                results.addView(row);
                                previous.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // Each render removes and recreates every view, including
                                        // this row and its listeners.
                                        --page[0];
                                        render[0].run();
                                    }
                                });
                                next.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        ++page[0];
                                        render[0].run();
                                    }
                                });
                            }
                        };
                        // Registered once, outside render, so re-renders do not add more watchers.
                        search.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void afterTextChanged(Editable editable) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                                // Any edit of the query returns to the first page.
                                page[0] = 0;
                                render[0].run();
                            }
                        });
                        render[0].run();
                        return;
                    }
                }
            });
        }
        catch (Exception e) {
            // If loading fails, the customization page is rebuilt and a toast is shown instead.
            this.drawer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!drawer.dialog.isShowing()) return;
                    if (drawer.activity.isDestroyed()) return;
                    drawer.customization();
                    Toast.makeText(drawer.activity, "Could not load title artwork", 1).show();
                }
            });
        }
    }
}
