/*
 * Builds an HTML summary of a scout's draw rates from a scout JSON object holding weighted rate
 * groups and pools, plus a catalog holding character and equipment definitions, per-scout step
 * modifiers, step banners and point-exchange rules. probabilities turns the two levels of weights
 * into per-reward chances keyed "type:id". html computes them once and uses them for a featured
 * block, per-rarity totals, step rules, point exchange, the base table and one collapsible table
 * per step banner. ordered and definition are shared by every section, so rewards appear by rarity
 * and then by name. A missing catalog entry or bad weight raises JSONException or IOException, and
 * no HTML is returned.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so calls need no setup and can come in any order.
 */
public final class OfflineScoutRates {
    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time; it is applied to names and rarity labels written as element text.
     */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Modifier types: 1 single draw, 2 step price, 3 step rates for all draws, 4 final-draw rates.
    public static String html(long scoutId, JSONObject scout, JSONObject catalog) throws IOException, JSONException {
        // Computed once and passed to featuredHtml and the tables below, so every section shows
        // the same numbers.
        JSONObject probabilities = probabilities(scout);
        JSONObject byRarity = new JSONObject();
        List<String> names = new ArrayList<>();
        for (Iterator<String> i = probabilities.keys(); i.hasNext(); ) names.add(i.next());
        // The same order drives both the rarity totals and the base pool table.
        List<String> visibleOrder = ordered(names, catalog);
        StringBuilder html = new StringBuilder("<section><h2>").append(escape(scout.getString("name"))).append("</h2>");
        html.append(featuredHtml(scoutId, scout, catalog, probabilities));
        for (String key : visibleOrder) {
            JSONObject definition = definition(key, catalog);
            // Keys whose prefix is neither characters nor equipment, or whose id is absent from
            // the catalog, are summed under Other rewards; for example, two 5 star units at 0.5%
            // each give "5 star" a total of 1%.
            String rarity = definition == null ? "Other rewards" : definition.getInt("rarity") + " star";
            byRarity.put(rarity, byRarity.optDouble(rarity, 0) + probabilities.getDouble(key));
        }
        html.append("<h3>Rates per draw</h3>");
        List<String> rarityKeys = new ArrayList<>();
        for (Iterator<String> i = byRarity.keys(); i.hasNext(); ) rarityKeys.add(i.next());
        // Labels are sorted by their leading number, highest first; Other rewards counts as 0 so
        // it lands last, and "5 star" parses from the text before the space.
        Collections.sort(rarityKeys, new Comparator<String>() {
            public int compare(String a, String b) {
                int first = a.equals("Other rewards") ? 0 : Integer.parseInt(a.split(" ")[0]);
                int second = b.equals("Other rewards") ? 0 : Integer.parseInt(b.split(" ")[0]);
                return Integer.compare(second, first);
            }
        });
        for (String rarity : rarityKeys) {
            html.append("<p>").append(escape(rarity)).append(": ")
                    .append(percent(byRarity.getDouble(rarity))).append("</p>");
        }
        html.append("<h3>Step rules</h3><p>Single scouts use the base rates. The following modifiers apply to 11x scouts.</p>");
        // The modifier map is keyed by the scout id as a decimal string; getJSONObject requires
        // the map itself even when this scout has no entry.
        JSONArray modifiers = catalog.getJSONObject("modifiers").optJSONArray(Long.toString(scoutId));
        // TreeSet drops duplicates when several steps share a banner and emits the tables in
        // ascending banner id.
        Set<Long> stepBanners = new TreeSet<>();
        if (modifiers != null) for (int i = 0; i < modifiers.length(); i++) {
            JSONObject modifier = modifiers.getJSONObject(i);
            int type = modifier.getInt("type");
            // Type 1 gets no line because the heading already says single scouts use base rates.
            if (type == 1) continue;
            html.append("<p>Step ").append(modifier.getInt("step")).append(": ");
            if (type == 2) html.append(modifier.getLong("cost")).append(" Diamond Cubes for 11 draws.");
            if (type == 3 || type == 4) {
                stepBanners.add(modifier.getLong("bannerId"));
                html.append(type == 3
                        ? "All draws use the step rates below; a separate final-draw rule takes precedence."
                        : "Draw 11 uses the final-draw rates below.");
            }
            html.append("</p>");
        }
        // When no rule exists, the repeat step and point id both fall back to 0.
        JSONObject rule = OfflineScouts.rule(catalog, scoutId);
        int repeatStep = rule == null ? 0 : rule.optInt("repeatStep", 0);
        html.append("<p>").append(repeatStep > 0
                ? "Step " + repeatStep + " repeats after it is reached."
                : "After the listed steps, base prices and rates apply.")
                .append(" Unmodified draws use the base rates; there is no additional hidden guarantee.</p>");
        // A zero or absent pointId selects the sentence saying no pity points are awarded.
        long rulePointId = rule == null ? 0 : rule.optLong("pointId", 0);
        if (rulePointId > 0) {
            JSONObject point = catalog.getJSONObject("scoutRules").getJSONObject("points")
                    .getJSONObject(Long.toString(rulePointId));
            html.append("<h3>Point exchange (pity)</h3><p>One point per individual draw (11 per 11x), including free draws. Points do not expire during Forge archive testing. Redeem through this scout's Point Exchange. No past draws are credited retroactively.</p>");
            JSONObject pointTargets = point.getJSONObject("targets");
            // Targets are grouped by reward key so several exchange entries for one reward print
            // together; the HashMap order is discarded by ordered below.
            Map<String, List<JSONObject>> grouped = new HashMap<>();
            for (Iterator<String> i = pointTargets.keys(); i.hasNext(); ) {
                JSONObject target = pointTargets.getJSONObject(i.next());
                String key = target.getInt("type") + ":" + target.getLong("id");
                if (!grouped.containsKey(key)) grouped.put(key, new ArrayList<JSONObject>());
                grouped.get(key).add(target);
            }
            for (String key : ordered(grouped.keySet(), catalog)) for (JSONObject target : grouped.get(key)) html.append("<p>")
                    .append(escape(displayName(key, catalog))).append(": ").append(target.getLong("cost")).append(" points.</p>");
        } else html.append("<p>This original banner has no point-exchange catalog. It does not award pity points.</p>");
        html.append("<h3>Base pool</h3><table><tr><th>Character or weapon</th><th>Rate</th></tr>");
        for (String key : visibleOrder) {
            JSONObject definition = definition(key, catalog);
            html.append("<tr><td>").append(escape(displayName(key, catalog))).append("</td><td>")
                    .append(percent(probabilities.getDouble(key))).append("</td></tr>");
        }
        html.append("</table>");
        // Each banner referenced by a type 3 or 4 modifier gets its own table of full rates.
        for (long bannerId : stepBanners) {
            JSONObject banner = catalog.getJSONObject("banners").optJSONObject(Long.toString(bannerId));
            // Throws rather than printing a partial table.
            if (banner == null || !banner.has("rates")) throw new IOException("Missing step rates");
            JSONObject stepProbs = probabilities(banner);
            List<String> stepNames = new ArrayList<>();
            for (Iterator<String> i = stepProbs.keys(); i.hasNext(); ) stepNames.add(i.next());
            List<String> stepOrder = ordered(stepNames, catalog);
            html.append("<details><summary>");
            boolean stepSummary = false;
            // The summary names every type 3 or 4 modifier that points at this banner, joined by
            // "; ", for example "Step 2 all draws; Step 3 final draw".
            for (int i = 0; modifiers != null && i < modifiers.length(); i++) {
                JSONObject modifier = modifiers.getJSONObject(i);
                if (modifier.optLong("bannerId") != bannerId) continue;
                int type = modifier.optInt("type");
                if (type != 3 && type != 4) continue;
                if (stepSummary) html.append("; ");
                html.append("Step ").append(modifier.getInt("step")).append(modifier.getInt("type") == 4
                        ? " final draw" : " all draws");
                stepSummary = true;
            }
            html.append(" - full rates</summary><table><tr><th>Character or weapon</th><th>Rate</th></tr>");
            for (String key : stepOrder) {
                html.append("<tr><td>").append(escape(displayName(key, catalog))).append("</td><td>")
                        .append(percent(stepProbs.getDouble(key))).append("</td></tr>");
            }
            html.append("</table></details>");
        }
        html.append("<p>Rates are generated from the exact weights used for local draws. Displayed percentages are rounded.</p></section>");
        return html.toString();
    }

