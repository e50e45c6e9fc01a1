package net.torbetec.toybox;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a verified creator pack and the retired packs into a generation request by running the
 * installed planning scripts in the validator's Rhino sandbox. creator-plan.js defines
 * ForgeCreatorPlan.build(pack, retired, catalog, recipes, installed, options); scout-plan.js
 * defines ForgeScoutPlan.build(pack, retired, catalog, recipes, installed). Scripts see only
 * JSON: which master files are installed is passed as a map of logical path to boolean.
 */
public final class OfflineCreatorPlanner {
    public interface InstalledFiles {
        boolean present(String logical);
    }

    private String script, catalog, recipes;
    private String scoutScript, scoutCatalog, scoutRecipes;
    private boolean scouts;
    private final InstalledFiles installed;
    private final boolean preview;
    private OfflineCreatorValidator.TextSource textSource;

    public OfflineCreatorPlanner(String script, String catalog, String recipes,
            InstalledFiles installed, boolean preview) throws IOException {
        // The same limits as the validator: 256 KiB of script, 8 MiB of catalog and recipes.
        if (script.length() > 262_144 || catalog.length() > 8 * 1024 * 1024
                || recipes.length() > 8 * 1024 * 1024) throw new IOException("Creator planning asset limit");
        this.script = script;
        this.catalog = catalog;
        this.recipes = recipes;
        this.installed = installed;
        this.preview = preview;
    }

    public void scouts(String scoutScript, String scoutCatalog, String scoutRecipes) throws IOException {
        if (scoutScript.length() > 262_144 || scoutCatalog.length() > 4 * 1024 * 1024
                || scoutRecipes.length() > 4 * 1024 * 1024) throw new IOException("Scout planning asset limit");
        this.scoutScript = scoutScript;
        this.scoutCatalog = scoutCatalog;
        this.scoutRecipes = scoutRecipes;
        scouts = true;
    }

    public void textSource(OfflineCreatorValidator.TextSource source) {
        textSource = source;
    }

    /** Inputs are dropped only when a TextSource can reload them. */
    public synchronized void releaseInputs() {
        if (textSource != null) {
            script = catalog = recipes = null;
            scoutScript = scoutCatalog = scoutRecipes = null;
        }
    }

    /**
     * Returns the generation request: serial, native rows per master kind, assets, the catalogue
     * lists, released, and optional warnings.
     */
    public synchronized JSONObject build(JSONObject pack, JSONArray retiredPacks)
            throws IOException, JSONException {
        try {
            if (script == null) {
                script = textSource.read("creator-plan.js");
                catalog = textSource.read("creator-catalog.json");
                recipes = textSource.read("creator-recipes.json");
                if (scouts) {
                    scoutScript = textSource.read("scout-plan.js");
                    scoutCatalog = textSource.read("scout-catalog.json");
                    scoutRecipes = textSource.read("scout-recipes.json");
                }
            }
            JSONObject source = pack == null ? null : new JSONObject(pack.toString());
            // The private skill preview rewrites the planned copy only, never the stored pack.
            if (preview) OfflineCreatorPreview.apply(source);
            String packText = source == null ? "null" : source.toString();
            String retired = retiredPacks == null ? "[]" : retiredPacks.toString();
            JSONObject files = new JSONObject();
            JSONObject masters = new JSONObject(recipes).optJSONObject("masters");
            if (masters != null) for (Iterator<String> kinds = masters.keys(); kinds.hasNext(); ) {
                String logical = masters.getJSONObject(kinds.next()).getString("logical");
                files.put(logical, installed.present(logical));
            }
            JSONObject request = OfflineCreatorValidator.execute(script, "ForgeCreatorPlan", "build",
                    new String[] {packText, retired, catalog, recipes, files.toString(),
                            new JSONObject().put("preview", preview).toString()});
            if (scouts) {
                JSONObject scout = OfflineCreatorValidator.execute(scoutScript, "ForgeScoutPlan", "build",
                        new String[] {packText, retired, scoutCatalog, scoutRecipes, files.toString()});
                merge(request, scout);
            }
            return request;
        } finally {
            releaseInputs();
        }
    }

    /**
     * The scout plan adds the lottery rows, its artwork, the scout lists and its warnings to the
     * creator request.
     */
    private static void merge(JSONObject request, JSONObject scout) throws JSONException {
        JSONObject lottery = scout.optJSONObject("native");
        if (lottery != null && lottery.has("lottery")) {
            if (request.optJSONObject("native") == null) request.put("native", new JSONObject());
            request.getJSONObject("native").put("lottery", lottery.getJSONArray("lottery"));
        }
        for (String list : new String[] {"assets", "warnings"}) {
            JSONArray extra = scout.optJSONArray(list);
            if (extra == null) continue;
            if (request.optJSONArray(list) == null) request.put(list, new JSONArray());
            for (int i = 0; i < extra.length(); i++) request.getJSONArray(list).put(extra.get(i));
        }
        for (String list : new String[] {"scouts", "scoutAnimations"}) {
            if (scout.has(list)) request.put(list, scout.getJSONArray(list));
        }
    }
}