    private static List<String> ordered(Collection<String> keys, JSONObject catalog) throws JSONException {
        // Works on a copy, so the caller's collection, often a key set, is not reordered.
        List<String> sorted = new ArrayList<>(keys);
        final Map<String, Integer> rarity = new HashMap<>();
        final Map<String, String> name = new HashMap<>();
        for (String key : sorted) {
            JSONObject definition = definition(key, catalog);
            // Rarity and name are looked up once per key before sorting rather than in every
            // comparison; missing definitions get rarity 0 and "Unknown reward", so they sort
            // last.
            rarity.put(key, definition == null ? 0 : definition.optInt("rarity", 0));
            name.put(key, definition == null ? "Unknown reward" : definition.optString("name", "Unknown reward"));
        }
        Collections.sort(sorted, new Comparator<String>() {
            public int compare(String a, String b) {
                int byRarity = Integer.compare(rarity.get(b), rarity.get(a));
                if (byRarity != 0) return byRarity;
                int byName = name.get(a).compareToIgnoreCase(name.get(b));
                // The raw key breaks ties, keeping the order fixed when two rewards share rarity
                // and name.
                return byName == 0 ? a.compareTo(b) : byName;
            }
        });
        return sorted;
    }

    /**
     * An unlisted code returns an empty string, which featuredHtml treats as "no element label".
     */
    private static String elementName(int element) {
        switch (element) {
            case 2: return "Fire";
            case 16: return "Water";
            case 8: return "Wind";
            case 4: return "Earth";
            case 32: return "Light";
            case 64: return "Dark";
            case 1: return "Non-elemental";
            default: return "";
        }
    }

    /**
     * The default color also covers code 1 and a missing element (0).
     */
    private static String elementColor(int element) {
        switch (element) {
            case 2: return "#ff9a92";
            case 16: return "#80c7ff";
            case 8: return "#92dda8";
            case 4: return "#e8bd80";
            case 32: return "#ffe58a";
            case 64: return "#d3adff";
            default: return "#ccd8e3";
        }
    }

    private static String displayName(String key, JSONObject catalog) throws JSONException {
        JSONObject definition = definition(key, catalog);
        // getInt and getString make a definition that lacks rarity or name throw here, whereas
        // ordered falls back to defaults.
        return definition == null ? "Unknown reward"
                : "\u2605" + definition.getInt("rarity") + " " + definition.getString("name");
    }

    private static JSONObject definition(String key, JSONObject catalog) throws JSONException {
        // The section comes from the "type:" prefix and the id is the text after the first two
        // characters, so "5:1001" looks up characters["1001"].
        String section = key.startsWith("5:") ? "characters" : key.startsWith("2:") ? "equipment" : null;
        return section == null ? null : catalog.getJSONObject(section).optJSONObject(key.substring(2));
    }

    private static String featuredHtml(long scoutId, JSONObject scout, JSONObject catalog, JSONObject probabilities)
            throws IOException, JSONException {
        // The TreeSet collapses a unit featured in several pools or banners into one entry.
        Set<String> featured = new TreeSet<>();
        addFeatured(scout, featured);
        JSONArray modifiers = catalog.getJSONObject("modifiers").optJSONArray(Long.toString(scoutId));
        Map<Long, JSONObject> stepProbabilities = new HashMap<>();
        // Featured units are gathered from the base pools and from every step banner, and each
        // banner's chances are cached by its id for the per-step lines below.
        if (modifiers != null) for (int i = 0; i < modifiers.length(); i++) {
            JSONObject modifier = modifiers.getJSONObject(i);
            int type = modifier.getInt("type");
            if (type != 3 && type != 4) continue;
            long bannerId = modifier.getLong("bannerId");
            JSONObject banner = catalog.getJSONObject("banners").optJSONObject(Long.toString(bannerId));
            if (banner == null || !banner.has("rates")) throw new IOException("Missing featured step rates");
            addFeatured(banner, featured);
            stepProbabilities.put(bannerId, probabilities(banner));
        }
        // The empty string makes html add nothing when no pool marks a unit as featured.
        if (featured.isEmpty()) return "";
        StringBuilder html = new StringBuilder("<div class='featured'><h3>Featured units</h3><p>Base rate per draw. Step changes are listed with each unit.</p>");
        for (String key : ordered(featured, catalog)) {
            JSONObject definition = definition(key, catalog);
            int element = definition == null ? 0 : definition.optInt("element", 0);
            String name = displayName(key, catalog);
            String color = elementColor(element);
            String element_name = elementName(element);
            // Base is 0 for a unit featured only in a step banner.
            double base = probabilities.optDouble(key, 0);
            html.append("<article class='featured-unit' style='border-left:5px solid ").append(color)
                    .append(";background:#1c3044;padding:12px 16px;margin:10px 0;border-radius:6px'><strong style='color:")
                    .append(color).append("'>").append(escape(name)).append("</strong>");
            if (!element_name.isEmpty()) html.append(" <span style='color:").append(color).append("'>(")
                    .append(element_name).append(")</span>");
            html.append("<p>Base: <strong>").append(percent(base)).append("</strong></p>");
            if (modifiers != null) for (int i = 0; i < modifiers.length(); i++) {
                JSONObject modifier = modifiers.getJSONObject(i);
                int type = modifier.getInt("type");
                if (type != 3 && type != 4) continue;
                // The lookup always hits, because the loop above cached every type 3 or 4 bannerId
                // or threw.
                double rate = stepProbabilities.get(modifier.getLong("bannerId")).optDouble(key, 0);
                // Rate of the all-draws modifier at the same step, if any.
                double stepRate = base;
                boolean hasFinal = false;
                for (int j = 0; j < modifiers.length(); j++) {
                    JSONObject other = modifiers.getJSONObject(j);
                    if (other.getInt("step") != modifier.getInt("step")) continue;
                    if (other.getInt("type") == 3) {
                        stepRate = stepProbabilities.get(other.getLong("bannerId")).optDouble(key, 0);
                    }
                    if (other.getInt("type") == 4) hasFinal = true;
                }
                // An unchanged rate is hidden, except that a final-draw line still shows when the
                // step's all-draws rate differs from base. For example, with base 0.7%, step 3
                // all-draws 1.4% and step 3 final 0.7%, both lines print, so draw 11's return to
                // 0.7% is visible.
                if (Math.abs(rate - base) < 1e-12 && (type != 4 || Math.abs(stepRate - base) < 1e-12)) continue;
                // Type 4 is labelled draw 11; type 3 is labelled draws 1–10 when the same step
                // also has a final-draw modifier, and all 11 draws otherwise.
                html.append("<p>Step ").append(modifier.getInt("step"))
                        .append(type == 4 ? ", draw 11: "
                        : (hasFinal ? ", draws 1\u201310: " : ", all 11 draws: "))
                        .append("<strong>").append(percent(rate)).append("</strong></p>");
            }
            html.append("</article>");
        }
        return html.append("</div>").toString();
    }

    private static void addFeatured(JSONObject scout, Set<String> featured) throws JSONException {
        // Every pool is scanned, even one whose rate group has zero weight.
        JSONObject pools = scout.getJSONObject("pools");
        for (Iterator<String> keys = pools.keys(); keys.hasNext(); ) {
            JSONArray pool = pools.getJSONArray(keys.next());
            for (int i = 0; i < pool.length(); i++) {
                JSONObject candidate = pool.getJSONObject(i);
                if (candidate.optBoolean("featured", false)) {
                    featured.add(candidate.getInt("type") + ":" + candidate.getLong("id"));
                }
            }
        }
    }

    private static String percent(double value) {
        // Locale.US keeps the decimal point regardless of the default locale; 0.00375 becomes
        // "0.3750%".
        return String.format(Locale.US, "%.4f%%", value * 100);
    }

    /**
     * The chance of a member is its group's share of the rate weight times its own share of that
     * group's pool weight; the results for all members sum to 1.
     */
    public static JSONObject probabilities(JSONObject scout) throws IOException, JSONException {
        JSONObject out = new JSONObject();
        JSONArray rates = scout.getJSONArray("rates");
        long rateWeight = 0;
        // addExact throws ArithmeticException on overflow; negative rate weights are only rejected
        // in the next loop, so they can reduce this sum first.
        for (int i = 0; i < rates.length(); i++) rateWeight = Math.addExact(rateWeight, rates.getJSONObject(i).getLong("weight"));
        if (rateWeight <= 0) throw new IOException("Empty scout rate table");
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            long rawWeight = rate.getLong("weight");
            if (rawWeight < 0) throw new IOException("Negative scout weight");
            // Zero-weight groups are skipped, so their pools need not exist.
            if (rawWeight == 0) continue;
            JSONArray group = scout.getJSONObject("pools").getJSONArray(Integer.toString(rate.getInt("group")));
            long poolWeight = 0;
            for (int j = 0; j < group.length(); j++) {
                long w = group.getJSONObject(j).getLong("weight");
                if (w < 0) throw new IOException("Negative member weight");
                poolWeight = Math.addExact(poolWeight, w);
            }
            if (poolWeight <= 0) throw new IOException("Empty scout pool");
            for (int j = 0; j < group.length(); j++) {
                JSONObject member = group.getJSONObject(j);
                String key = member.getInt("type") + ":" + member.getLong("id");
                // With rate weights 3 and 1 (total 4) and a pool of two members weighing 1 each,
                // each member gets 3/4 × 1/2 = 0.375.
                double chance = (double) rawWeight / rateWeight * member.getLong("weight") / poolWeight;
                // A reward listed in several groups accumulates their chances under one key.
                out.put(key, out.optDouble(key, 0) + chance);
            }
        }
        return out;
    }

}
